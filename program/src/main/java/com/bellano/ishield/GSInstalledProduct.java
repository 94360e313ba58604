package com.bellano.ishield;

import java.io.File;

/**
 * A product found installed on this machine: its version and the folder it is installed in.
 */
public class GSInstalledProduct
{
	private GSProductVersion m_productVersion;
	private File m_productInstallLocation;

	public GSInstalledProduct(GSProductVersion productVersion, File productInstallLocation)
	{
		m_productVersion = productVersion;
		m_productInstallLocation = productInstallLocation;
	}

	public GSProductVersion getProductVersion()
	{
		return m_productVersion;
	}

	public File getProductInstallLocation()
	{
		return m_productInstallLocation;
	}
}
