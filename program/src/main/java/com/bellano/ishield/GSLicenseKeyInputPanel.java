/*
 * An InstallShield wizard panel bean that holds its settings as plain bean properties: license
 * type, language code, add-on and country flags, label texts and a compact-layout flag, plus the
 * entered user name and license key. When the installer is built, build registers the service
 * manager classes and the license service, then stores two icon images as named resources. When
 * the panel is left, exited asks the license service whether the current key permits a recorded
 * installation and caches the answer in a flag. getIconURL reads a stored resource back by name.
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
    public static final int EDUCATIONAL = 1;
    public static final int TRIAL = 2;
    public static final int EVALUATION = 3;

    private boolean m_acceptAnySerialCountry;
    private boolean m_AddOn;
    private int m_licenseType;
    private int m_languageCode;

    private String m_userName;
    private String m_licenseKey;
    /**
     * Starts false and is only recomputed in exited, so it holds a meaningful answer only after
     * the panel has been left at least once.
     */
    private boolean m_licenseKeyAllowsRecordedInstallation;
    
    /**
     * Text for the panel's labels and info messages, each exposed through a plain getter and
     * setter pair.
     */
    private String m_nameLabel;
    private String m_nameNoteLabel;
    private String m_licenseKeyLabel;
    private String m_licenseKeyNoteLabel;
    private String m_selectedEducationalInfoLabel;
    private String m_selectedTrialInfoLabel;
    private String m_invalidValuesInfoLabel;
    private String m_expiredSerialInfoLabel;
    private String m_licenseKeyRenewLabel;

    private boolean m_compactPanel;

    //-------------------------------------------------------------------------
    public GSLicenseKeyInputPanel()
    {
    }

    //-------------------------------------------------------------------------
    // Ability to accept serial numbers from any country
    public boolean isAcceptAnySerialCountry()
    {
        return m_acceptAnySerialCountry;
    }

    public void setAcceptAnySerialCountry( boolean value )
    {
        this.m_acceptAnySerialCountry = value;
    }

    public boolean isAddOn()
    {
        return m_AddOn;
    }

    public void setAddOn( boolean value )
    {
        this.m_AddOn = value;
    }

    public int getLicenseType()
    {
        return m_licenseType;
    }

    public void setLicenseType( int licenseType )
    {
        this.m_licenseType = licenseType;
    }

    public int getLanguageCode()
    {
        return m_languageCode;
    }

    public void setLanguageCode( int languageCode )
    {
        this.m_languageCode = languageCode;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public void setUserName( String userName )
    {
        this.m_userName = userName;
    }

    //-------------------------------------------------------------------------
    public String getLicenseKey()
    {
        return m_licenseKey;
    }

    public void setLicenseKey( String licenseKey )
    {
        this.m_licenseKey = licenseKey;
    }

    //-------------------------------------------------------------------------
    public boolean getLicenseKeyAllowsRecordedInstallation()
    {
        return m_licenseKeyAllowsRecordedInstallation;
    }

    public void setLicenseKeyAllowsRecordedInstallation( boolean licenseKeyAllowsRecordedInstallation )
    {
        this.m_licenseKeyAllowsRecordedInstallation = licenseKeyAllowsRecordedInstallation;
    }

    //-------------------------------------------------------------------------
    public String getNameLabel()
    {
        return m_nameLabel;
    }

    public void setNameLabel( String nameLabel )
    {
        this.m_nameLabel = nameLabel;
    }

    //-------------------------------------------------------------------------
    public String getNameNoteLabel()
    {
        return m_nameNoteLabel;
    }

    public void setNameNoteLabel( String nameNoteLabel )
    {
        this.m_nameNoteLabel = nameNoteLabel;
    }

    //-------------------------------------------------------------------------
    public String getLicenseKeyLabel()
    {
        return m_licenseKeyLabel;
    }

    public void setLicenseKeyLabel( String licenseKeyLabel )
    {
        this.m_licenseKeyLabel = licenseKeyLabel;
    }

    //-------------------------------------------------------------------------
    public String getLicenseKeyNoteLabel()
    {
        return m_licenseKeyNoteLabel;
    }

    public void setLicenseKeyNoteLabel( String licenseKeyNoteLabel )
    {
        this.m_licenseKeyNoteLabel = licenseKeyNoteLabel;
    }

    //-------------------------------------------------------------------------
    public String getSelectedEducationalInfoLabel()
    {
        return m_selectedEducationalInfoLabel;
    }

    public void setSelectedEducationalInfoLabel( String infoLabel )
    {
        this.m_selectedEducationalInfoLabel = infoLabel;
    }

    //-------------------------------------------------------------------------
    public String getSelectedTrialInfoLabel()
    {
        return m_selectedTrialInfoLabel;
    }

    public void setSelectedTrialInfoLabel( String infoLabel )
    {
        this.m_selectedTrialInfoLabel = infoLabel;
    }

    //-------------------------------------------------------------------------
    public String getInvalidValuesInfoLabel()
    {
        return m_invalidValuesInfoLabel;
    }

    public void setInvalidValuesInfoLabel( String invalidValuesInfoLabel )
    {
        this.m_invalidValuesInfoLabel = invalidValuesInfoLabel;
    }

    //-------------------------------------------------------------------------
    public String getExpiredSerialInfoLabel()
    {
        return m_expiredSerialInfoLabel;
    }

    public void setExpiredSerialInfoLabel( String expiredSerialInfoLabel )
    {
        this.m_expiredSerialInfoLabel = expiredSerialInfoLabel;
    }

    //-------------------------------------------------------------------------
    public String getLicenseKeyRenewLabel()
    {
        return m_licenseKeyRenewLabel;
    }

    public void setLicenseKeyRenewLabel( String licenseKeyRenewLabel )
    {
        this.m_licenseKeyRenewLabel = licenseKeyRenewLabel;
    }
    
    //-------------------------------------------------------------------------
    public boolean getCompactPanel()
    {
        return m_compactPanel;
    }

    public void setCompactPanel( boolean compactPanel )
    {
        this.m_compactPanel = compactPanel;
    }

    //-------------------------------------------------------------------------
    @Override
    public void build( WizardBuilderSupport support )
    {
        // The base panel builds first, then this panel adds its own classes, service and images to
        // the same support object.
        super.build( support );

        try
        {
            // An IOException from putClasses jumps to the outer catch, so the license service
            // registration nested below is skipped as well; the image steps still run.
            GSServiceManager.putClasses( support );

            try
            {
                // A GSServiceException here is logged through support and does not stop the build.
                GSServiceManager.getServiceManager().putService(GSLicenseService.NAME, support);
            }
            catch (GSServiceException gssex)
            {
                support.logEvent(this, "err", gssex);
            }
        }
        catch ( IOException ioex )
        {
            logEvent( this, "err", ioex );
        }

        // resolveString expands the $A(IS_HOME) placeholder into a real path, so the icon is read
        // from the installer home's images folder.
        String imagePath = resolveString( "$A(IS_HOME)/images/Bellano/icons/validlicensekey.gif" );
        String imageName = (new File( imagePath )).getName( );
        // The resource name is the file name without its extension, so validlicensekey.gif is
        // stored as validlicensekey, the name getIconURL would be given to fetch it.
        imageName = imageName.replace( ".gif", "" );

        File f = new File( imagePath );

        // A missing file is only logged; the stream constructor below then throws, the empty catch
        // swallows it, and the build goes on without that image.
        if ( !f.exists( ) )
          support.logEvent( this, "err", "Image file '" + imagePath + "' does not exist" );
        try
        {
          FileInputStream image = new FileInputStream( imagePath );
          // putResource receives the open stream and the derived name; any failure while storing
          // is swallowed by the same catch.
          support.putResource( image, imageName );
        }
        catch ( Exception ex )
        {
        }

        // Same steps for the second icon, reusing the imagePath, imageName and f variables, so it
        // is stored as notvalidlicensekey.
        imagePath = resolveString( "$A(IS_HOME)/images/Bellano/icons/notvalidlicensekey.gif" );
        imageName = (new File( imagePath )).getName( );
        imageName = imageName.replace( ".gif", "" );

        f = new File( imagePath );

        if ( !f.exists( ) )
          support.logEvent( this, "err", "Image file '" + imagePath + "' does not exist" );
        try
        {
          FileInputStream image = new FileInputStream( imagePath );
          support.putResource( image, imageName );
        }
        catch ( Exception ex )
        {
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean queryExit( WizardBeanEvent event )
    {
        // Both paths return true, so whatever the flag says, this panel does not hold the wizard
        // back when the user moves on.
        if ( m_licenseKeyAllowsRecordedInstallation == true )
            return true;

        // Query is valid
        return true;
    }

    //-------------------------------------------------------------------------
    @Override
    public void exited( WizardBeanEvent event )
    {
        // Stays null if the service lookup throws, and the flag below then keeps whatever value it
        // had before.
        GSLicenseService licService = null;
        try
        {
        	// The service is looked up by the same GSLicenseService.NAME that build registered,
        	// with this panel passed as the requester.
        	licService = (GSLicenseService)GSServiceManager.getServiceManager().getService(GSLicenseService.NAME, this);
        }
        catch (GSServiceException gssex)
        {
            logEvent(this, "err", gssex);
        }
        if (licService != null)
        {
        	// The key checked is m_licenseKey as it stands at exit, so it must have been set
        	// through setLicenseKey beforehand; the result is what
        	// getLicenseKeyAllowsRecordedInstallation reports afterwards.
        	m_licenseKeyAllowsRecordedInstallation = licService.isLicenseKeyAllowsRecordedInstallation(m_licenseKey);
        }
    }
    
    //-------------------------------------------------------------------------
    protected URL getIconURL(String storedName)
    {
        URL u;
        try
        {
            // getResource reads back a resource stored during build, for example validlicensekey;
            // an IOException is turned into a null URL, so callers must expect null when the image
            // was never stored.
            u = getResource( storedName );
        }
        catch ( IOException ex )
        {
            u = null;
        }

        return u;
    }
}
