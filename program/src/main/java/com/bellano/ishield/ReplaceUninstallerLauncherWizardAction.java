/*
 * Overwrites the uninstaller's launcher and splash image with files packed into the installer. At
 * build time a launcher executable from $A(IS_HOME)/reslib/gswinppk/ and a splash image are stored
 * as resources keyed by the bean id, and service classes are registered. At run time execute
 * copies those resources to uninstaller.exe and archive.gif in the uninstaller folder, whose name
 * comes from the product tree.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ReplaceUninstallerLauncherWizardAction extends WizardAction 
{
	
	private String launcherName;
	private String splashName;
	
	public void execute( WizardBeanEvent ev )
	{
		GSLogAll gsLogAll = null;

		WizardBean wizardBean = this.getWizardTree().findWizardBean( "gslogall" );
		if ( wizardBean != null )
		{
			gsLogAll = (GSLogAll)wizardBean;
		}
					
		if ( gsLogAll != null )
		{
			gsLogAll.log( "ReplaceUninstallerLauncherWizardAction (" + this.getBeanId() + ")");
		}
		
		String path = resolveString( "$P(absoluteInstallLocation)/" );
			
		String uninstallerFolderName = this.getUninstallerFolderName();
		path += uninstallerFolderName;
		path += "/uninstaller.exe";
		
		try {
			// The key must match the one used in build: <bean id>/windowslauncher.exe.
			URL source = getResource( this.getBeanId() + "/windowslauncher.exe" );
			File dest = new File( path );
			// Any existing file is deleted first, then written again from the resource.
			if( dest.exists() )
			{
				dest.delete();
			}
			InputStream in = source.openStream();
			try
			{
			FileOutputStream out = new FileOutputStream( dest );
			try
			{
	 
			byte[] buffer = new byte[ 1024 ];
			int read;
			// Stops on a read of 0 or -1; the nested finally blocks close the output first, then
			// the input.
			while( (read = in.read( buffer )) > 0 )
			{
				out.write(buffer, 0, read);
			}
 
			}
			finally
			{
				out.close();
			}
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException ex )
		{//Let the installation continue.
			// Returning here also skips the splash copy, while a failure in the splash copy below
			// is ignored.
			return;
		}
		
		path = resolveString( "$P(absoluteInstallLocation)/" );
			
		uninstallerFolderName = this.getUninstallerFolderName();
		path += uninstallerFolderName;
		path += "/archive.gif";
        
		try {
			URL source = getResource( this.getBeanId() + "/archive.gif" );
			File dest = new File( path );
			if( dest.exists() )
			{
				dest.delete();
			}
			InputStream in = source.openStream();
			try
			{
			FileOutputStream out = new FileOutputStream( dest );
			try
			{
	 
			byte[] buffer = new byte[ 1024 ];
			int read;
			while( (read = in.read( buffer )) > 0 )
			{
				out.write(buffer, 0, read);
			}
 
			}
			finally
			{
				out.close();
			}
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException ex )
		{//Let the installation continue.
		}
	}
	
	public void build( WizardBuilderSupport support ) 
	{
		support.putRequiredService( "productService" );
		
		// Falls back to WindowsLauncher.exe when launcherName was never set; splashName has no
		// default and is appended as it is.
		String launcherPath = resolveString( "$A(IS_HOME)/reslib/gswinppk/" + ( launcherName != null ? launcherName : "WindowsLauncher.exe" ) );
		String splashPath = resolveString( "$A(IS_HOME)/images/Bellano/Splash/" + splashName );
		try
		{
			support.putResource( launcherPath, this.getBeanId() + "/windowslauncher.exe" );
			support.putResource( splashPath, this.getBeanId() + "/archive.gif" );
		}
		catch( IOException ex )
		{
			// A resource file that cannot be read is logged, and the build goes on.
			this.logEvent( this, "err", ex );
		}
		
		try
		{
			GSServiceManager.putClasses( support );
			try
			{
				// Registers the service under GSWinRegistryUtilsService.NAME; a GSServiceException
				// is logged and does not stop the build.
				GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
			}
			catch ( GSServiceException gssex )
			{
				this.logEvent( this, "err", gssex );
			}
		}
		catch( IOException ex )
		{//Let the installation continue.
		}
	}
	
	/**
	 * Uses the same lookup as RepairOtherUninstallers: the uninstallerArchive property of
	 * /product.xml. On ServiceException it returns an empty string, so both files are written
	 * directly under the install location.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
		ProductService service = (ProductService)getService( "productService" );
		UninstallerArchive ua =
		(UninstallerArchive) service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
		
		return ua.getInstallLocation();
		
		} catch (ServiceException e) 
		{
			return "";
		}
	}//end getUninstallerFolderName
	
	public void setLauncherName( String launcherName )
	{
		this.launcherName = launcherName;
	}
	
	public String getLauncherName()
	{
		return launcherName;
	}
	
	public void setSplashName( String splashName )
	{
		this.splashName = splashName;
	}
	
	public String getSplashName()
	{
		return splashName;
	}

}
