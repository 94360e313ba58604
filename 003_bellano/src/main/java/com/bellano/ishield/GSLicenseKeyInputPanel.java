/*
 * Wizard panel that holds the user's license input (type, language, user name and key) and several
 * display label strings as bean properties. At build time it registers the license service and two
 * license key status icons as build resources, and getIconURL later fetches such a resource by its
 * stored name. When the panel is left, exited asks the license service whether the entered key
 * allows a recorded installation and stores the answer for later wizard steps.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSLicenseService;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

public class GSLicenseKeyInputPanel extends WizardPanel
{
	/**
	 * Values for m_licenseType; the field starts at 0, which matches none of them.
	 */
	public final static int EDUCATIONAL = 1;
	public final static int TRIAL = 2;
	public final static int EVALUATION = 3;

	private int m_licenseType;
	private int m_languageCode;
	private String m_userName;
	private String m_licenseKey;
	private boolean m_licenseKeyAllowsRecordedInstallation; // set in exited
	private String m_nameLabel;
	private String m_licenseKeyLabel;
	private String m_infoLabel;
	private String m_selectedEducationalInfoLabel;
	private String m_selectedTrialInfoLabel;

	public int getLicenseType()
	{
		return m_licenseType;
	}
	
	public void setLicenseType( int licenseType )
	{
		m_licenseType = licenseType;
	}

	public int getLanguageCode()
	{
		return m_languageCode;
	}
	
	public void setLanguageCode( int languageCode )
	{
		m_languageCode = languageCode;
	}

	public String getUserName()
	{
		return m_userName;
	}
	
	public void setUserName( String userName )
	{
		m_userName = userName;
	}

	public String getLicenseKey()
	{
		return m_licenseKey;
	}
	
	public void setLicenseKey( String licenseKey )
	{
		m_licenseKey = licenseKey;
	}

	public boolean getLicenseKeyAllowsRecordedInstallation()
	{
		return m_licenseKeyAllowsRecordedInstallation;
	}
	
	public void setLicenseKeyAllowsRecordedInstallation( boolean licenseKeyAllowsRecordedInstallation )
	{
		m_licenseKeyAllowsRecordedInstallation = licenseKeyAllowsRecordedInstallation;
	}

	public String getNameLabel()
	{
		return m_nameLabel;
	}
	
	public void setNameLabel( String nameLabel )
	{
		m_nameLabel = nameLabel;
	}

	public String getLicenseKeyLabel()
	{
		return m_licenseKeyLabel;
	}
	
	public void setLicenseKeyLabel( String licenseKeyLabel )
	{
		m_licenseKeyLabel = licenseKeyLabel;
	}

	public String getInfoLabel()
	{
		return m_infoLabel;
	}
	
	public void setInfoLabel( String infoLabel )
	{
		m_infoLabel = infoLabel;
	}

	public String getSelectedEducationalInfoLabel()
	{
		return m_selectedEducationalInfoLabel;
	}
	
	public void setSelectedEducationalInfoLabel( String infoLabel )
	{
		m_selectedEducationalInfoLabel = infoLabel;
	}

	public String getSelectedTrialInfoLabel()
	{
		return m_selectedTrialInfoLabel;
	}
	
	public void setSelectedTrialInfoLabel( String infoLabel )
	{
		m_selectedTrialInfoLabel = infoLabel;
	}

    public void build (WizardBuilderSupport support)
    {
         super.build( support );
		 try
		 {
			 // putService is nested so it runs only when putClasses finished without an
			 // IOException. A service error is logged through the build support, while the
			 // IOException is logged through the panel.
			 GSServiceManager.putClasses( support );
			 try
			 {
				GSServiceManager.getServiceManager().putService( GSLicenseService.NAME, support );
			 }
			 catch ( GSServiceException gssex )
			 {
				 support.logEvent( this, "err", gssex );
			 }
		 }
		 catch ( IOException ioex )
		 {
			 logEvent( this, "err", ioex );
		 }
		 
		 // Each icon is stored under its file name with ".gif" removed; for example,
		 // validlicensekey.gif is stored as validlicensekey, the name to pass to getIconURL.
		 String imagePath = resolveString( "$A(IS_HOME)/images/Bellano/icons/validlicensekey.gif" );
		 String imageName = new File( imagePath ).getName();
		 imageName = imageName.replace( ".gif", "" );
		 // A missing file is only logged. The FileInputStream below then throws, and the empty
		 // catch skips that resource so the build goes on.
		 if ( !new File( imagePath ).exists() )
		 {
			 support.logEvent( this, "err", "Image file '" + imagePath + "' does not exist" );
		 }
		 try
		 {
			FileInputStream image = new FileInputStream( imagePath );
			support.putResource( image, imageName );
		 }
		 catch ( Exception ex )
		 {
		 }
		 // Same steps for the icon of a key that is not valid.
		 imagePath = resolveString( "$A(IS_HOME)/images/Bellano/icons/notvalidlicensekey.gif" );
		 imageName = new File( imagePath ).getName();
		 imageName = imageName.replace( ".gif", "" );
		 if ( !new File( imagePath ).exists() )
		 {
			 support.logEvent( this, "err", "Image file '" + imagePath + "' does not exist" );
		 }
		 try
		 {
			FileInputStream image = new FileInputStream( imagePath );
			support.putResource( image, imageName );
		 }
		 catch ( Exception ex )
		 {
		 }
		 
    }

	/**
	 * Returns null instead of throwing when the resource cannot be read.
	 */
	protected URL getIconURL( String storedName )
	{
		URL u;

		try
		{
			u = getResource( storedName );
		}
		catch ( IOException ex )
		{
			u = null;
		}

		return u;
	}

	/**
	 * Both branches return true, so leaving the panel does not depend on the flag.
	 */
	public boolean queryExit( WizardBeanEvent event ) 
	{
		if ( m_licenseKeyAllowsRecordedInstallation )
			return true;	// go on dialog
		else
			return true;
	}

	public void exited( WizardBeanEvent event )
	{
		// set m_licenseKeyAllowsRecordedInstallation for later use by wizard action to make visible/invisible the silent installation creation options
		GSLicenseService licService = null;
		try
		{
			licService = (GSLicenseService)GSServiceManager.getServiceManager().getService( GSLicenseService.NAME, this );
		}
		catch ( GSServiceException gssex )
		{
			logEvent( this, "err", gssex );
		}
		// When the service lookup failed, the flag keeps the value it had before.
		if ( licService != null )
			m_licenseKeyAllowsRecordedInstallation = licService.isLicenseKeyAllowsRecordedInstallation( m_licenseKey );
	}
}
