/*
 * Sets the text of the checkrunningbimservermanagerpanel panel to a localized message about a
 * running BIM Server Manager. The message's arguments are the product name twice, then the install
 * location. On macOS the location is first converted to HFS style through GSMacFileUtilsService.
 * build registers the panel implementation class and, when building on macOS, that service.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class SetCheckRunningBIMServerManagerPanelTextWizardAction extends WizardAction {

	public void execute(WizardBeanEvent event) {
		WizardBean mywizard = getWizardTree().findWizardBean("checkrunningbimservermanagerpanel");
		TextDisplayPanelBellano panel = (TextDisplayPanelBellano)mywizard;

		String product = resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)");
		
		String message = "";

		if ( OS.isMacOSX() ) {
			String pathHfs	= toHfsStylePath( resolveString("$P(absoluteInstallLocation)") );
			// The product name and converted path are spliced into the $L expression as literal
			// arguments before resolving.
			message = resolveString("$L(GR_Strings, HotfixInstaller.runningBIMServerManagerMessage, " + product + ", " + product + ", " + pathHfs + ")");
		} else {
			// Here the $P placeholder stays inside the $L arguments, and resolveString expands it
			// while formatting.
			message = resolveString("$L(GR_Strings, HotfixInstaller.runningBIMServerManagerMessage, " + product + ", " + product + ", $P(absoluteInstallLocation))");
		}

		panel.setText(message);
	}

	/**
	 * Returns the path unconverted when the file utilities service cannot be obtained.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		if (mfService != null) 
			return mfService.toHfsStylePath(path);

		return path;
	}

	public void build(WizardBuilderSupport support) {
		super.build(support);
		try {
			// Registers the panel implementation class so it is available at run time. The Class
			// object is cached after the first load.
			support.putClass( ((defaultSwingWizardPanelImplClass == null) ? (defaultSwingWizardPanelImplClass = loadClass("com.bellano.ishield.GSDefaultSwingWizardPanelImpl")) : defaultSwingWizardPanelImplClass).getName() );

			if ( OS.isMacOSX() ) {
				try {			
					// Registered only when the build runs on macOS, which matches the OS check in
					// execute.
					GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}

		} catch (IOException ioex) {
			support.logEvent(this, "err", ioex);
		}
	}
	private static Class defaultSwingWizardPanelImplClass;
	private static Class macFileUtilsServiceClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
