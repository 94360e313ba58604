/*
 * Writes the setup type id chosen on the protection setup panel into Protection.dat in the
 * uninstaller folder. execute reads the choice from the panel bean and builds the path from the
 * install location and the folder that getUninstallerFolderName obtains through the productService
 * declared in build. It then writes the id into the file.
 */
package com.bellano.ishield;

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

/** Creates Protection.dat file in the Uninstaller folder. Will contain the type of protection for the installation.
 */
public class CreateSelectedProtectionFile extends WizardAction {

	/** Writes the selected protection setup type id into Protection.dat.
	 */
	public void execute(WizardBeanEvent event) {
		GSLogAll gsLogAll = null;
		WizardBean gsLogAllBean = getWizardTree().findWizardBean("gslogall");
		if (gsLogAllBean != null)
			gsLogAll = (GSLogAll) gsLogAllBean;
		if (gsLogAll != null)
			gsLogAll.log("CreateSelectedProtectionFile (" + getBeanId() + ")");

		WizardBean						mywizard;
		// The panel bean must exist and be a SetupTypePanelBellano, otherwise the cast or the
		// next call throws.
		mywizard = getWizardTree().findWizardBean("protectionsetuptypepanelgraphisoft");
		SetupTypePanelBellano		protectionSetupTypePanelBellano = (SetupTypePanelBellano) mywizard;

		String selectedProtection = protectionSetupTypePanelBellano.getSelectedSetupTypeId();

		try {
			String Path = resolveString("$P(absoluteInstallLocation)");

			Path += resolveString("/" + getUninstallerFolderName() + "/Protection.dat");

			File dest = new File(Path);
			// FileOutputStream replaces any earlier Protection.dat, so the file holds only the
			// latest choice, with no separator or line end.
			FileOutputStream out = new FileOutputStream(dest);

			int length = selectedProtection.length();
			out.write(selectedProtection.getBytes(), 0, length);
			out.close();

		} catch (IOException ex) {
			// Write failures end the action silently, with no log entry.
			return;
		}

		return;
	}

	private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService) getService("productService");
			UninstallerArchive	ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");

			return ua.getInstallLocation();
		}catch (ServiceException serex) {
			return "";
		}
	}

	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		return;
	}
}
