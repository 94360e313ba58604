package com.installshield.wizard.service.security;

import com.installshield.wizard.service.ServiceException;

/**
 * Stand-in for the installer framework's security service: whether the wizard runs as an
 * administrator (here: as root).
 */
public class SecurityService {

    public boolean isCurrentUserAdmin() throws ServiceException {
        return "root".equals(System.getProperty("user.name"));
    }
}
