package com.installshield.util.jvm;

public class ApplicationArchive {
}
