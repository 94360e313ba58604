package com.bellano.ishield.services;

import com.bellano.ishield.GSServiceDescriptor;

/**
 * Lists the native library the service needs from its home directory.
 */
public class GSMacFileUtilsServiceDescriptor extends GSServiceDescriptor
{
	private String[]	m_requiredLibraries;

	/* (non-Javadoc)
	 * @see com.bellano.ishield.GSServiceDescriptor#getRequiredLibraries()
	 */
	public String[] getRequiredLibraries()
	{
		if (m_requiredLibraries == null)
		{
			m_requiredLibraries = new String[1];
			// MacUtils loads this library from the directory set by the service's init.
			m_requiredLibraries[0] = "libGSMacUtils.jnilib";
		}
		return m_requiredLibraries;
	}
}
