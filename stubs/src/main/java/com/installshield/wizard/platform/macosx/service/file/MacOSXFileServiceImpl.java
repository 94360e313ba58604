package com.installshield.wizard.platform.macosx.service.file;

import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.file.FileServiceImplementor;

/**
 * Stand-in for the installer framework's Mac OS X implementation of the file service, which the
 * project loads by class name: the stand-in file service's operations work on any Unix file
 * system, so it is that service.
 */
public class MacOSXFileServiceImpl extends FileService implements FileServiceImplementor {
}
