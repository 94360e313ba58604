package com.installshield.wizard.service.system;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the installer framework's system utility service: files and folders deleted when
 * the wizard's program ends, and the reboot flags (kept, and printed at the end; nothing reboots).
 */
public class SystemUtilService {

    public static final String NAME = "systemUtilService";

    private final List<File> deleteOnExit = new ArrayList<File>();
    private boolean rebootRequired;
    private boolean rebootOnExit;

    public SystemUtilService() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (File f : deleteOnExit) {
                    delete(f);
                }
                if (rebootRequired || rebootOnExit) {
                    WizardServices.log(SystemUtilService.this, "msg1", "a reboot is required");
                }
            }
        });
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    public synchronized void deleteFileOnExit(String path) throws ServiceException {
        deleteOnExit.add(new File(path));
    }

    /**
     * The folder goes when the program ends: with what it holds when recursive, else if empty.
     */
    public synchronized void deleteDirectoryOnExit(String path, boolean recursive) throws ServiceException {
        File dir = new File(path);
        if (recursive) {
            deleteOnExit.add(dir);
        } else {
            dir.deleteOnExit();
        }
    }

    public boolean isRebootRequired() throws ServiceException {
        return rebootRequired;
    }

    public void setRebootRequired(boolean rebootRequired) throws ServiceException {
        this.rebootRequired = rebootRequired;
    }

    public void setRebootOnExit(boolean rebootOnExit) throws ServiceException {
        this.rebootOnExit = rebootOnExit;
    }
}
