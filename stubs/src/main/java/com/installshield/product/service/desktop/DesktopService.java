package com.installshield.product.service.desktop;

import com.installshield.wizard.service.ServiceException;

/**
 * Stand-in for the installer framework's desktop service ("desktopService"): shortcuts in the
 * desktop folders ("$AllUsersDesktop$", "$AllUsersPrograms$", ...) or in a folder given by path.
 */
public interface DesktopService {

    /**
     * Creates the shortcut name in subfolder of folder, starting command with arguments in
     * workingDirectory, showing icon; hotKey may be null.
     */
    void createDesktopItem(String folder, String subfolder, String name, String command, String arguments,
        String icon, String workingDirectory, String hotKey) throws ServiceException;

    void removeDesktopItem(String folder, String subfolder, String name) throws ServiceException;
}
