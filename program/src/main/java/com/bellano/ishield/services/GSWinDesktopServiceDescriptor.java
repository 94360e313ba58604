/*
 * Names the one archive and the one native library the desktop service requires; each array is
 * built on its first request, and later calls return that same instance.
 */
package com.bellano.ishield.services;

import com.bellano.ishield.GSServiceDescriptor;

public class GSWinDesktopServiceDescriptor extends GSServiceDescriptor
{
    private String[]    m_requiredArchives;
    private String[]    m_requiredLibraries;

    /* (non-Javadoc)
     * @see com.bellano.ishield.GSServiceDescriptor#getRequiredArchives()
     */
    public String[] getRequiredArchives()
    {
        // A null field means the array has not been built yet.
        if (m_requiredArchives == null)
        {
            m_requiredArchives = new String[1];
            m_requiredArchives[0] = "GSWinDesktopService.jar";
        }
        return m_requiredArchives;
    }

    public String[] getRequiredLibraries()
    {
        if (m_requiredLibraries == null)
        {
            m_requiredLibraries = new String[1];
            m_requiredLibraries[0] = "ShellLink.dll";
        }
        return m_requiredLibraries;
    }

}
