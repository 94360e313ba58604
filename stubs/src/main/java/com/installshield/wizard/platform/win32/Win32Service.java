package com.installshield.wizard.platform.win32;

import com.installshield.wizard.platform.win32.win32service.NTServiceStatus;
import com.installshield.wizard.service.ServiceException;

/**
 * Stand-in for the installer framework's Windows service ("win32Service"): version information of
 * program files and the state of Windows services.
 */
public interface Win32Service {

    FixedFileInfo getFixedFileInfo(String fileName) throws ServiceException;

    NTServiceStatus queryNTServiceStatus(String serviceName) throws ServiceException;
}
