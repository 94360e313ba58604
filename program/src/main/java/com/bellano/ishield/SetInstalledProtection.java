/*
 * Wizard action that restores an earlier protection choice. It reads the whole Protection.dat file
 * from the uninstaller folder under the install location as UTF-8 text. If the text is not empty,
 * it becomes the selected setup type id on the protection setup type panel bean. The product
 * service, declared as required in build, supplies the uninstaller folder.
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

public class SetInstalledProtection  extends WizardAction {
	private String installedProtection = "";
	private String installationLocation = "";

	public void execute(WizardBeanEvent event) {
		installedProtection = getInstalledProtection();
		
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		
		if (gsLogAll != null) {
			gsLogAll.log("SetInstalledProtection: installedProtection: " + installedProtection);
		}
		
		WizardBean mywizard = getWizardTree().findWizardBean("protectionsetuptypepanelgraphisoft");
		SetupTypePanelBellano protectionSetupTypePanelBellano = (SetupTypePanelBellano)mywizard;

		// An empty result, from a missing file or a read error, leaves the panel's current
		// selection unchanged.
		if (installedProtection.length() > 0) {
			protectionSetupTypePanelBellano.setSelectedSetupTypeId(installedProtection);
		}
	}
	
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
	}

	private String getUninstallerFolderName() {
		try
		{
			// The folder is the install location of the uninstallerArchive property in
			// /product.xml. A service failure yields "", which makes the path end in
			// "//Protection.dat".
			ProductService service = (ProductService)getService(  "productService" );
	
			UninstallerArchive ua = (UninstallerArchive)
				service.getProductTreeProperty( "/product.xml","uninstallerArchive");
	
			return ua.getInstallLocation();
		}
		catch (ServiceException e)
		{
			return "";
    }
	}

	private String getInstalledProtection() {
		try {
			StringBuffer buffer = new StringBuffer();

			String Path = resolveString("$P(absoluteInstallLocation)");
			Path += resolveString("/" + getUninstallerFolderName() + "/Protection.dat");

			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");

			Reader in = new BufferedReader(isr);

			int ch;
			// Reads char by char to the end with no trimming, so a trailing line break becomes
			// part of the setup type id.
			while ((ch = in.read())>-1) {
				buffer.append((char)ch);
			}

			in.close();
			return buffer.toString();  
		} catch (IOException ex) {
			return "";
		}
	}
}
