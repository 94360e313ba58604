package com.installshield.wizard.platform.win32.win32service;

/**
 * Stand-in for the installer framework's status of a Windows (NT) service; its current state uses
 * the Windows numbers (1 stopped, 4 running, ...).
 */
public class NTServiceStatus {

    private final int currentState;

    public NTServiceStatus(int currentState) {
        this.currentState = currentState;
    }

    public int getCurrentState() {
        return currentState;
    }
}
