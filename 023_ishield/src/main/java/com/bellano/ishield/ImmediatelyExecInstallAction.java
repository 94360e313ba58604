package com.bellano.ishield;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;

import java.io.IOException;

public class ImmediatelyExecInstallAction extends ProductAction {
    private String command = "";
    private String[] arguments = new String[0];
    
    public void install(ProductActionSupport support) {
        Process process = null;
        
        String resolvedCommand = resolveString(command);
        for (int i = 0; i < arguments.length; i++) {
            // Resolves each argument in place, so the stored array ends up holding the resolved
            // values rather than the configured ones.
            arguments[i] = resolveString(arguments[i]);
        }
        
        try {
            // With no arguments, exec(String) splits the command on whitespace. With arguments,
            // the command is passed as the first element and is not split.
            if (arguments.length == 0) {
                process = Runtime.getRuntime().exec(resolvedCommand);
            } else {
                String[] as = new String[arguments.length + 1];
                as[0] = resolvedCommand;
                System.arraycopy(arguments, 0, as, 1, arguments.length);
                
                process = Runtime.getRuntime().exec(as);
            }
        } catch (IOException ioex) {
        }
        
        if (process != null) {
            try {
                // The install step does not return until the launched process exits. The exit
                // value is not read.
                process.waitFor();
            } catch (InterruptedException ioex) {
            }
        }
    }
    
    public void setCommand(String command) {
        this.command = command;
    }
    
    public String getCommand() {
        return command;
    }
    
    public String[] getArguments() {
        return arguments;
    }
    
    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }
}
