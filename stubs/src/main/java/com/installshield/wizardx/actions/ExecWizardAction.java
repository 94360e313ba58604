package com.installshield.wizardx.actions;

import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBeanEvent;

import java.io.IOException;

/**
 * Stand-in for the installer framework's action that runs a program: the command with its
 * arguments (both resolved), waiting until it ends, its output going to the wizard's output. The
 * exit code is kept.
 */
public class ExecWizardAction extends AsynchronousWizardAction {

    private String command = "";
    private String[] arguments = new String[0];
    private String description = "";
    private int exitCode;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments == null ? new String[0] : arguments;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void execute(WizardBeanEvent event) {
        getState().setStatusDescription(resolveString(description));
        String[] commandLine = new String[arguments.length + 1];
        commandLine[0] = resolveString(command);
        for (int i = 0; i < arguments.length; i++) {
            commandLine[i + 1] = resolveString(arguments[i]);
        }
        try {
            exitCode = new ProcessBuilder(commandLine).inheritIO().start().waitFor();
            logEvent(this, "msg1", commandLine[0] + " ended with exit code " + exitCode);
        } catch (IOException e) {
            logEvent(this, "err", "cannot run " + commandLine[0] + ": " + e);
        } catch (InterruptedException e) {
            logEvent(this, "err", "interrupted while " + commandLine[0] + " runs");
        }
        getState().setPercentComplete(100);
    }
}
