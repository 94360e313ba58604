/*
 * Exposes the native Windows file operations of WinFileUtils as a GSService. init stores the home
 * directory in a system property, and the two methods then forward their arguments to
 * WinFileUtils. init must run before WinFileUtils is first used, because its static initializer
 * reads that property only once, when it loads the FileUtils library.
 */
package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.File;
import java.io.IOException;

public class GSWinFileUtilsService extends GSService {
    /**
     * Lazily caches the Class object in gsWinFileUtilsServiceClass and resolves it by name.
     */
    public static final String NAME = (GSWinFileUtilsService.gsWinFileUtilsServiceClass == null ? (GSWinFileUtilsService.gsWinFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSWinFileUtilsService")) : GSWinFileUtilsService.gsWinFileUtilsServiceClass).getName();

    /*
     * (non-Javadoc)
     * 
     * @see com.bellano.ishield.GSService#init(java.io.File)
     */
    public void init(File homeDirectory) {
        System.setProperty("com.bellano.ishield.services.WinFileUtils.library.path", homeDirectory.getAbsolutePath());
    }

    public void addAllAccess(File file) throws IOException {
        WinFileUtils.addAllAccess(file);
    }

    public void updateDLL(File oldDLL, File newDLL) throws IOException {
        WinFileUtils.updateDLL(oldDLL, newDLL);
    }
    
    static Class gsWinFileUtilsServiceClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turning the checked exception into an Error lets classForName run inside a static
            // field initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
