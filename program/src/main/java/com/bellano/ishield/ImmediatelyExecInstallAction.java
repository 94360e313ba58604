/*
 * Runs a configured command as an install step and waits for it to finish. The command and each
 * argument are first passed through `resolveString`, and the process is then started with
 * `Runtime.exec`. Standard output and standard error are each emptied by a daemon thread while
 * `install` blocks in `waitFor`.
 */
package com.bellano.ishield;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;

import java.io.IOException;
import java.io.InputStream;

public class ImmediatelyExecInstallAction extends ProductAction {
    /**
     * Command text before resolution; it can hold property expressions that are resolved only when
     * `install` runs.
     */
    private String command = "";
    private String[] arguments = new String[0];
    
    public void install(ProductActionSupport support) throws ProductException {
        Process process = null;
        
        String resolvedCommand = resolveString(command);
        String[] resolvedArguments = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // Resolves each argument into a separate array, so the stored array keeps the
            // configured values.
            resolvedArguments[i] = resolveString(arguments[i]);
        }
        
        try {
            // With no arguments, the single-string `exec` form splits the resolved command on
            // whitespace. Otherwise the array form passes the command and each resolved argument
            // as separate elements, so spaces inside them stay intact.
            if (arguments.length == 0) {
                process = Runtime.getRuntime().exec(resolvedCommand);
            } else {
                String[] commandLine = new String[arguments.length + 1];
                commandLine[0] = resolvedCommand;
                System.arraycopy(resolvedArguments, 0, commandLine, 1, resolvedArguments.length);
                
                process = Runtime.getRuntime().exec(commandLine);
            }
        } catch (IOException ioex) {
            // A failure to start the process is wrapped so that the install action reports it as a
            // `ProductException`.
            throw new ProductException(ioex);
        }
        
        if (process != null) {
            // Both streams are drained before `waitFor`, because a child that fills an unread pipe
            // can block and then never exit.
            drain(process.getInputStream());
            drain(process.getErrorStream());
            try {
                // An interrupt ends the wait, and `install` returns normally without knowing
                // whether the process finished.
                process.waitFor();
            } catch (InterruptedException iex) {
            }
        }
    }
    
    /**
     * Reads and discards the stream on its own thread until end of stream or an I/O error.
     */
    private static void drain(final InputStream in) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    while (in.read(buf) != -1) {
                    }
                } catch (IOException ioex) {
                }
            }
        };
        // Daemon threads do not keep the JVM alive if a stream never reaches its end.
        t.setDaemon(true);
        t.start();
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
