/*
 * Appends the outcome for the server product to the log text held by the "startautohotfixlog"
 * bean, so that bean's execute must run first. When the "sethotfixfinishpanel" bean reports a
 * non-empty BS message and no BS success, failure text with the platform and the panel's messages
 * is appended. Otherwise the detection flags of the "getebsinformationwizardaction" bean pick one
 * result: successful, already updated, not supported or not found. Either way the extended text is
 * stored back with setMessage.
 */
package com.bellano.ishield;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class WriteBSAutoHotfixLog extends WizardAction {


	/**
	 * The execute method is responsible for performing any action
	 * associated with this wizard action bean.
	 */
	public void execute(WizardBeanEvent evt) {

		WizardBean mywizard;
		GSLogAll gslogall = null;
		mywizard = getWizardTree().findWizardBean("gslogall");
		if (mywizard != null) {
			gslogall = (GSLogAll) mywizard;
		}

		if (gslogall != null) {
			gslogall.log("WriteBSAutoHotfixLog");
		}
		mywizard = getWizardTree().findWizardBean("sethotfixfinishpanel");
		if (mywizard != null) {
			SetHotfixFinishPanel sethotfixfinishpanel = (SetHotfixFinishPanel) mywizard;

			// The failure path needs both a non-empty message and a false isSuccessBS; an empty
			// message leads to the flag-based classification.
			if (!sethotfixfinishpanel.getMessageBS().equals("") && sethotfixfinishpanel.isSuccessBS() == false) {

				if (gslogall != null) {
					gslogall.log("WriteBSAutoHotfixLog: finish panel BS message is not empty and BS not success");
				}

				mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
				// Without the information bean the method returns and writes no text at all, not
				// even the failure text.
				if (mywizard == null) {
					return;
				}
				GetEBSInformationWizardAction getebsinformationwizardaction = (GetEBSInformationWizardAction) mywizard;

				mywizard = getWizardTree().findWizardBean("startautohotfixlog");
				StartAutoHotfixLog startautohotfixlog = (StartAutoHotfixLog) mywizard;

				String message = startautohotfixlog.getMessage();
				message += "\n";
				// Resolves the key in GR_Strings with two arguments: the product label and the
				// platform string.
				message += LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogFailed.message", new String[]{ "BIM Server", getebsinformationwizardaction.getInstalledOrRegisteredEBSLocationPlatform()});
				String temp = this.resolveString(sethotfixfinishpanel.getMessageBS());
				// replaceAll takes a regular expression, but "<br>" has no special characters, so
				// it matches only that exact lowercase tag and turns it into a newline for the log
				// file.
				temp = temp.replaceAll("<br>", "\n");
				message += temp;
				message += "\n";
				temp = this.resolveString(sethotfixfinishpanel.getFailedMessageBS());
				temp = temp.replaceAll("<br>", "\n");
				message += temp;
				message += "\n";

				startautohotfixlog.setMessage(message);

				if (gslogall != null) {
					gslogall.log("WriteBSAutoHotfixLog: startAutoHotfixLog message: " + message);
				}
				// Returning here skips the success and not-found classification below.
				return;
			}
		}


		mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
		if (mywizard == null) {
			return;
		}
		GetEBSInformationWizardAction getebsinformationwizardaction = (GetEBSInformationWizardAction) mywizard;


		boolean bimServerHotfixableFound;


		bimServerHotfixableFound = false;
		// Each flag counts only when its getter returns exactly "found"; any other value counts as
		// not found. Hotfixable needs the same server installed and either hotfixable component.
		if (getebsinformationwizardaction.getSameBIMServerInstalledFound().equals("found")
				&& (getebsinformationwizardaction.getHotfixablePortalServerFound().equals("found") || getebsinformationwizardaction.getHotfixableBIMModelServerFound().equals("found"))) {
			bimServerHotfixableFound = true;
		}

		boolean bimServerHotfixedFound;

		bimServerHotfixedFound = false;
		// Hotfixed needs the same server installed and both components already hotfixed.
		if (getebsinformationwizardaction.getSameBIMServerInstalledFound().equals("found") && getebsinformationwizardaction.getHotfixedPortalServerFound().equals("found")
				&& getebsinformationwizardaction.getHotfixedBIMModelServerFound().equals("found")) {
			bimServerHotfixedFound = true;
		}



		mywizard = getWizardTree().findWizardBean("startautohotfixlog");
		StartAutoHotfixLog startautohotfixlog = (StartAutoHotfixLog) mywizard;

		String message = startautohotfixlog.getMessage();

		// Hotfixable wins: if the same server is installed, the hotfixable portal flag is found
		// and both hotfixed flags are found, the successful text is written.
		if (bimServerHotfixableFound) {
			message += "\n";
			// The location argument comes from the absoluteInstallLocation product property.
			message += LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSuccessful.message", new String[]{ "BIM Server", resolveString("$P(absoluteInstallLocation)")});
			message += "\n";
		}
		else if (bimServerHotfixedFound) {
			message += "\n";
			message += LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdatedOrNewer.message", new String[]{ "BIM Server", resolveString("$P(absoluteInstallLocation)")});
			message += "\n";
		}
		else if (getebsinformationwizardaction.getSameBIMServerInstalledFound().equals("found") && getebsinformationwizardaction.getBadForCountryFilterFound().equals("found")) {
			message += "\n";
			message += LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotSupported.message", new String[]{ "BIM Server", resolveString("$P(absoluteInstallLocation)")});
			message += "\n";
		} else if ( ! bimServerHotfixableFound && ! bimServerHotfixedFound) {
			message += "\n";
			message += LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message", new String[]{ startautohotfixlog.getHotfixName(), "BIM Server"});
			message += "\n";
		}

		// One of the branches always runs, so the stored text always gains an outcome line.
		startautohotfixlog.setMessage(message);
	}


	public void build(WizardBuilderSupport support) {

		super.build(support);

		try {
			// Registers the same three helper classes as StartAutoHotfixLog.build, here through
			// class literals.
			support.putClass((GSLogFileFactory.class).getName());
			support.putClass((GSLogFile.class).getName());
			support.putClass((HotFixFilesLoggerFormatter.class).getName());
		}
		catch (IOException ioex) {
			// An IOException skips the registrations that follow it.
			this.logEvent(this, "err", ioex);
		}

	}


}
