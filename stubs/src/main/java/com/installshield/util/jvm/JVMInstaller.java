package com.installshield.util.jvm;

public class JVMInstaller {
}
