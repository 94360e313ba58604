/*
 * The build step packs the service manager classes and, unless the build runs on macOS, the
 * registry service. Execute fetches that service from GSServiceManager, creates the key and then
 * writes the value in the chosen view. A successful write is logged through the optional gslogall
 * bean, and a service failure only through logEvent.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * Writes one string value into HKEY_LOCAL_MACHINE under the key of a program version folder:
 * SOFTWARE\Bellano\ArchiCAD\<programVersionFolder>\<registryKey>, for example the VbePath value
 * of the Vbe key of "ArchiCAD 21.0.0 INT R1". The value is resolved at execute time. The 64-bit
 * view is written when write64KeyFor3264Installers is set or the wow64mode64keywizardaction bean
 * is present.
 */
public class WriteRegistryWizardAction extends WizardAction
{
	private String programVersionFolder = "";
	private String registryKey = "";
	private String registryValueName = "";
	private String registryValue = "";
	private boolean write64KeyFor3264Installers = false;

	public void execute( WizardBeanEvent event )
	{
		// The gslogall bean may be absent; then the write is not logged on success.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if (wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		// View 1 is the 32-bit registry view and view 2 the 64-bit one, so an installer without
		// either setting writes the 32-bit view.
		int wow64Mode = 1;
		if (write64KeyFor3264Installers || getWizardTree().findWizardBean( "wow64mode64keywizardaction" ) != null)
			wow64Mode = 2;

		String key = "SOFTWARE\\Bellano\\ArchiCAD\\" + programVersionFolder + "\\" + registryKey;
		try
		{
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, this );
			// Root 3 is HKEY_LOCAL_MACHINE, and the key is created in the same root and view that
			// the value is then written to.
			gswrs.createKey( 3, wow64Mode, key );
			gswrs.setRegistryValue( 3, wow64Mode, key, registryValueName, resolveString( registryValue ) );

			if (gsLogAll != null)
				gsLogAll.log( "WriteRegistryWizardAction (" + getBeanId() + "): " + key + "\\" + registryValueName + " = " + resolveString( registryValue ) );
		}
		catch (GSServiceException gssex)
		{
			logEvent( this, "err", gssex );
		}
	}

	public void build( WizardBuilderSupport support )
	{
		try
		{
			GSServiceManager.putClasses( support );
			// The registry service is put into the build only when the build itself does not run
			// on macOS.
			if (!OS.isMacOSX())
				GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
		}
		catch (GSServiceException gssex)
		{
			logEvent( this, "err", gssex );
		}
		catch (IOException ioex)
		{
			logEvent( this, "err", ioex );
		}
	}

	public String getProgramVersionFolder() { return programVersionFolder; }
	public void setProgramVersionFolder( String programVersionFolder ) { this.programVersionFolder = programVersionFolder; }

	public String getRegistryKey() { return registryKey; }
	public void setRegistryKey( String registryKey ) { this.registryKey = registryKey; }

	public String getRegistryValueName() { return registryValueName; }
	public void setRegistryValueName( String registryValueName ) { this.registryValueName = registryValueName; }

	public String getRegistryValue() { return registryValue; }
	public void setRegistryValue( String registryValue ) { this.registryValue = registryValue; }

	public boolean getWrite64KeyFor3264Installers() { return write64KeyFor3264Installers; }
	public void setWrite64KeyFor3264Installers( boolean write64KeyFor3264Installers ) { this.write64KeyFor3264Installers = write64KeyFor3264Installers; }
}
