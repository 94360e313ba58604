/*
 * Runs an external program as a wizard action. At build time it can package the executable as a
 * bean resource. At run time a worker thread builds and starts a ProcessExecBellano while the
 * wizard thread polls it every 250 ms. When waiting for completion, the polling thread also
 * advances a progress estimate that slows as it nears 99 percent; otherwise it returns once the
 * process has started. The volatile processExecBellano field is the only link between the two
 * threads, and cancel, getStatus and getReturnValue also read it.
 */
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

public class ExecWizardActionBellano extends AsynchronousWizardAction implements Runnable {
    private java.lang.String command = "";
    private java.lang.String[] arguments = new String[] { };
    private java.lang.String stdoutDestination = "";
    private java.lang.String stderrDestination = "";
    private boolean waitForCompletion = true;
    private java.lang.String description = "";
    private boolean bundleExecutable = false;
    /**
     * The worker thread writes this field, and the polling thread, cancel and the getters read it;
     * it is volatile so that the polling loops see the worker's assignment.
     */
    private volatile ProcessExecBellano processExecBellano = null;
    /**
     * Progress pacing state, set by resetProgress and advanced by incrementProgress: the whole
     * seconds between one-point steps, the percentage at which the pace halves, and the time of
     * the last step.
     */
    private int secondsPerIncrement = 0;
    private int percentMilestone = 0;
    private long lastTime = 0;

    /**
     * When bundleExecutable is set, the command is resolved once here and the file it names is
     * copied into the installer as a resource; any exception is logged, and build does not throw.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);

        try {
            if(bundleExecutable) {
                boolean valid = true;

                if(command.trim().length() == 0) {
                    support.logEvent(this, "err", "Executable file name must be specified");
                    valid = false;
                }
                else {
                    // Replaces the field with the resolved path, so later run-time code sees the
                    // resolved value; a null result marks the build invalid.
                    command = resolveString(command, "command", support);

                    if(command == null) {
                        valid = false;
                    }
                }

                if(valid) {
                    if(!new File(command).exists()) {
                        support.logEvent(this, "err", "File not found " + command);
                        // Returning here also skips the putClass call below.
                        return;
                    } else {
                        // The key is the bean id, the separator, then the bare file name, so a
                        // command ending in tool.exe under bean exec1 gives exec1 + separator +
                        // tool.exe; getProcessRuntimeLocation rebuilds the same key, so the two
                        // must stay in step.
                        String resourceName = getBeanId() + File.separator + new File(FileUtils.normalizeFileName(command)).getName();
                        support.putResource(command, resourceName);
                        
                        support.putRequiredService( "fileService" );
                        // For an uninstaller build, mode 0 excludes the bundled resource and mode
                        // 1 lifts that exclusion; other modes leave it untouched.
                        if (support instanceof UninstallerWizardBuilderSupport) {
                            UninstallerWizardBuilderSupport uninstallerSupport = (UninstallerWizardBuilderSupport) support;
                            if (uninstallerSupport.getMode() == 0) {
                                ((UninstallerWizardBuilderSupport) support).excludeUninstallerResource(resourceName);

                            } else if (uninstallerSupport.getMode() == 1) {
                                ((UninstallerWizardBuilderSupport) support).removeUninstallerResourceExclusion
                                        (resourceName);
                            }
                        }    
                    }
                }
            }

            support.putClass(getClass().getName());
        }
        catch(Exception ex) {
            support.logEvent(this, "err", "Unable to build " + getClass().getName());
        }
    }

    /**
     * Cancels the action state first, then kills the process only if the worker thread has already
     * created it.
     */
    public void cancel() throws OperationRejectedException {
        super.cancel();

        if (processExecBellano != null) {
            processExecBellano.destroy();
        }
    }

    /**
     * Resolves the executable and each argument at run time, first extracting a bundled executable
     * to a temporary file. The result is stored in processExecBellano as well as returned.
     */
    protected ProcessExecBellano createProcessExecBellano() {
        try {
            String executable = null;

            if(bundleExecutable) {
                executable = getProcessRuntimeLocation();
            }
            else {
                executable = resolveString(command);
            }

            String argumentValues[] = new String[arguments.length];
            
            for(int i = 0; i < arguments.length; i++) {
                argumentValues[i] = resolveString(arguments[i]);
            }

            // Only the waiting form passes the resolved stdout and stderr destinations; a process
            // that is not waited for gets just the executable and arguments.
            if (waitForCompletion) {
                processExecBellano = new ProcessExecBellano(executable, argumentValues,
                        resolveString(stdoutDestination),
                        resolveString(stderrDestination));
            } else {
                processExecBellano = new ProcessExecBellano(executable, argumentValues);
            }
            GSLogAll gsLogAll = null;
            // Logging happens only when the wizard tree holds a bean with id gslogall; each
            // argument is logged with its index.
            WizardBean logAll = getWizardTree().findWizardBean("gslogall");
            if (logAll != null)
                gsLogAll = (GSLogAll) logAll;
            if (gsLogAll != null) {
                gsLogAll.log("ExecWizardActionBellano (" + this.getBeanId() + "): command: " +
                        executable);
                for (int i = 0; i < argumentValues.length; i++) {
                    gsLogAll.log("ExecWizardActionBellano (" + this.getBeanId() + "): parameter " +
                            Integer.toString(i) + ": " +
                            argumentValues[i]);
                }
            }
        }
        catch(ServiceException serviceException) {
            logEvent(this, "err", serviceException);
        }

        // After a ServiceException the field is returned as it stands, which is null when called
        // through execute, because execute clears it first.
        return processExecBellano;
    }

    /**
     * Sets the status text, resets progress, then hands the work to a new thread running run and
     * blocks in a polling loop. Both loops also end when the worker thread dies, so a failure
     * while creating the process does not leave the wizard polling forever.
     */
    public void execute(WizardBeanEvent wizardbeanevent) {
        getState().setStatusDescription(resolveString(description));
        resetProgress();
    	
        // Cleared so that this execute waits for a fresh process.
        processExecBellano = null;

        // The worker thread assigns processExecBellano. The loops below treat null as "not
        // created yet" and keep polling while the worker thread is alive.
        Thread thread = new Thread(this);
        
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
        
        if (waitForCompletion) {
            // wait until the process reports status 2 or 3 (finished)
            while((processExecBellano == null ||
                    ((processExecBellano.getStatus() != 2) &&
                    (processExecBellano.getStatus() != 3))) && thread.isAlive()) {

                try {
                    Thread.sleep(250);
                }
                catch(InterruptedException ex) {
                    // An interrupt aborts the action by throwing an Error instead of resuming the
                    // poll.
                    throw new Error();
                }

                incrementProgress();
            }
        }
        else {
            // Without waiting, the loop only makes sure the process has been launched, and
            // progress is not advanced.
            while((processExecBellano == null || !processExecBellano.getProcessStarted()) && thread.isAlive()) {
                try {
                    Thread.sleep(250);
                }
                catch(InterruptedException ex) {
                    throw new Error();
                }
            }
        }

        // A cancelled run keeps whatever percentage it had reached.
        if (!getState().isCanceled()) {
           getState().setPercentComplete(100);
        }
    }

    /**
     * Runs on the worker thread; any exception from creating or starting the process is logged
     * rather than propagated, after which the thread ends and the polling loops stop.
     */
    private void executeProcess() {
        try {
            processExecBellano = createProcessExecBellano();
            processExecBellano.executeProcess();
        }
        catch(Exception exception) {
            logEvent(this, "err", exception);
        }
    }

    public String[] getArguments() {
        return arguments;
    }

    public java.lang.String getCommand() {
        return command;
    }

    public java.lang.String getDescription() {
        return description;
    }

    /**
     * Copies the bundled resource into a temporary file named after the command's file name, marks
     * it executable through the file service, and returns the temporary path.
     */
    private String getProcessRuntimeLocation() throws ServiceException {
        String tempFile = null;

        String normalizedCommand = FileUtils.normalizeFileName(command);
        String fileName = new File(normalizedCommand).getName();

        try {
            tempFile = FileUtils.createTempFile(getResource(getBeanId() + File.separator + fileName), FileUtils.getName(fileName));
            FileService fileService = (FileService) getServices().getService("fileService");
            fileService.setFileExecutable(tempFile);
        }
        catch(IOException ioex) {
            // An extraction failure is reported as ServiceException code 315, which
            // createProcessExecBellano logs.
            throw new ServiceException(315, "cannot extract executable " + fileName + ": " + ioex);
        }

        return tempFile;
    }

    /**
     * Both getters report 0 until the worker thread has created a process.
     */
    public int getReturnValue() {
        return processExecBellano == null ? 0 : processExecBellano.getExitCode();
    }

    public int getStatus() {
        return processExecBellano == null ? 0 : processExecBellano.getStatus();
    }

    public java.lang.String getStderrDestination() {
        return stderrDestination;
    }

    public java.lang.String getStdoutDestination() {
        return stdoutDestination;
    }
    
    /**
     * Called once per 250 ms poll. Each time progress reaches the milestone, the milestone moves
     * halfway to 100 and the step interval doubles. From a reset (33, 1 s): at 33 percent it
     * becomes 66 and 2 s, at 66 it becomes 83 and 4 s, at 83 it becomes 91 and 8 s, and at 91 it
     * becomes 95 and 16 s.
     */
    private void incrementProgress() {
        if(getState().getPercentComplete() < 99) {
            if(getState().getPercentComplete() >= percentMilestone) {
                double nextMilestone   = 100 - percentMilestone;
                percentMilestone      += (int)Math.floor(nextMilestone / 2);
                secondsPerIncrement   *= 2;
            }

            // Elapsed time is truncated to whole seconds, so with a 1 s interval a step needs at
            // least 1000 ms since the last one.
            if((System.currentTimeMillis() - lastTime) / 1000 >= secondsPerIncrement) {
                getState().incrementProgress(1);
                lastTime = System.currentTimeMillis();
            }
        }
    }

    public boolean isBundleExecutable() {
        return bundleExecutable;
    }

    public boolean isWaitForCompletion() {
        return waitForCompletion;
    }

    /**
     * Must run before the first incrementProgress, so that the interval starts at 1 s and the
     * first milestone at 33 percent.
     */
    private void resetProgress() {
        secondsPerIncrement = 1;
        percentMilestone    = 33;
        lastTime            = System.currentTimeMillis();

        getState().setPercentComplete(0);
    }

    /**
     * Entry point of the worker thread started by execute.
     */
    public void run() {
        executeProcess();
    }

    public void setArguments(String[] value) {
        arguments = value;
    }

    public void setBundleExecutable(boolean value) {
        bundleExecutable = value;
    }

    public void setCommand(java.lang.String value) {
        command = value;
    }

    public void setDescription(java.lang.String value) {
        description = value;
    }

    public void setStderrDestination(java.lang.String value) {
        stderrDestination = value;
    }

    public void setStdoutDestination(java.lang.String value) {
        stdoutDestination = value;
    }
    
    public void setWaitForCompletion(boolean value) {
        waitForCompletion = value;
    }

}
