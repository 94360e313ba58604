package com.installshield.wizard.service.file;

public class FileService {
}
