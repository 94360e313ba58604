package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Replaces UnRun.dat in the uninstaller folder with UnRunTemp.dat when the temp file exists.
 * Otherwise nothing changes.
 */
public class SaveUnrunDatFileWizardAction extends WizardAction
{
	public void execute( WizardBeanEvent evt )
	{
		String installLocation = resolveString( "$P(absoluteInstallLocation)" );
		String uninstallerFolderName = getUninstallerFolderName();
		if ( uninstallerFolderName == null )
		{
			return;
		}
		// Both paths are the install location plus the uninstaller folder from the product's
		// uninstallerArchive. Example: "/opt/App" and "Uninstall" give
		// "/opt/App/Uninstall/UnRun.dat".
		String unRunTempPathRelative = "/" + uninstallerFolderName + "/UnRunTemp.dat";
		String unRunPathRelative = "/" + uninstallerFolderName + "/UnRun.dat";
		String unRunTempPath = installLocation + resolveString( unRunTempPathRelative );
		String unRunPath = installLocation + resolveString( unRunPathRelative );

		File unrunTempFile = new File( unRunTempPath );
		File unrunFile = new File( unRunPath );

		if ( unrunTempFile.exists() )
		{
			File unrunBackupFile = new File( unRunPath + ".bak" );
			if ( unrunFile.exists() )
			{
				// The old file is moved aside first because File.renameTo can fail when the target
				// already exists; it is put back if the temp file cannot take its place.
				unrunBackupFile.delete();
				unrunFile.renameTo( unrunBackupFile );
			}

			if ( !unrunTempFile.renameTo( unrunFile ) )
			{
				unrunBackupFile.renameTo( unrunFile );
			}
			else
			{
				unrunBackupFile.delete();
			}
		}
	}

	private String getUninstallerFolderName()
	{
		try
		{
			ProductService ps = ( ProductService ) getService( "productService" );

			UninstallerArchive ua = ( UninstallerArchive ) ps.getProductTreeProperty( "/product.xml", "uninstallerArchive" );

			return ua.getInstallLocation();
		}
		catch ( ServiceException e )
		{
			// On service failure there is no folder name, so nothing is changed.
			return null;
		}
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
	}
}
