/*
 * Exposes the native Windows file operations of WinFileUtils as a service. init records where the
 * native library lives, and the three methods delegate to WinFileUtils unchanged.
 */
package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.File;
import java.io.IOException;

public class GSWinFileUtilsService extends GSService {
    
    public final static String NAME = GSWinFileUtilsService.class.getName();

    @Override
    public void init(File homeDirectory) {
        // Must run before WinFileUtils is first used, because its static initializer reads this
        // property once.
        System.setProperty("com.bellano.ishield.services.WinFileUtils.library.path", homeDirectory.getAbsolutePath());
    }
    
    public void addAllAccess(File file) throws IOException {
        WinFileUtils.addAllAccess(file);
    }
    
    public void updateDLL(File oldDLL, File newDLL) throws IOException {
        WinFileUtils.updateDLL(oldDLL, newDLL);        
    }
    
    public void deleteFileAfterRestart(File fileToDelete) throws IOException {
        WinFileUtils.deleteFileAfterRestart(fileToDelete);
    }
}
