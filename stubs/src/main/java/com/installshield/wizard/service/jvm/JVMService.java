package com.installshield.wizard.service.jvm;

public class JVMService {
}
