package com.installshield.util;

public class LocaleUtils {
}
