package com.installshield.util;

/**
 * Stand-in for the installer framework's refusal of an operation (e.g. cancel).
 */
public class OperationRejectedException extends Exception {
}
