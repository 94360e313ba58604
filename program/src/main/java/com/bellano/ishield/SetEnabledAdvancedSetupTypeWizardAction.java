package com.bellano.ishield;

import com.bellano.ishield.services.GSLicenseService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * Enable or disable advanced options in SetupType panel if committed license is valid or not
 */
public class SetEnabledAdvancedSetupTypeWizardAction extends WizardAction {
	/**
	 * The advanced setup type stays enabled unless the license panel exists, neither commercial
	 * nor trial is selected, and the license service rejects the key for recorded installation. If
	 * the setupTypes bean is absent, nothing changes.
	 */
	public void execute(WizardBeanEvent event) {
		WizardBean mywizard = getWizardTree().findWizardBean("licensesetuptypepanelgraphisoft");
		if( mywizard == null ) {
			/*
			 * if licensesetuptypepanelgraphisoft panel is missing, the advanced setup type is enabled.
			 */
			mywizard = getWizardTree().findWizardBean("setupTypes");
			if( mywizard == null )
				return;
			SetupTypePanelBellano setupTypes = (SetupTypePanelBellano) mywizard;
			setupTypes.setSetupTypeEnabled("advanced", true);
			setupTypes.getSetupType("advanced").setWarningMessage("");
			// The Swing text component is null until the panel's UI exists, so the warning is also
			// stored on the setup type for later display.
			if( setupTypes.getSetupType("advanced").getSwingTextWarningMessage() != null )
				setupTypes.getSetupType("advanced").getSwingTextWarningMessage().setText("");
			return;
		}

		/*
		 * if licensesetuptypepanelgraphisoft panel is present we will check which item is selected.
		 * If trial or commercial is selected then the advanced setup type is enabled.
		 * Otherwise we will check the license key. If the key allows recorded installation
		 * the advanced setup type is enabled, otherwise it is disabled with a warning message.
		 */

		SetupTypePanelBellano licenseSetupTypePanelBellano = (SetupTypePanelBellano) mywizard;
		mywizard = getWizardTree().findWizardBean("setupTypes");
		if( mywizard == null )
			return;
		SetupTypePanelBellano setupTypes = (SetupTypePanelBellano) mywizard;

		// Exact, case-sensitive match. The selected id must not be null, or compareTo throws.
		if (	licenseSetupTypePanelBellano.getSelectedSetupTypeId().compareTo("commercial") == 0 ||
				licenseSetupTypePanelBellano.getSelectedSetupTypeId().compareTo("trial") == 0
			)
		{
			setupTypes.setSetupTypeEnabled("advanced", true);
			setupTypes.getSetupType("advanced").setWarningMessage("");
			if( setupTypes.getSetupType("advanced").getSwingTextWarningMessage() != null )
				setupTypes.getSetupType("advanced").getSwingTextWarningMessage().setText("");
		}
		else {
			GSLicenseService licService = null;
			try {
				licService = (GSLicenseService) GSServiceManager.getServiceManager().getService(GSLicenseService.NAME, this);
			}
			catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}

			// A failed service lookup is already logged; the advanced setup type is left in
			// whatever state it had.
			if (licService == null)
				return;
			// Without the key input panel there is no key to check, so the state is left
			// unchanged.
			mywizard = getWizardTree().findWizardBean("gslicensekeyinputpanel");
			if( mywizard == null )
				return;
			GSLicenseKeyInputPanel gsLicenseKeyInputPanel = (GSLicenseKeyInputPanel) mywizard;
			boolean licenseKeyAllowsRecordedInstallation = licService.isLicenseKeyAllowsRecordedInstallation(gsLicenseKeyInputPanel.getLicenseKey());
			if( licenseKeyAllowsRecordedInstallation ) {
				setupTypes.setSetupTypeEnabled("advanced", true);
				setupTypes.getSetupType("advanced").setWarningMessage("");
				if( setupTypes.getSetupType("advanced").getSwingTextWarningMessage() != null )
					setupTypes.getSetupType("advanced").getSwingTextWarningMessage().setText("");
			}
			else {
				setupTypes.setSetupTypeEnabled("advanced", false);
				setupTypes.getSetupType("advanced").setWarningMessage(resolveString("$L(GR_Strings, SetupTypePanel.advancedWarningMessage)"));
				if( setupTypes.getSetupType("advanced").getSwingTextWarningMessage() != null )
					setupTypes.getSetupType("advanced").getSwingTextWarningMessage().setText(resolveString("$L(GR_Strings, SetupTypePanel.advancedWarningMessage)"));
			}
		}
	}

	/**
	 * Registers the service manager classes and the license service under GSLicenseService.NAME,
	 * so that execute can look the service up at run time.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);
		try {
			GSServiceManager.putClasses(support);
			try {
				GSServiceManager.getServiceManager().putService(GSLicenseService.NAME, support);
			}
			catch (GSServiceException gssex) {
				support.logEvent(this, "err", gssex);
			}
		}
		catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}
}
