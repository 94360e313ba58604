/*
 * Preselects shortcuts on the shortcutpanelgraphisoft panel to match those recorded in another
 * module's Shortcut.dat. execute takes that module's uninstall folder from the
 * getmodulebimserverinformationwizardaction bean and reads the file under the install location.
 * Each panel shortcut is then marked selected exactly when its ID appears in the file wrapped in
 * angle brackets. build declares the product service that execute fetches before the loop.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetShortcutPanelBellanoByShortcutDatWizardAction extends WizardAction
{

	public void execute(WizardBeanEvent event)
	{

		WizardBean mywizard = getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
		final GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction) mywizard;

		// An empty folder name, or a missing Shortcut.dat, leaves every shortcut as it was.
		if (getModuleBIMServerInformationWizardAction.getOtherModuleUninstallFolder().equals("")) {
			return;
		}

		String path = resolveString("$P(absoluteInstallLocation)");
		path = path + "/" + getModuleBIMServerInformationWizardAction.getOtherModuleUninstallFolder() + "/Shortcut.dat";

		final File file = new File(path);
		if (file.exists() == false) {
			return;
		}

		String createdShortcuts = "";
		try {
			final StringBuffer buffer = new StringBuffer();
			final FileInputStream fis = new FileInputStream(path);
			final InputStreamReader isr = new InputStreamReader(fis);
			final Reader in = new BufferedReader(isr);
			int ch;
			// Reads with the platform default charset. An IOException leaves the text empty, which
			// then deselects every shortcut.
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			createdShortcuts = buffer.toString();
		} catch (final IOException ex) {
			createdShortcuts = "";
		}

		mywizard = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
		final ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) mywizard;

		
		int i = 0, length = 0;
		ShortcutBellano[] shortcuts;
		shortcuts = shortcutPanelBellano.getShortcuts();
		try {
			// The service is fetched before the loop, so a ServiceException skips every selection
			// change.
			final ProductService ps = (ProductService) getService("productService");
			length = shortcuts.length;
			for (i = 0; i < length; i++) {

				final String ID = shortcuts[i].getId();
				// Matching is by substring: a file containing "<desktop><menu>" selects IDs
				// desktop and menu and deselects all others.
				if (createdShortcuts.indexOf("<" + ID + ">") != -1) {
					shortcuts[i].setSelected(true);
				} else {
					shortcuts[i].setSelected(false);
				}
			}

		} catch (final ServiceException serviceexception) {

		}
	}

	public void build(WizardBuilderSupport support)
	{

		support.putRequiredService("productService");
	}
}
