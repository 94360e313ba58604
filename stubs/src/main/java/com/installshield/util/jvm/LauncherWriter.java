package com.installshield.util.jvm;

public class LauncherWriter {
}
