package com.bellano.ishield;

import com.installshield.util.FileUtils;
import com.installshield.util.OperationRejectedException;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.UninstallerWizardBuilderSupport;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;

//The tasks of an ExecWizardActionBellano are:
//1. It optionally extracts the executable file bundled into the installer to a temporary file on the host machine.
//2. It creates a process that executes the extracted or specified executable file on the host machine.

public class ExecWizardActionBellano extends AsynchronousWizardAction implements Runnable
{
	public void build(WizardBuilderSupport support)
	{
		super.build(support);
		
		try
		{
			// Each nested class is a separate class file, so each one is named here.
			support.putClass("com.bellano.ishield.ProcessExecBellano");
			support.putClass("com.bellano.ishield.ProcessExecBellano$DefaultProcessOutputHandler");
			support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessOutputThread");
			support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessStatus");
	
			//If the executable is to be bundled by this bean rather than by another bean.
			if(bundleExecutable && bundleExecutableBeanID.equals(""))
			{
				boolean valid = true;
				if(command.trim().length() == 0)
				{
					support.logEvent(this, "err", "Executable file name must be specified");
					valid = false;
				}
				else
				{
					//Resolves any dynamic variables in the specified command; null if they cannot be resolved.
					command = resolveString(command, "command", support);
					// If the command resolves to null, no resource is added, but this class is
					// still put below.
					if(command == null)
					{
						valid = false;
					}
				}
	
				if(valid)
				{
					if(new File(command).exists())
					{
						//The executable is stored in the archive under this bean's id.
						String beanResourcePath = getBeanId() + File.separator + new File(FileUtils.normalizeFileName(command)).getName();
						//Add the specified resource to the build. The specified resource name is used to refer to the data.
						support.putResource(command, beanResourcePath);
						support.putRequiredService("fileService");
						//Excludes the resource from the uninstaller or removes that exclusion, depending on the builder mode.
						if (support instanceof UninstallerWizardBuilderSupport)
						{
							UninstallerWizardBuilderSupport uninstallerSupport = (UninstallerWizardBuilderSupport) support;
							if (uninstallerSupport.getMode() == 0)
							{
								uninstallerSupport.excludeUninstallerResource(beanResourcePath);
							}
							else if (uninstallerSupport.getMode() == 1)
							{
								uninstallerSupport.removeUninstallerResourceExclusion(beanResourcePath);
							}
						}
					}
					else
					{
						support.logEvent(this, "err", "File not found " + command);
						// Returning here also skips putClass for this class below.
						return;
					}
				}
			}
			support.putClass(getClass().getName());
		}
		catch(Exception ex)
		{
			support.logEvent(this, "err", "Unable to build " + getClass().getName());
		}
	}

	/**
	 * Stops the running process as well. The field is null before the worker thread sets it and
	 * after execute finishes.
	 */
	public void cancel() throws OperationRejectedException
	{
		super.cancel();
		if(processExecBellano != null)
		{
			processExecBellano.destroy();
		}
	}

	/**
	 * On a ServiceException this logs the error and returns whatever the field already holds,
	 * which may be null. The arguments array must not be null.
	 */
	protected ProcessExecBellano createProcessExecBellano()
	{
		//If the user wants an executable file to be extracted and bundled, we extract the executable file.
		try
		{
			String executable = null;
			
			//If we embed our executable into the installer.
			if(bundleExecutable)
			{
				//Extracts the bundled executable to a temporary file and makes it executable.
				executable = getProcessRuntimeLocation();
			}
			else
			{
				//Resolves any dynamic variables in the specified string, and returns a new String with the variables replaced by their values.
				executable = resolveString(command);
			}

			// Resolved into a new array, so the configured arguments keep their variables for
			// later runs.
			String[] resolvedArguments = new String[arguments.length];
			//Resolves each parameter that was specified for the command line execution.
			for(int i = 0; i < arguments.length; i++)
			{
				resolvedArguments[i] = resolveString(arguments[i]);
			}

			//If the installer must wait for the new process to exit before continuing execution.
			if(waitForCompletion)
			{
				// Output destinations are used only when the installer waits for the process.
				processExecBellano = new ProcessExecBellano(executable, resolvedArguments, resolveString(stdoutDestination), resolveString(stderrDestination));
			}
			else
			{
				processExecBellano = new ProcessExecBellano(executable, resolvedArguments);
			}
			processExecBellano.setWaitForCompletion(waitForCompletion);
    		
			GSLogAll gsLogAll = null;

			WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
			if (wizardBean != null) gsLogAll = (GSLogAll) wizardBean;

			if (gsLogAll != null) gsLogAll.log("ExecWizardActionBellano (" + getBeanId() + "): command: " + executable);
			for(int i = 0; i < resolvedArguments.length; i++)
				if (gsLogAll != null) gsLogAll.log("ExecWizardActionBellano (" + getBeanId() + "): parameter " + Integer.toString(i) + ": " + resolvedArguments[i]);
		}
		catch(ServiceException serviceException)
		{
			logEvent(this, "err", serviceException);
		}
		
		return processExecBellano;
	}

	//Starts the process in a separate thread, so that cancel() is not blocked by it, and waits
	//until the process has finished or, if waitForCompletion is false, until it has started.
	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;

		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) gsLogAll = (GSLogAll) wizardBean;

		if (gsLogAll != null) gsLogAll.log("ExecWizardActionBellano: " + getBeanId());
		
		//Resolves any dynamic variables in the specified string, and returns a new String with the variables replaced by their values.
		getState().setStatusDescription(resolveString(description));
		resetProgress();

		//Cleared so that this execute waits for a fresh process.
		processExecBellano = null;

		// The process runs on this worker thread while this thread polls the shared field.
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
		
		//If the installer must wait for the new process to exit before continuing execution.
		if(waitForCompletion)
		{
			//Status FINISHED and ERROR mean that the process has ended; a thread that ended without a
			//process (the executable could not be extracted) ends the wait too.
			while(thread.isAlive() && ((processExecBellano == null) || ((processExecBellano.getStatus() != ProcessExecBellano.FINISHED) && (processExecBellano.getStatus() != ProcessExecBellano.ERROR))))
			{
				try
				{
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
					// An interruption is turned into an Error, which aborts the action.
					throw new Error();
				}
				// Progress advances only while waiting for completion.
				incrementProgress();
			}
		}
		else
		{
			//Wait here until the process has been created and started, or could not be.
			while(thread.isAlive() && ((processExecBellano == null) || (!processExecBellano.getProcessStarted())))
			{
				try
				{
					Thread.sleep(250);
				}
				catch(InterruptedException e)
				{
					throw new Error();
				}
			}
		}
		
		if(!getState().isCanceled())
		{
			//Sets the percentage complete for this action.
			getState().setPercentComplete(100);
		}

		//Stores the exit code of the process, if one was created.
		if(processExecBellano != null)
		{
			exitCode = processExecBellano.getExitCode();
		}

		if (gsLogAll != null) gsLogAll.log("ExecWizardActionBellano: " + getBeanId() + " exitCode: " + Integer.toString(exitCode));
	}

	/**
	 * Exceptions on the worker thread are logged and are not passed back to execute.
	 */
	private void executeProcess()
	{
		try
		{
			processExecBellano = createProcessExecBellano();
			//Executes the process.
			processExecBellano.executeProcess();
		}
		catch(Exception e)
		{
			logEvent(this, "err", e);
		}
	}
	
	public String[] getArguments()
	{
		return arguments;
	}

	public String getCommand()
	{
		return command;
	}

	public String getDescription()
	{
		return description;
	}
	
	public String getBundleExecutableBeanID()
	{
	    return bundleExecutableBeanID;
	}
	
	/**
	 * Reads from the bundling bean's id, or from this bean's own id when none is set. For example,
	 * beanId "exec1" and command "tools/setup.exe" give "exec1" + separator + "setup.exe". IO
	 * failures are rethrown as ServiceException 315.
	 */
	private String getProcessRuntimeLocation() throws ServiceException
	{
		String location = null;

		//Converts the path name into an operating-system-specific format.
		String normalizedCommand = FileUtils.normalizeFileName(command);
		//Retrieve the name of the executable file.
		String fileName = new File(normalizedCommand).getName();
		try
		{
			GSLogAll gsLogAll = null;

			WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
			if (wizardBean != null) gsLogAll = (GSLogAll) wizardBean;

			if (gsLogAll != null) gsLogAll.log("ExecWizardActionBellano: " + getBeanId() + " bundled Id: " + (bundleExecutableBeanID.equals("") ? getBeanId() : bundleExecutableBeanID) + File.separator + fileName);
			//Retrieves an embedded resource from archive into a temporary file.
			location = FileUtils.createTempFile(getResource((bundleExecutableBeanID.equals("") ? getBeanId() : bundleExecutableBeanID) + File.separator + fileName), FileUtils.getName(fileName));
			FileService fileService = (FileService) getServices().getService("fileService");
			//Makes the specified file executable.
			fileService.setFileExecutable(location);
		}
		catch(IOException ioException)
		{
			throw new ServiceException(315, "cannot extract executable " + fileName + ": " + ioException);
		}
		return location;
	}

	/**
	 * Returns 0 while no process object exists.
	 */
	public int getReturnValue()
	{
		return (processExecBellano == null ? 0 : processExecBellano.getExitCode());
	}

	/**
	 * Returns 0 while no process object exists.
	 */
	public int getStatus()
	{
		return (processExecBellano == null ? 0 : processExecBellano.getStatus());
	}

	public String getStderrDestination()
	{
		return stderrDestination;
	}

	public String getStdoutDestination()
	{
		return stdoutDestination;
	}

	/**
	 * Adds 1% every secondsPerIncrement seconds and stops below 99. Each time the milestone is
	 * reached, the interval doubles and the milestone moves halfway to 100. Milestones go 33, 66,
	 * 83, 91, 95, with intervals of 1, 2, 4, 8 and 16 seconds.
	 */
	private void incrementProgress()
	{
		if(getState().getPercentComplete() < 99)
		{
			if(getState().getPercentComplete() >= percentMilestone)
			{
				percentMilestone += Math.floor((100 - percentMilestone) / 2);
				secondsPerIncrement *= 2;
			}
			// Elapsed time is counted in whole seconds.
			if(((System.currentTimeMillis() - lastTime) / 1000) >= secondsPerIncrement)
			{
				//Increments this action's percentage complete by one.
				getState().incrementProgress(1);
				lastTime = System.currentTimeMillis();
			}
		}
	}

	public boolean isBundleExecutable()
	{
		return bundleExecutable;
	}

	public boolean isWaitForCompletion()
	{
		return waitForCompletion;
	}

	/**
	 * Must run before polling starts, because incrementProgress depends on these starting values.
	 */
	private void resetProgress()
	{
		secondsPerIncrement = 1;
		percentMilestone = 33;
		lastTime = System.currentTimeMillis();
		//Sets the percentage complete for this action.
		getState().setPercentComplete(0);
	}

	//This method runs in the thread started by execute().
	public void run()
	{
		//Creates an external process and starts it.
		executeProcess();
	}

	public void setArguments(String[] newArguments)
	{
		arguments = newArguments;
	}

	public void setBundleExecutable(boolean newBundleExecutable)
	{
		bundleExecutable = newBundleExecutable;
	}

	public void setCommand(String newCommand)
	{
		command = newCommand;
	}

	public void setDescription(String newDescription)
	{
		description = newDescription;
	}

	public void setBundleExecutableBeanID(String newBundleExecutableBeanID)
	{
	    bundleExecutableBeanID = newBundleExecutableBeanID;
	}

	public void setStderrDestination(String newStderrDestination)
	{
		stderrDestination = newStderrDestination;
	}

	public void setStdoutDestination(String newStdoutDestination)
	{
		stdoutDestination = newStdoutDestination;
	}

	public void setWaitForCompletion(boolean newWaitForCompletion)
	{
		waitForCompletion = newWaitForCompletion;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	public void setExitCode(int newExitCode)
	{
		exitCode = newExitCode;
	}

	private String command = "";
	private String[] arguments = new String[0];
	private String stdoutDestination = "";
	private String stderrDestination = "";
	private boolean waitForCompletion = true;
	private String description = "";
	private boolean bundleExecutable = false;
	/**
	 * Written by the worker thread and read by execute(), cancel() and the getters.
	 */
	private volatile ProcessExecBellano processExecBellano = null;
	
	private int secondsPerIncrement = 0;
	private int percentMilestone = 0;
	private long lastTime = 0;
	
	private int exitCode = 0;
    private String bundleExecutableBeanID = "";
}
