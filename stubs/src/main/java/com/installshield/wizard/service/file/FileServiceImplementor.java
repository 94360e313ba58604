package com.installshield.wizard.service.file;

public interface FileServiceImplementor {
}
