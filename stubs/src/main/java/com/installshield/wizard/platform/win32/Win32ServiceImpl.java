package com.installshield.wizard.platform.win32;

import com.installshield.wizard.platform.win32.win32service.NTServiceStatus;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in implementation of the Windows service. The file version is read from the program file
 * itself: the fixed version information block of a Windows executable starts with the signature
 * 0xFEEF04BD, followed by the structure version and then the file version (most, then least
 * significant 32 bits), little-endian. There is no Windows service manager on this machine, so
 * asking for a service's state fails.
 */
public class Win32ServiceImpl implements Win32Service {

    public Win32ServiceImpl(WizardServices services) {
    }

    public FixedFileInfo getFixedFileInfo(String fileName) throws ServiceException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(fileName));
        } catch (IOException e) {
            throw new ServiceException("cannot read " + fileName + ": " + e);
        }
        for (int i = 0; i + 16 <= bytes.length; i++) {
            if (int32(bytes, i) == 0xFEEF04BD) {
                return new FixedFileInfo(int32(bytes, i + 8), int32(bytes, i + 12));
            }
        }
        throw new ServiceException("no version information in " + fileName);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    public NTServiceStatus queryNTServiceStatus(String serviceName) throws ServiceException {
        throw new ServiceException("no Windows service manager on this machine: " + serviceName);
    }
}
