package com.installshield.util;

public class FileUtils {
}
