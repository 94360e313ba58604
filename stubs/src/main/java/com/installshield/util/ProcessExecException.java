package com.installshield.util;

public class ProcessExecException extends Exception {
}
