/*
 * Declares what this service needs deployed: one archive and one native library. Each is returned
 * as a one-element array that is built on the first call, cached in its field and returned as the
 * same instance afterwards.
 */
package com.bellano.ishield.services;

import com.bellano.ishield.GSServiceDescriptor;

public class GSWinFileUtilsServiceDescriptor extends GSServiceDescriptor {
    private String[] m_requiredArchives;
    private String[] m_requiredLibraries;

    /* (non-Javadoc)
     * @see com.bellano.ishield.GSServiceDescriptor#getRequiredArchives()
     */
    public String[] getRequiredArchives() {
        if (m_requiredArchives == null) {
            m_requiredArchives = new String[1];
            m_requiredArchives[0] = "GSWinFileUtilsService.jar";
        }

        return m_requiredArchives;
    }

    /* (non-Javadoc)
     * @see com.bellano.ishield.GSServiceDescriptor#getRequiredLibraries()
     */
    public String[] getRequiredLibraries() {
        if (m_requiredLibraries == null) {
            m_requiredLibraries = new String[1];
            // On Windows, System.mapLibraryName("FileUtils") yields this file name, which is what
            // WinFileUtils loads.
            m_requiredLibraries[0] = "FileUtils.dll";
        }

        return m_requiredLibraries;
    }
}
