package com.installshield.util;

import java.io.InputStream;

/**
 * Stand-in for the installer framework's handler of a process's output and error streams.
 */
public interface ProcessOutputHandler {

    void processOutputData(InputStream in);

    void processErrorData(InputStream in);
}
