/*
 * Wraps Windows shell link support: init stores the home directory's absolute path in the
 * ShellLink library path system property, and the create and resolve methods delegate directly to
 * ShellLink, propagating its IOException.
 */
package com.bellano.ishield.services;

import com.bellano.io.win32.ShellLink;
import com.bellano.ishield.GSService;

import java.io.File;
import java.io.IOException;

public class GSWinDesktopService extends GSService
{
    static Class      gsWinDesktopServiceClass;
    /**
     * Resolves the class once, caching it in gsWinDesktopServiceClass; NAME is its fully qualified
     * class name.
     */
    public static final String NAME                 = (gsWinDesktopServiceClass == null ? (gsWinDesktopServiceClass = loadClass("com.bellano.ishield.services.GSWinDesktopService")) : gsWinDesktopServiceClass).getName();

    public void init(File homeDirectory)
    {
        System.setProperty("com.bellano.io.win32.ShellLink.library.path", homeDirectory.getAbsolutePath());
    }

    public ShellLink createShellLink(File shellLinkFile, File targetPath, String workingDir, String arguments, String description) throws IOException
    {
        return ShellLink.create(shellLinkFile, targetPath, workingDir, arguments, description);
    }

    public ShellLink resolveShellLink(File shellLinkFile) throws IOException
    {
        return ShellLink.resolve(shellLinkFile);
    }

    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrown as an unchecked error so the static NAME initializer can call this without
            // handling a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
