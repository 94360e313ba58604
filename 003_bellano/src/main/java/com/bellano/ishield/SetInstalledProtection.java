/*
 * Wizard action that restores the setup type chosen by an earlier installation. It reads
 * StartMenu.dat from the uninstaller folder under the install location and, if the text is not
 * empty, selects that id on the protectionsetuptypepanelgraphisoft panel. The productService is
 * declared at build time because the uninstaller folder is looked up through it when the action
 * runs.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetInstalledProtection extends WizardAction
{
	private String installedProtection;
	private String installationLocation;

	public SetInstalledProtection()
	{
		installedProtection = "";
		installationLocation = "";
	}
	
	public void execute( WizardBeanEvent event )
	{
		installedProtection = getInstalledStartMenuFolder();
		WizardBean mywizard = getWizardTree().findWizardBean( "protectionsetuptypepanelgraphisoft" );
		// The cast expects the bean to exist and to be a SetupTypePanelBellano. The whole file
		// text, including any trailing line break, is used as the id.
		SetupTypePanelBellano protectionSetupTypePanelBellano = (SetupTypePanelBellano)mywizard;
		if ( installedProtection.length() > 0 )
			protectionSetupTypePanelBellano.setSelectedSetupTypeId( installedProtection );
	}

	public void build ( WizardBuilderSupport support )
	{
		support.putRequiredService("productService");
	}

	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = ( ProductService )getService( "productService" );
			UninstallerArchive ua = ( UninstallerArchive )service.getProductTreeProperty( "/product.xml","uninstallerArchive" );
			return ua.getInstallLocation();
		}
		catch( ServiceException e )
		{
			// When this is empty the path becomes the install location followed by
			// //StartMenu.dat.
			return "";
		}
	}

	private String getInstalledStartMenuFolder()
	{
		try
		{
			StringBuffer buffer = new StringBuffer();
			String Path = resolveString("$P(absoluteInstallLocation)");
			Path = Path +  resolveString("/" + getUninstallerFolderName() + "/StartMenu.dat");
			
			FileInputStream fis = new FileInputStream( Path );
			InputStreamReader isr = new InputStreamReader( fis );
			Reader in = new BufferedReader( isr );

			int ch;
			// Reads one char at a time using the platform default charset.
			while( ( ch = in.read() ) > -1 )
				buffer.append((char)ch);
				
			in.close();

			return ( buffer.toString() );
		}
		catch ( IOException ex )
		{
			// A missing or unreadable file gives an empty string, which execute treats as no
			// earlier choice.
			return "";
		}
	}
}
