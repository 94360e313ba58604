package com.installshield.util;

public class StringUtils {
}
