package com.installshield.wizard.service.system;

public class SystemUtilService {
}
