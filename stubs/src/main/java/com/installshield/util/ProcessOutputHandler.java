package com.installshield.util;

public interface ProcessOutputHandler {
}
