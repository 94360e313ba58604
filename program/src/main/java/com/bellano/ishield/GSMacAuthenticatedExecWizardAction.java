/*
 * Runs one external command for an installer wizard on macOS, optionally through a bundled
 * privileged helper or an authentication service, and drives the wizard's progress bar while it
 * runs. At build time build() packages the helper, the optional executable or bundle files and the
 * nested classes under keys derived from the bean id, and execute() and
 * getProcessRuntimeLocation() read those same keys back at run time. execute() extracts the
 * helper, then starts a worker thread whose run() calls executeProcess(), which calls
 * createProcessExec() to build an AuthProcessExec from resolved strings and launch it. The launch
 * picks a command line, collects output, then runs follow-up chmod or deletion steps. The caller
 * thread polls the shared processExec field and its status until the worker reports the state that
 * ends the wait. AuthProcessExec writes the action's runchmods and bundlePaths fields directly, so
 * those settings are shared by both objects.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileUtils;
import com.installshield.util.OperationRejectedException;
import com.installshield.util.ProcessExecException;
import com.installshield.util.ProcessOutputHandler;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.UninstallerWizardBuilderSupport;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;

/**
 * Wizard action that copies the RunPrivileged helper to a new temp folder, then runs a command on
 * a background thread. If authentication is on, the command goes through the helper or the
 * authentication service. execute() polls the AuthProcessExec status every 250 ms and moves the
 * progress bar meanwhile.
 */
public class GSMacAuthenticatedExecWizardAction extends AsynchronousWizardAction implements Runnable

{
	/**
	 * Serves as the helper's file name in the packaged resource key, in the source path under
	 * IS_HOME, and as the prefix of the temp folder it is extracted into.
	 */
	public static final String RUNPRIVILEGEDNAME = "RunPrivileged";
    /**
     * Resolved at run time unless bundleExecutable is set, in which case the extracted copy's path
     * replaces it.
     */
    private String command = "";
    private String arguments[] = new String[0];
	/**
	 * Paths given chmod 644 after the command finishes, but only when an authentication service is
	 * in use.
	 */
	private String runchmods[] = new String[0];
    /**
     * Passed resolved into AuthProcessExec, while the unload value below is passed as it stands.
     */
    private String runTeamworkServerMonitor;
    private String unloadTeamworkServerMonitor = "";
	/**
	 * When true, createProcessExec passes the authentication service on, so the command runs
	 * elevated; when false it passes null and the command runs as the current user.
	 */
	private boolean authenticated = true;
	private boolean bringToFront = false;
    /**
     * Only used when waitForCompletion is true. An empty value reaches createOutputStreamWriter,
     * which returns null for it, so that stream is printed to System.out rather than written to a
     * file.
     */
    private String stdoutDestination = "";
    private String stderrDestination = "";
    /**
     * Selects both how execute() polls and whether AuthProcessExec blocks in waitFor and gets the
     * output destinations.
     */
    private boolean waitForCompletion = true;
	private String description = "";
	/**
	 * When true the command file is packaged at build time and extracted to a temp location before
	 * it runs.
	 */
	private boolean bundleExecutable = false;
    /**
     * Written by the worker thread and read by execute() on the caller thread; it stays null until
     * createProcessExec returns and is cleared again at the end of execute().
     */
    private AuthProcessExec processExec = null;
	/**
	 * Progress pacing state, set by resetProgress and advanced by incrementProgress.
	 */
	private int secondsPerIncrement = 0;
	private int percentMilestone = 0;
	private long lastTime = 0L;
	/**
	 * Stays -1 unless execute() waited for completion and copied the process's exit code.
	 */
	private int exitCode = -1;
	/**
	 * When true, AuthProcessExec skips the output threads and waitFor, and execute() also watches
	 * ps for the command until it disappears.
	 */
	private boolean ownWaitForCompletion = false;
	private boolean chmodForUninstall;
	/**
	 * Absolute path of the extracted helper; empty if extraction failed, in which case execute()
	 * returns before the worker starts.
	 */
	private String pathRunPrivileged;
	/**
	 * Entries are appended directly to the bean id at both build and run time, so the two keys
	 * match; the entry containing "/Contents/MacOS" is the one that gets run.
	 */
	private String bundlePaths [] = new String[0];
    /**
     * Lazily filled by build() through classForName so each nested class is looked up once.
     */
    static Class authProcessExecClass; 
    static Class processStatusClass; 
    static Class processOutputThreadClass; 
    static Class defaultProcessOutputHandlerClass; 

	public void build(WizardBuilderSupport wizardbuildersupport)
	{
		super.build(wizardbuildersupport);
		try
        {
	    	// An IOException here also skips registering the authentication service, because both
	    	// steps share this try block.
	    	GSServiceManager.putClasses(wizardbuildersupport);
		
			try
			{
				GSServiceManager.getServiceManager().putService(GSMacAuthenticationService.NAME, wizardbuildersupport);
			}
			catch(GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
		}
		catch(IOException ioex)
		{
			logEvent(this, "err", ioex);
		}
		
		// Needed at run time by getUninstallerFolderName when chmodForUninstall is set.
		wizardbuildersupport.putRequiredService("productService");
		
		String location = resolveString("$A(IS_HOME)/Programs/" + RUNPRIVILEGEDNAME);
		try
		{
			// execute() reads the helper back under this same bean id key.
			wizardbuildersupport.putResource(location,getBeanId() + "/" + RUNPRIVILEGEDNAME);
		}
		catch(IOException ioex)
		{
			logEvent(this, "err", ioex);			
		}
		
		try
        {
			if(bundleExecutable)
			{
				boolean ok = true;
				// A missing name or an unresolvable command only sets ok to false, so the class
				// registration below still happens.
				if(command.trim().length() == 0)
				{
					wizardbuildersupport.logEvent(this, "err", "Executable file name must be specified");
					ok = false;
				}
				else
				{
					command = resolveString(command, "command", wizardbuildersupport);
					if(command == null) {
						ok = false;
					}
				}
				
				if(ok)
				{
					// Returning here also skips the putClass calls further down, so a missing file
					// leaves those classes unpackaged.
					if(!new File(command).exists()) {
						wizardbuildersupport.logEvent(this, "err", "File not found " + command);
						return;
					}
					
					// A path inside an app bundle is handled by packaging the listed bundle files.
					// For "/x/Foo.app/Contents/MacOS/Foo", the four getParentFile calls climb
					// MacOS, Contents and Foo.app and yield "/x", the folder that holds the
					// bundle.
					if( command.indexOf("Contents/MacOS") == -1 )
					{
						// Uses the same bean id plus file name key that getProcessRuntimeLocation
						// extracts from.
						location = getBeanId() + java.io.File.separator + new File(FileUtils.normalizeFileName(command)).getName();
						wizardbuildersupport.putResource(command, location);
						wizardbuildersupport.putRequiredService("fileService");
	
						if(wizardbuildersupport instanceof UninstallerWizardBuilderSupport)
						{
							UninstallerWizardBuilderSupport uninstbuilder = (UninstallerWizardBuilderSupport)wizardbuildersupport;
			
							// Mode 0 excludes the executable from the uninstaller's resources, and
							// mode 1 removes such an exclusion.
							if(uninstbuilder.getMode() == 0)
								((UninstallerWizardBuilderSupport)wizardbuildersupport).excludeUninstallerResource(location);
							else if(uninstbuilder.getMode() == 1)
								((UninstallerWizardBuilderSupport)wizardbuildersupport).removeUninstallerResourceExclusion(location);
						}
					}
					else
					{ 
						// command points into an application bundle: package every listed bundle file
						String ispackagepath = new File(command).getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
						for( int i = 0; i < bundlePaths.length; i++ )
				        {
							location = getBeanId() + bundlePaths[i];
							wizardbuildersupport.putResource(ispackagepath + "/" + bundlePaths[i], location);
				        }
					}
				}
			}
    		wizardbuildersupport.putClass(getClass().getName());
    		
    		// Nested classes are registered by their binary names so they ship with the action.
    		// classForName raises NoClassDefFoundError, an Error, which the catch(Exception) below
    		// does not trap.
    		wizardbuildersupport.putClass((authProcessExecClass == null ? (authProcessExecClass = classForName("com.bellano.ishield.GSMacAuthenticatedExecWizardAction$AuthProcessExec")) : authProcessExecClass).getName());
	        wizardbuildersupport.putClass((processStatusClass == null ? (processStatusClass = classForName("com.bellano.ishield.GSMacAuthenticatedExecWizardAction$AuthProcessExec$ProcessStatus")) : processStatusClass).getName());
    	    wizardbuildersupport.putClass((processOutputThreadClass == null ? (processOutputThreadClass = classForName("com.bellano.ishield.GSMacAuthenticatedExecWizardAction$AuthProcessExec$ProcessOutputThread")) : processOutputThreadClass).getName());
        	wizardbuildersupport.putClass((defaultProcessOutputHandlerClass == null ? (defaultProcessOutputHandlerClass = classForName("com.bellano.ishield.GSMacAuthenticatedExecWizardAction$AuthProcessExec$DefaultProcessOutputHandler")) : defaultProcessOutputHandlerClass).getName());
		} 
		catch(Exception exception)
		{
			// Every packaging failure in this block is reduced to this single message; the
			// exception itself is not logged.
			wizardbuildersupport.logEvent(this, "err", "Unable to build " + getClass().getName());
		}
        
	}
    
    /**
     * Destroying the process ends the worker's waitFor, so the polling loops in execute() can
     * reach their exit conditions.
     */
    public void cancel() throws OperationRejectedException
    {
        super.cancel();
        if(processExec != null)
            processExec.destroy(); 
    }
	
	/**
	 * A failed service lookup leaves maService null, so even with authentication on the command is
	 * launched without elevation. A ServiceException during extraction is logged and processExec
	 * keeps its earlier value, usually null. The call in executeProcess() then throws, and
	 * execute() sees a dead thread with no processExec and returns early.
	 */
	protected AuthProcessExec createProcessExec()
	{
		GSMacAuthenticationService maService = null;
    	
		try
		{
			maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, this);
		}
		catch(GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		
        try
        {
			String commandName = null;
			// The bundled file is extracted to a temp location on every run, and that location
			// becomes the command.
			if(bundleExecutable) {
				commandName = getProcessRuntimeLocation();
			}
			else {
				commandName = resolveString(command);
			}
			
            String resolvedArgs[] = new String[arguments.length];
            for(int i = 0; i < arguments.length; i++)
                resolvedArgs[i] = resolveString(arguments[i]);
            
            String resolvedChmods[] = new String[runchmods.length];
            for(int i = 0; i < runchmods.length; i++)
                resolvedChmods[i] = resolveString(runchmods[i]);
				
            String resolvedBundlePaths[] = new String[bundlePaths.length];
            for(int i = 0; i < bundlePaths.length; i++)
                resolvedBundlePaths[i] = resolveString(bundlePaths[i]);
            
			// The shorter constructor passes null destinations, so in fire-and-forget mode output
			// is only drained and discarded.
			if(waitForCompletion) {
				processExec = new AuthProcessExec(this, getAuthenticated() ? maService : null, commandName, resolvedArgs, resolvedChmods, resolvedBundlePaths, resolveString(runTeamworkServerMonitor), unloadTeamworkServerMonitor, resolveString(stdoutDestination), resolveString(stderrDestination));
			}
			else {
				processExec = new AuthProcessExec(this, getAuthenticated() ? maService : null, commandName, resolvedArgs, resolvedChmods, resolvedBundlePaths, resolveString(runTeamworkServerMonitor), unloadTeamworkServerMonitor);
			}
        }
        catch(ServiceException ex)
        {
            logEvent(this, "err", ex);
        }
        return processExec;
    }
	
	// Returns true while a process whose command line contains the given command is still listed by ps
	public boolean ownWaitFor(String command) {
		boolean ret = false;
		
		Process proc = null;
	    try {
			proc = Runtime.getRuntime().exec("ps -x -w -w");
			
			//input stream
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(),"UTF-8"));
			String line = null;
			while ((line = in.readLine()) != null){
				if(line.toUpperCase().indexOf(resolveString(command).toUpperCase()) != -1) {
					ret = true;
					break;
				}
			}
			in.close();
		}
		catch(IOException ioex){
		}
	    if(proc != null) {
	    	try {
				// Waits for ps to exit after reading stops, so the child process is reaped before
				// returning.
				proc.waitFor();
			} 
			catch (InterruptedException iex){
			}
	    }
		return ret;
	}

    public void execute(WizardBeanEvent wizardbeanevent)
    {
		// Reset first so a failed extraction leaves no path from an earlier run.
		pathRunPrivileged = "";
		String tempdir = System.getProperty("java.io.tmpdir");
		try
		{
			// The helper is copied into a new folder of its own in the temp folder, which no other
			// user can write into where the file system has POSIX permissions, and made
			// executable with chmod 755. If any step throws IOException, execute() returns before
			// the thread starts, so nothing runs and progress stays as it was.
			tempdir = Files.createTempDirectory(new File(tempdir).toPath(), RUNPRIVILEGEDNAME).toString();
			// The key matches the one build() used with putResource.
			URL xarcompfile = getResource(getBeanId() + "/" + RUNPRIVILEGEDNAME);
			File extractfile = new File(tempdir, RUNPRIVILEGEDNAME);
			InputStream in = xarcompfile.openStream();
			FileOutputStream out = new FileOutputStream(extractfile);
			byte[] buf = new byte[1024];
            int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			pathRunPrivileged = extractfile.getAbsolutePath();

			String chmodpath = "/bin/chmod"; 
		    Process proc = null;
		    String[] comms = new String[]{chmodpath,"755",pathRunPrivileged};
		    proc = Runtime.getRuntime().exec(comms);		    
			if(proc != null) {
				try {
					proc.waitFor();
				} 
				catch (InterruptedException iex){
				}
			}
		}
		catch(IOException ex) {
			return;
		}
		
        // Progress is reset before the worker starts so incrementProgress measures its pacing from
        // this moment.
        getState().setStatusDescription(resolveString(description));
        resetProgress();
        Thread thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
        if(waitForCompletion) 
        {
			// Waits until the worker has moved the status past NOT_STARTED, or has died without
			// creating processExec. The status becomes STARTED only after the process has actually
			// launched.
			while((processExec == null && thread.isAlive()) || (processExec != null && processExec.getStatus() == AuthProcessExec.NOT_STARTED)) 
			{
				try 
				{
					Thread.sleep(250);
				} 
				catch(InterruptedException ex)
				{
					// An interrupt during polling is turned into an unchecked Error rather than
					// resuming the wait.
					throw new Error();
				}
			}
			
			// The worker failed before building processExec, so there is no exit code to read and
			// progress is not set to 100.
			if(processExec == null)
				return;
			// In the default mode the loop ticks progress every 250 ms until the status is
			// FINISHED or ERROR, which includes the follow-up chmod and deletion steps.
			if(!ownWaitForCompletion) {
				while(processExec == null || (processExec.getStatus() != AuthProcessExec.FINISHED && processExec.getStatus() != AuthProcessExec.ERROR)) 
				{
					try 
					{
						Thread.sleep(250);
					} 
					catch(InterruptedException ex)
					{
						throw new Error();
					}
					incrementProgress();
				}
			}
			else {
				// This loop keeps polling while ps still lists the command, even after the status
				// is final, so it also waits out processes the command left running. ps is spawned
				// again on every 250 ms pass.
				while(processExec == null || ((processExec.getStatus() != AuthProcessExec.FINISHED && processExec.getStatus() != AuthProcessExec.ERROR) || ownWaitFor(command))) 
				{
					try 
					{
						Thread.sleep(250);
					} 
					catch(InterruptedException ex)
					{
						throw new Error();
					}
					incrementProgress();
				}
			}
			// In own-wait mode AuthProcessExec never reads an exit value, so this stays 0, and it
			// also stays 0 after an ERROR raised before exitValue.
			exitCode = processExec.getExitCode();
        } 
		else 
		{
			// In fire-and-forget mode execute() returns once the process start flag is set, which
			// happens after processExecDelay, or on ERROR, or when the worker dies.
			while((processExec == null && thread.isAlive()) || (processExec != null && !processExec.getProcessStarted() && processExec.getStatus() != AuthProcessExec.ERROR)) 
			{
				try 
				{
					Thread.sleep(250);
				} 
				catch(InterruptedException ex)
				{
					throw new Error();
				}
			}
		}
		
        if(!getState().isCanceled())
            getState().setPercentComplete(100);
		// After this, getReturnValue and getStatus report 0, and only the exitCode field still
		// holds the result.
		processExec = null;
    }

    /**
     * Runs on the worker thread. Failures are logged and never rethrown, so the caller learns of
     * them only through the ERROR status or the thread ending.
     */
    private void executeProcess()
    {
        try
        {
            processExec = createProcessExec();
            processExec.executeProcess();
        }
        catch(Exception exception)
        {
            logEvent(this, "err", exception);
        }
    }
    
    public String[] getArguments()
    {
        return arguments;
    }
	
    public String[] getRunchmods()
    {
        return runchmods;
    }
	
	public String[] getBundlePaths()
	{
		return bundlePaths;
	}
    
    public String getRunTeamworkServerMonitor()
    {
        return runTeamworkServerMonitor;
    }

    public String getUnloadTeamworkServerMonitor()
    {
        return unloadTeamworkServerMonitor;
    }
	
    public String getCommand()
    {
        return command;
    }

    public String getDescription()
    {
        return description;
    }

	/**
	 * For a plain file, this extracts the bean id plus file name resource to a temp file and marks
	 * it executable. For a bundle, it recreates every bundlePaths entry under a new temp folder,
	 * marks each one executable, and returns the path of the entry containing "/Contents/MacOS".
	 * If several entries contain it, the last wins, and "" is returned when none does.
	 */
	private String getProcessRuntimeLocation() throws ServiceException
	{
		if(command.indexOf("Contents/MacOS") == -1 ) {
        	String newname = null;
			String commandName = FileUtils.normalizeFileName(command);
			String name = new File(commandName).getName();	        	
			try {
				newname = FileUtils.createTempFile(getResource(getBeanId() + java.io.File.separator + name), FileUtils.getName(name));
	    	    FileService fileService = (FileService)getServices().getService("fileService");
				fileService.setFileExecutable(newname);
	            return newname;
			}catch (IOException ioEx) {
				throw new ServiceException(315, "cannot extract executable " + name + ": " + ioEx);
			}
		}else {
        	String result = "";
        	// Declared outside the loop so the error message can name the entry that failed.
        	int i = 0;
			try {
				String tempdir = FileUtils.createTempDir();
				for( i = 0; i < bundlePaths.length; i++ )
		        {
					URL xarcompfile = getResource(getBeanId() + bundlePaths[i]);
					System.out.println( getBeanId() + bundlePaths[i]);
					File extractfile = new File(tempdir + bundlePaths[i]);
					System.out.println(extractfile.getAbsolutePath());
					// Creates any missing parent folders before the file is opened for writing.
					CreateSubSubDir(extractfile.getParentFile().getAbsolutePath());
		
					InputStream in = xarcompfile.openStream();
					FileOutputStream out = new FileOutputStream(extractfile);
		            byte[] buf = new byte[1024];
		            int len;
					while ((len = in.read(buf)) > 0) {
		                out.write(buf, 0, len);
		            }
					in.close();
					out.close();
		
	        	    FileService fileService = (FileService)getServices().getService("fileService");
					fileService.setFileExecutable(extractfile.getAbsolutePath());
					
					if(bundlePaths[i].indexOf("/Contents/MacOS") != -1) {
						result = extractfile.getAbsolutePath();
					}
		        }
        		return result;
			}catch (IOException ioEx) {
				throw new ServiceException(315, "cannot extract executable " + bundlePaths[i] + ": " + ioEx);
			}
		}
	}
	
	/**
	 * Recursively creates missing folders, parent first, by cutting at the last '/'. For
	 * "/tmp/a/b" it recurses to "/tmp/a", then to "/tmp", then stops at the empty prefix. The path
	 * must be absolute. It returns false as soon as a mkdir fails.
	 */
	private boolean CreateSubSubDir(String path) {
		File createddir = new File( path );
		if(!createddir.exists())
		{
			int dirpos = path.lastIndexOf('/');
			String parentdir = path.substring(0, dirpos);
			if( parentdir.length() != 0 ) {
				if (!CreateSubSubDir(parentdir)) {
					return false;
				}
			}
			return createddir.mkdir();
		}
		return true;
	}
	
	/**
	 * 0 is returned both before a process exists and after execute() clears processExec.
	 */
	public int getReturnValue()
	{
		return processExec == null ? 0 : processExec.getExitCode();
	}

	public int getStatus()
	{
		return processExec == null ? 0 : processExec.getStatus();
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
     * Each time the percentage reaches the milestone, the gap to 100 is halved and the wait per
     * step doubles. Starting at 33 and 1 s, the milestones go 66 at 2 s, 83 at 4 s, 91 at 8 s, 95
     * at 16 s, 97 at 32 s, 98 at 64 s, then 99 at 128 s, where stepping stops. Elapsed time is
     * compared in whole seconds.
     */
    private void incrementProgress()
    {
        if(getState().getPercentComplete() >= 99)
            return;
        if(getState().getPercentComplete() >= percentMilestone)
        {
            percentMilestone += (int)Math.floor((100 - percentMilestone) / 2d);
            secondsPerIncrement *= 2;
        }
        if((System.currentTimeMillis() - lastTime) / 1000L >= secondsPerIncrement)
        {
            getState().incrementProgress(1);
            lastTime = System.currentTimeMillis();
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

	public boolean isOwnWaitForCompletion()
    {
        return ownWaitForCompletion;
    }

    public boolean isChmodForUninstall()
    {
        return chmodForUninstall;
    }
    
	private void resetProgress()
    {
        // These starting values give the pacing traced in incrementProgress.
        secondsPerIncrement = 1;
        percentMilestone = 33;
        lastTime = System.currentTimeMillis();
        getState().setPercentComplete(0);
    }

    public void run()
    {
        executeProcess();
    }
	
	public int getExitCode()
    {
        return exitCode;
    }

    public void setArguments(String newArguments[])
    {
        arguments = newArguments;
    }

    public void setRunchmods(String newRunchmods[])
    {
        runchmods = newRunchmods;
    }
	
    public void setBundlePaths(String newBundlePaths[])
    {
        bundlePaths = newBundlePaths;
    }
	
    public void setRunTeamworkServerMonitor(String runTWSM)
    {
        runTeamworkServerMonitor = runTWSM;
    }

    public void setUnloadTeamworkServerMonitor(String unloadTWSM)
    {
        unloadTeamworkServerMonitor = unloadTWSM;
    }

    public void setBundleExecutable(boolean flag)
    {
        bundleExecutable = flag;
    }
	
    public void setCommand(String newCommand)
    {
        command = newCommand;
    }
	
    public void setDescription(String newDescription)
    {
        description = newDescription;
    }

    public void setStderrDestination(String newDestination)
    {
        stderrDestination = newDestination;
    }

    public void setStdoutDestination(String newDestination)
    {
        stdoutDestination = newDestination;
    }

    public void setWaitForCompletion(boolean flag)
    {
        waitForCompletion = flag;
    }

	public void setOwnWaitForCompletion(boolean flag)
    {
        ownWaitForCompletion = flag;
    }

    public void setChmodForUninstall(boolean flag)
    {
        chmodForUninstall = flag;
    }
    
    public boolean getAuthenticated()
    {
        return authenticated;
    }

    public void setAuthenticated(boolean auth)
    {
        authenticated = auth;
    }
	
   public boolean getBringToFront()
    {
        return bringToFront;
    }

    public void setBringToFront(boolean bring)
    {
        bringToFront = bring;
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError so callers need no checked handling.
     */
    static Class classForName(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Holds a single launch. The status moves from NOT_STARTED to STARTED once the process exists,
     * and then to FINISHED after all follow-up steps, or to ERROR on any exception.
     */
    public static class AuthProcessExec
    {
        private GSMacAuthenticationService maService;
        public static final int NOT_STARTED = 0;
        public static final int STARTED = 1;
        public static final int FINISHED = 2;
        public static final int ERROR = 3;
        /**
         * Pause after launch before the start flag is set; it defaults to 500 ms.
         */
        private long processExecDelay;
        private String command;
        private String arguments[];
        private String runTeamworkServerMonitor;
        private String unloadTeamworkServerMonitor;
        private String outputDestination;
        private String errDestination;
        private ProcessOutputHandler outputHandler;
        /**
         * Grows as output files and their parent folders are created, for getCreatedDirectories.
         */
        private String createdDirsAndFiles[];
        private Process process;
		/**
		 * Synchronized start flag that execute() polls in fire-and-forget mode.
		 */
		private ProcessStatus processStatus; 
        private int exitCode;
        private int status;
		private final GSMacAuthenticatedExecWizardAction wizardAction;

        /**
         * Type 0 sends its stream to processOutputData and type 1 to processErrorData, while any
         * other type does nothing. Reading each stream on its own thread keeps the child from
         * blocking on a full pipe.
         */
        static class ProcessOutputThread extends Thread
        {
            public void run()
            {
                if(stream != null && type == 0)
                    owner.outputHandler.processOutputData(stream);
                else
                if(stream != null && type == 1)
                    owner.outputHandler.processErrorData(stream);
            }

            private int type;
            private InputStream stream;
            private final AuthProcessExec owner;
        
            public ProcessOutputThread(AuthProcessExec exec, InputStream inputstream, int streamType) {
                owner = exec;
                type = -1;
                stream = null;

                stream = inputstream;
                type = streamType;
            }
        }

		class ProcessStatus
		{
			public synchronized boolean getProcessStarted() {
				return processStarted;
			}

			public synchronized void setProcessStarted() {
				processStarted = true;
			}
	
			boolean processStarted = false;
		}


        class DefaultProcessOutputHandler implements ProcessOutputHandler
        {
			/**
			 * The filename is normalized to '/' separators and must contain one, or null is
			 * returned. The parent folders and the file are recorded in createdDirsAndFiles before
			 * the file is opened. For "logs/out.txt" the folder "logs/" is created. Any failure
			 * yields null.
			 */
			private synchronized OutputStreamWriter createOutputStreamWriter(String filename) {
				OutputStreamWriter outputstreamwriter = null;
				if(filename != null && filename.length() > 0)
				{
					filename = FileUtils.normalizeFileName(filename, '/');
					int i = filename.lastIndexOf("/");
					if(i != -1)
					{
						File f = new File(filename.substring(0, i + 1));
						try
						{
							String createddirs[] = FileUtils.createDirs(f);
							updateCreatedDirsAndFiles(createddirs);
							updateCreatedDirsAndFiles(new String[] {
							filename
							});
							outputstreamwriter = new OutputStreamWriter(new FileOutputStream(new File(filename)), "UTF-8");
						}
						catch(Exception exception2)
						{
							outputstreamwriter = null;
						}
					}
				}
				return outputstreamwriter;
			}

            /**
             * A null destination only drains the stream. A non-null one, even an empty one, goes
             * to the file variant, which falls back to System.out.
             */
            public void processErrorData(InputStream inputstream)
            {
                if(errDestination != null)
                    writeData(inputstream, errDestination);
                else
                    writeData(inputstream);
            }

            public void processOutputData(InputStream inputstream)
            {
                if(outputDestination != null)
                    writeData(inputstream, outputDestination);
                else
                    writeData(inputstream);
            }

            // Drains the stream without keeping the data
            private void writeData(InputStream inputstream)
            {
                try
                { 
                    byte buffer[] = new byte[1024];
                    while(inputstream.read(buffer) != -1) {
						Thread.sleep(10);
                    }
                }
                catch(Exception exception) { 
				} 
            }
            
            /**
             * The whole stream is buffered in memory as UTF-8 text and written only after it ends,
             * so a file appears in one piece once the process closes the stream. The finally block
             * closes the reader and stream again whatever happened above.
             */
            private void writeData(InputStream inputstream, String filename)
            {
				OutputStreamWriter outputstreamwriter = null; 
				InputStreamReader   streamreader= null;  
				CharArrayWriter   chararraywriter = null;  
				
				try
                { 
					outputstreamwriter = createOutputStreamWriter(filename); 
					streamreader = new InputStreamReader  (inputstream, "UTF-8"); 
					char chars[] = new char[1024];
					int  numcharread = 0;
					chararraywriter = new CharArrayWriter(); 
					while ((numcharread = streamreader.read(chars, 0, chars.length)) != -1){
						chararraywriter.write(chars,0, numcharread); 
					} 
					if (outputstreamwriter != null){
						chararraywriter.writeTo(outputstreamwriter);
						outputstreamwriter.close();
					}
					else {
						System.out.print(chararraywriter.toCharArray()); 
					}
					chararraywriter.close(); 
					streamreader.close(); 
					inputstream.close(); 
				}  
				catch(Exception exception2) {  
				}
				finally 
				{
					try 
					{
						chararraywriter.close();
						streamreader.close();
						inputstream.close();
					}
					catch(Exception e) { 
					} 
				}
            }
        }

        /**
         * Passes null destinations, so both streams are only drained.
         */
        public AuthProcessExec(GSMacAuthenticatedExecWizardAction action, GSMacAuthenticationService inmaService, String commandName, String args[], String chmods[], String bundles[], String runTWSM, String unloadTWSM)
        {
            this(action, inmaService, commandName, args, chmods, bundles, runTWSM, unloadTWSM, null, null);
        }

        /**
         * Arguments are copied into this object. The chmod and bundle arrays replace the action's
         * own fields, and a null argument leaves them empty, so a null chmods list means no chmod
         * step runs for this launch or any later one.
         */
        public AuthProcessExec(GSMacAuthenticatedExecWizardAction action, GSMacAuthenticationService inmaService, String commandName, String args[], String chmods[], String bundles[], String runTWSM, String unloadTWSM, String outputPath, String errorPath)
        {
			wizardAction = action;
			maService = inmaService;
            processExecDelay = 500L;
            command = "";
            arguments = new String[0];
            action.runchmods = new String[0];
            action.bundlePaths = new String[0];
            
            runTeamworkServerMonitor = runTWSM;
            unloadTeamworkServerMonitor = unloadTWSM;
            outputDestination = null;
            errDestination = null;
            outputHandler = null;
            createdDirsAndFiles = new String[0];
            processStatus = new ProcessStatus();
            status = 0;
            command = commandName;
            if(args != null)
            {
                arguments = new String[args.length];
                System.arraycopy(args, 0, arguments, 0, args.length);
            }
            
			if(chmods != null)
            {
                action.runchmods = new String[chmods.length];
                System.arraycopy(chmods, 0, action.runchmods, 0, chmods.length);
            }
            
			if(bundles != null)
            {
                action.bundlePaths = new String[bundles.length];
                System.arraycopy(bundles, 0, action.bundlePaths, 0, bundles.length);
            }
            
			outputDestination = outputPath;
            errDestination = errorPath;
        }

        public void destroy()
        {
            if(process != null)
                process.destroy();
        }

		/**
		 * Turns the text into UTF-8 bytes and decodes them with the platform default charset;
		 * where that default is UTF-8 the result equals the input. Null and empty values pass
		 * through.
		 */
		private String encodeArgument(String processArg) throws IOException {
			if( null != processArg && processArg.length() > 0 )
			{
				byte[] processArgBytes = processArg.getBytes("UTF-8");
				
				if( null != processArgBytes && processArgBytes.length > 0 )
				{
					processArg = new String( processArgBytes );
				}
			}

			return processArg;
		}

		/**
		 * The array is copied so the retry can rewrite entries without touching the caller's
		 * array. A second IOException propagates to executeProcess.
		 */
		private Process executeCommand(String[] cmdArray) throws IOException {
			String execCommandArray[] = new String[cmdArray.length];
			for(int i = 0; i < cmdArray.length; i++)
			{
				execCommandArray[i] = cmdArray[i];
			}
				
			try
			{
				return Runtime.getRuntime().exec(execCommandArray);
			}
			catch(IOException ioEx)
			{
				// retry with the arguments re-encoded
				for( int i = 0; i < cmdArray.length; i++ )
				{
					execCommandArray[i] = encodeArgument(cmdArray[i]);			
				}
				
				return Runtime.getRuntime().exec(execCommandArray);
			}
		}
		
        public void executeProcess() throws ProcessExecException
        {
            try
            {
				// Any other command is launched as a process; the marker command is a chmod on
				// arguments[0] followed by deletion further down.
				if(!command.equals("DELETEFOUNDBIMSERVERDATA")) {
					if(maService != null) {
						// With a service, commands without "RunInElevateMode" in their path go
						// through the helper. Command "/usr/bin/x" with args ["-a"] becomes
						// [helperPath, "/usr/bin/x", "-a"].
						if(command.indexOf("RunInElevateMode") == -1) {
							String runprivileged[] = new String[arguments.length + 2];
							runprivileged[0] = wizardAction.pathRunPrivileged;
							runprivileged[1] = command;
							System.arraycopy(arguments, 0, runprivileged, 2, arguments.length);
							process = executeCommand(runprivileged);
						}
						else {
							// Commands whose path contains "RunInElevateMode" go straight to the
							// service's execPrivileged with their arguments.
							String runinelevatemode[] = new String[arguments.length + 1];
							runinelevatemode[0] = command;
							System.arraycopy(arguments, 0, runinelevatemode, 1, arguments.length);

							process = maService.execPrivileged(runinelevatemode);
						}
					}
					else {
						// Without a service, the command and its arguments are run directly as the
						// current user.
						String runprivileged[] = new String[arguments.length + 1];
						runprivileged[0] = command;
						System.arraycopy(arguments, 0, runprivileged, 1, arguments.length);
						process = executeCommand(runprivileged);
					}
				}
				else {
					// special command: make the folder in arguments[0] writable before it is deleted below
					if(maService != null) {
						String cmds[] = new String[4];
						cmds[0] = "/bin/chmod";
						cmds[1] = "-R";
						cmds[2] = "777";
						// arguments[0] must be present; with no arguments the array access throws
						// and the launch ends in ERROR.
						cmds[3] = wizardAction.resolveString(arguments[0]);
						process = maService.execPrivileged(cmds);
					}
					else {
						String cmds[] = new String[4];
						cmds[0] = "/bin/chmod";
						cmds[1] = "-R";
						cmds[2] = "777";
						cmds[3] = wizardAction.resolveString(arguments[0]);
						process = executeCommand(cmds);
					}
				}

				// Setting this ends execute()'s first polling loop.
				status = STARTED;
				
                try
                {
                    // The start flag is set only after this delay, so a fire-and-forget execute()
                    // returns no sooner than processExecDelay after launch.
                    Thread.sleep(processExecDelay);
                }
                catch(InterruptedException interruptedexception) { }

				processStatus.setProcessStarted();

				// In own-wait mode the streams are not read and exitCode stays at its default of
				// 0.
				if(!wizardAction.ownWaitForCompletion) {
					if(outputHandler == null)
						outputHandler = new DefaultProcessOutputHandler();
					ProcessOutputThread outputThread = new ProcessOutputThread(this, process.getInputStream(), 0);
					ProcessOutputThread errorThread = new ProcessOutputThread(this, process.getErrorStream(), 1);
					outputThread.start();
					errorThread.start();
					// When not waiting, waitFor is skipped, but join still blocks until both
					// streams reach their end.
					if(wizardAction.waitForCompletion) {
						process.waitFor();
					}
					outputThread.join();
					errorThread.join();
					exitCode = process.exitValue();
				}
				
				// arguments[0] must name an existing folder, since listFiles returns null
				// otherwise and the exception ends in ERROR. Subfolders are emptied first and then
				// each entry and the folder itself are deleted.
				if(command.equals("DELETEFOUNDBIMSERVERDATA")) {
					File dirToDelete = new File(wizardAction.resolveString(arguments[0]));
					int length = dirToDelete.listFiles().length;
					File curFiles[] = dirToDelete.listFiles();
					for(int i = 0; i < length; i++) {
						if(curFiles[i].isDirectory()) {
							DeleteSubSubDir(dirToDelete.getAbsolutePath() + "/" + curFiles[i].getName());
						}
						curFiles[i].delete();
					}
					dirToDelete.delete();
				}

				// Each listed path gets chmod 644 through the service, one at a time. Without a
				// service this step does nothing.
				if(wizardAction.runchmods.length > 0 ) {
					for( int i = 0; i < wizardAction.runchmods.length; i++ )
					{
						if(maService != null) {
					    	Process p = maService.execPrivileged(new String[]{"/bin/chmod","644", wizardAction.runchmods[i]});							
							if(p != null) {
								try {
									p.waitFor();
								} 
								catch (InterruptedException iex){
								}
							}
						}
					}
				}

				// Every top-level folder of the install location gets a recursive chmod 777,
				// except the one whose name matches the uninstaller folder, compared ignoring
				// case. If the lookup returned "", no folder is excluded. Without a service
				// nothing is changed.
				if(wizardAction.chmodForUninstall) {
					String	uninstallerFolder = getUninstallerFolderName(); 
					File numerationFile = new File(wizardAction.resolveString("$P(absoluteInstallLocation)"));
					int length = numerationFile.listFiles().length;
					File curFiles[] = numerationFile.listFiles();
					for(int i = 0; i < length; i++) {
						if(curFiles[i].isDirectory() && !curFiles[i].getName().equalsIgnoreCase(uninstallerFolder)) {
							if(maService != null) {
				    			Process p = maService.execPrivileged(new String[]{"/bin/chmod","-R","777", curFiles[i].getAbsolutePath()});							
								if(p != null) {
									try {
										p.waitFor();
									} 
									catch (InterruptedException iex){
									}
								}
							}
						}
					}
				}

				// FINISHED is set only after the follow-up steps, so a waiting execute() covers
				// them too.
				status = FINISHED;
            }
            catch(Exception exception)
            {
				// The message is printed and the status set to ERROR before rethrowing, so the
				// poller stops even though the exception only reaches the worker's log.
				System.out.println(exception.getMessage());
                status = ERROR;
                throw new ProcessExecException(exception.getMessage());
            }
        }

		/**
		 * Depth-first, so each folder is emptied before its own delete, which File.delete
		 * requires.
		 */
		private void DeleteSubSubDir(String path) {
			File dirToDelete = new File( path );
			int length = dirToDelete.listFiles().length;
			if( length > 0 ) {
				File curFiles[] = dirToDelete.listFiles();
				for(int i = 0; i < length; i++) {
					if(curFiles[i].isDirectory())
						DeleteSubSubDir(path + "/" + curFiles[i].getName());
					curFiles[i].delete();
				}
			}
			dirToDelete.delete();
		}

		/**
		 * Reads the uninstaller archive's install location from the product tree; a
		 * ServiceException yields "", so no folder is excluded.
		 */
		private String getUninstallerFolderName() {
			try {
				ProductService productService = (ProductService)wizardAction.getService("productService");
				UninstallerArchive uninstallerArchive = (UninstallerArchive)productService.getProductTreeProperty("/product.xml", "uninstallerArchive");
				return uninstallerArchive.getInstallLocation();
			}
			catch(ServiceException exServiceException) {
				return "";
			}
		}
		
        public String[] getCreatedDirectories()
        {
            return createdDirsAndFiles;
        }

        public int getExitCode()
        {
            return exitCode;
        }

        public synchronized boolean getProcessStarted() {
			return processStatus.getProcessStarted();
		}

        public int getStatus()
        {
            return status;
        }

        public void setArguments(String newArguments[])
        {
            arguments = newArguments;
        }

        public void setRunchmods(String newRunchmods[])
        {
            wizardAction.runchmods = newRunchmods;
        }
		
        public void setBundlePaths(String newBundlePaths[])
        {
            wizardAction.bundlePaths = newBundlePaths;
        }
		
        public void setRunTeamworkServerMonitor(String runTWSM)
        {
            runTeamworkServerMonitor = runTWSM;
        }

        public void setUnloadTeamworkServerMonitor(String unloadTWSM)
        {
            unloadTeamworkServerMonitor = unloadTWSM;
        }
		
		public void setCommand(String newCommand)
        {
            command = newCommand;
        }

        /**
         * Negative delays are ignored and keep the current value.
         */
        public void setProcessExecDelay(long delay)
        {
            if(delay >= 0L)
                processExecDelay = delay;
        }

        /**
         * Must be set before executeProcess; the default handler is created only when none is set
         * at launch.
         */
        public void setProcessOutputHandler(ProcessOutputHandler processoutputhandler)
        {
            outputHandler = processoutputhandler;
        }

        /**
         * Appends by copying into a new, larger array. It is synchronized because the stdout and
         * stderr threads may each add files at the same time.
         */
        private synchronized void updateCreatedDirsAndFiles(String newFiles[])
        {
            if(newFiles != null)
            {
                String temp[] = createdDirsAndFiles;
                createdDirsAndFiles = new String[createdDirsAndFiles.length + newFiles.length];
                System.arraycopy(temp, 0, createdDirsAndFiles, 0, temp.length);
                System.arraycopy(newFiles, 0, createdDirsAndFiles, temp.length, newFiles.length);
            }
        }

    }
	
}
