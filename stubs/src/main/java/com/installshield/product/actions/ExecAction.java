package com.installshield.product.actions;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;

import java.io.IOException;

/**
 * Stand-in for the installer framework's product action that runs a program while the product
 * installs (the project puts it into its wizards by class name): the command with its arguments,
 * both resolved, waiting until it ends.
 */
public class ExecAction extends ProductAction {

    private String command = "";
    private String[] arguments = new String[0];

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

    public void install(ProductActionSupport support) throws ProductException {
        String[] commandLine = new String[arguments.length + 1];
        commandLine[0] = resolveString(command);
        for (int i = 0; i < arguments.length; i++) {
            commandLine[i + 1] = resolveString(arguments[i]);
        }
        try {
            int exitCode = new ProcessBuilder(commandLine).inheritIO().start().waitFor();
            support.logEvent(this, "msg1", commandLine[0] + " ended with exit code " + exitCode);
        } catch (IOException e) {
            throw new ProductException(601, "err", "cannot run " + commandLine[0] + ": " + e);
        } catch (InterruptedException e) {
            throw new ProductException(601, "err", "interrupted while " + commandLine[0] + " runs");
        }
    }
}
