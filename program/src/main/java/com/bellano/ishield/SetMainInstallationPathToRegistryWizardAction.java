/*
 * Finds the folder of the product registered under secondaryTargetComponentID and walks up from it
 * until a folder holding ProductVersion.xml is found. GSInstalledProductFinder then reads that
 * product's version, whose prefs postfix names where to record the current absolute install
 * location. On Windows this sets up a WriteRegistryWizardAction bean; on Mac OS X it gives a
 * GSMacAuthenticatedExecWizardAction "write" arguments for a plist. If any step finds nothing (no
 * registered object, no ProductVersion.xml up to the root, no product, no target bean), the target
 * bean is left as it was.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class SetMainInstallationPathToRegistryWizardAction extends WizardAction
{
	/**
	 * Id passed to the registry service to find the already-installed product.
	 */
	private String secondaryTargetComponentID = "";

	public void execute( WizardBeanEvent event )
	{
		try
		{
			RegistryService regService = ( RegistryService ) getService( "registryService" );
			// Only the first returned software object's location is used.
			SoftwareObject[] softObj = regService.getSoftwareObjects( secondaryTargetComponentID );
			if ( softObj == null || softObj.length == 0 )
			{
				return;
			}

			File secondaryLocationFile = new File( softObj[0].getInstallLocation() );
			File productVersionXmlFile = new File( secondaryLocationFile.getAbsolutePath(), "ProductVersion.xml" );

			// Example: for /a/b/c with the file only in /a, the loop checks /a/b/c, then /a/b,
			// then /a, and stops there.
			while ( !productVersionXmlFile.exists() )
			{
				secondaryLocationFile = secondaryLocationFile.getParentFile();

				// getParentFile returns null above the filesystem root, which ends the search
				// without a match.
				if ( secondaryLocationFile == null )
				{
					break;
				}

				productVersionXmlFile = new File( secondaryLocationFile.getAbsolutePath(), "ProductVersion.xml" );
			}

			// Null only if the walk passed the root without finding ProductVersion.xml.
			if ( secondaryLocationFile == null	 )
			{
				return;
			}

			GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct( secondaryLocationFile.getAbsoluteFile() );
			if ( ip != null )
			{
				if ( !OS.isMacOSX() )
				{
					WizardBean wizardBean = getWizardTree().findWizardBean( "writemaininstallationpathtoregistrywizardaction" );
					if ( wizardBean != null )
					{
						WriteRegistryWizardAction writeRegistryWizardAction = (WriteRegistryWizardAction)wizardBean;
						// The folder name is fixed text followed by the found product's prefs
						// postfix.
						writeRegistryWizardAction.setProgramVersionFolder( "ArchiCAD " + ip.getProductVersion().getPrefsPostFix() );
						writeRegistryWizardAction.setRegistryKey( "Vbe" );
						writeRegistryWizardAction.setRegistryValueName( "VbePath" );
						// The value is the current install location with a trailing separator.
						writeRegistryWizardAction.setRegistryValue( resolveString( "$P(absoluteInstallLocation)" ) + File.separator );
					}
				}
				else // MacOS
				{
					WizardBean wizardBean = getWizardTree().findWizardBean( "writemaininstallationpathtoplistmacauthenticatedwizardaction" );
					if ( wizardBean != null )
					{
						GSMacAuthenticatedExecWizardAction writePlistWizardAction = (GSMacAuthenticatedExecWizardAction)wizardBean;
						// The path ends in a space so that the postfix follows it.
						String pListPath = "/Library/Preferences/com.bellano.AC ";
						pListPath += ip.getProductVersion().getPrefsPostFix();
						writePlistWizardAction.setArguments( new String[] { "write", pListPath, "Vbe", "-dict", "VbePath", resolveString( "$P(absoluteInstallLocation)" ) + File.separator } );
					}
				}
			}
		}
		catch ( ServiceException se )
		{
		}
	}


	/**
	 * On Windows, checks whether the product key for the given postfix exists, using the 64-bit
	 * view when a wow64mode64keywizardaction bean is present. Returns false only when the service
	 * answers that the key is absent; a service error, an existing key or Mac OS X all return
	 * true.
	 */
	private boolean productRegistered( String prefsPostFix )
	{
		if ( !OS.isMacOSX() )
		{
			// 1: registry view chosen by the OS, 2: 64-bit registry view
			int wow64Mode = 1;
			// The mere presence of this bean switches to the 64-bit view.
			if ( getWizardTree().findWizardBean( "wow64mode64keywizardaction" ) != null )
			{
				wow64Mode = 2;
			}

			String key = "SOFTWARE\\Bellano\\ArchiCAD\\ArchiCAD " + prefsPostFix;
			try
			{
				GSWinRegistryUtilsService gswrs  = ( GSWinRegistryUtilsService )GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, this );
				if ( gswrs.keyExists( 0, wow64Mode, key ) )
				{
					return true;
				}
			}
			catch( GSServiceException gssex )
			{
				// When the registry service cannot be obtained, the product counts as registered.
				return true;
			}

			return false;
		}

		return true;
	}


	/**
	 * Registers the service manager classes and, on Windows only, the registry utilities service
	 * used by productRegistered; errors are logged.
	 */
	public void build( WizardBuilderSupport support )
	{
		try
		{
			GSServiceManager.putClasses( support );

			if ( !OS.isMacOSX() )
			{
				try
				{
					GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
				}
				catch( GSServiceException gssex )
				{
					logEvent( this, "err", gssex );
				}
			}
		}
		catch( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}


	public void setSecondaryTargetComponentID( String secondaryTargetComponentID )
	{
		this.secondaryTargetComponentID = secondaryTargetComponentID;
	}


	public String getSecondaryTargetComponentID()
	{
		return this.secondaryTargetComponentID;
	}
}
