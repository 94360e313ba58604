package com.installshield.wizard.service;

/**
 * Stand-in for the installer framework's key of an operation a service runs in the background.
 */
public class OperationKey {
}
