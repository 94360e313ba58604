package com.installshield.util;

public class OperationRejectedException extends Exception {
}
