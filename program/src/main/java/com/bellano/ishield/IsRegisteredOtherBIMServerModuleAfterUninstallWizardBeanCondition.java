package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

/**
 * IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition Class provides a WizardBeanCondition which
 * determines if the registered BIM Server modules are anything other than the single module with the given
 * version thousand form.
 * This condition deos not have any properties.
 */
public class IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition extends WizardBeanCondition {

	/**
	 * Contructs the IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition
	 */
	public IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition() {
		super();
	}

	// ---------------------------------------------------------------------------
	// WizardBeanCondition imlementation
	// ---------------------------------------------------------------------------

	/**
	 * Returns a value indicating whether the condition is true. What it does
	 * depends on OS type: - On Windows: Reads the "Installed Modules" value of
	 * the BIM Server registry key and returns true if it differs from the
	 * version thousand form of the module in brackets. - On MacOS X: Opens the
	 * BIM Server preference list and returns true if its "Installed Modules"
	 * property differs from the version thousand form of the module in
	 * brackets.
	 * 
	 * @return a boolean value indicating whether the condition is true.
	 */
	@Override
	public boolean evaluateTrueCondition() {
		// Expects the tree to hold a bean with this ID of type
		// GetModuleBIMServerInformationUninstallWizardAction. It is looked up before the OS branch
		// because both branches compare against its version thousand form.
		final WizardBean mywizard = getWizardBean().getWizardTree()
		        .findWizardBean("getmodulebimserverinformationuninstallwizardaction");
		final GetModuleBIMServerInformationUninstallWizardAction getModuleBIMServerInformationUninstallWizardAction = (GetModuleBIMServerInformationUninstallWizardAction) mywizard;

		// On Windows
		if (!OS.isMacOSX()) {
			final String rootRegistryKeyPath = "SOFTWARE\\Bellano\\BIM Server";
			// One name serves the existence check and the read, so the two stay in step.
			final String keyname = "Installed Modules";
			// 1: 32-bit registry view, 2: 64-bit registry view
			int rootRegistryKeyWow64Mode = 1;
			// The presence of this bean selects the 64-bit registry view. Otherwise the 32-bit
			// view is read.
			if (getWizardBean().getWizardTree().findWizardBean("wow64mode64keywizardaction") != null) {
				rootRegistryKeyWow64Mode = 2;
			}

			GSWinRegistryUtilsService gswrs;
			try {
				// A GSServiceException here is logged, and the method returns false.
				gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(
				        GSWinRegistryUtilsService.NAME, getWizardBean());

				// 3: HKEY_LOCAL_MACHINE
				if (gswrs.keyExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath)
				        && gswrs.valueExists(3, rootRegistryKeyWow64Mode,
				                rootRegistryKeyPath, keyname)) {
					final String installedModules = gswrs.getRegistryValue(3,
					        rootRegistryKeyWow64Mode, rootRegistryKeyPath, keyname, true);

					// Exact equality, not a search. With a form of 19, "[19][20]" or an empty
					// value gives true, and "[19]" alone gives false. A missing key or value never
					// reaches this and gives false.
					if (!installedModules.equals("[" + getModuleBIMServerInformationUninstallWizardAction.getVersionThousandForm() + "]")) {
						return true;
					}
				}
			} catch (final GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		}
		// On MacOS X
		else {
			// Fixed system-wide path. Absent, or a directory, gives false.
			final File preferenceFile = new File("/Library/Preferences/com.bellano.BIMServer.plist");
			// If the preference file exists and it is a file, it is opened
			// using the PropertyListService
			if (preferenceFile.exists() && preferenceFile.isFile()) {
				String installedModules = null;
				GSMacPropertyListService mplService = null;
				try {
					// A failed lookup is logged and leaves mplService null, so the result is
					// false.
					mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(
					        GSMacPropertyListService.NAME, getWizardBean());
				} catch (final GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
				if (mplService != null) {
					GSMacPropertyList propertyList = null;
					try {
						// An IOException is logged and leaves propertyList null, so the result is
						// false.
						propertyList = mplService.openPropertyList(preferenceFile.getAbsolutePath());
					} catch (final IOException ioex) {
						logEvent(this, "err", ioex);
					}
					if (propertyList != null) {
						installedModules = propertyList.getProperty("/Installed Modules");
						// A null property gives false, while an empty string gives true because it
						// differs from the single bracketed entry.
						if (installedModules != null && !installedModules.equals("["
						        + getModuleBIMServerInformationUninstallWizardAction.getVersionThousandForm() + "]")) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * The implementation puts WizardService classes which contains a
	 * GSServiceMeta class field, in the <CODE>WizardBuilderSupport</CODE>. On
	 * Windows it also puts the GSWinRegistryUtilsService class, on MacOS X it
	 * also puts the GSMacPropertyListService class.
	 */
	@Override
	public void build(final WizardBuilderSupport support) {
		// Declared before putClasses so it is kept even if putClasses throws.
		support.putRequiredService("productService");

		// An IOException from putClasses skips the OS-specific puts. It is logged and build
		// returns normally.
		try {
			// it puts classes
			GSServiceManager.putClasses(support);

			if (!OS.isMacOSX()) {
				try {
					// Follows OS.isMacOSX() at build time, matching what evaluateTrueCondition
					// asks for on that OS.
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				} catch (final GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			} else {
				try {
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
				} catch (final GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (final IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Returns the name of this WizardBean.
	 * 
	 * @return the name of this WizardBean.
	 */
	@Override
	public String defaultName() {
		return "Is Registered Other BIM Server Module After Uninstall Condition";
	}

	/**
	 * Return the describe method
	 * 
	 * @return a string which describes Standard Wizard must
	 */
	@Override
	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}

		msg += "be enabled.";

		return msg;
	}

} // end of IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition class
