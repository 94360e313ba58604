/*
 * Decides what the BIM Server status panel shows, using the "found" flags read from the
 * "getebsinformationwizardaction" bean. execute derives a hotfixable flag and a hotfixed flag.
 * When a same-server install qualifies, it stores the installed portal server location in the
 * foundInstallLocation field. It then writes one localized status text into the panel's first
 * field, or deactivates the panel. getFoundInstallLocation supplies that location to the messages
 * and converts it to an HFS-style path through a Mac file-utils service on Mac OS X. build
 * registers the required services.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputField;

import java.io.IOException;

/**
 * The product hotfix status can be displayed in the status panel by this action.
 *
 */
public class SetBIMServerStatusPanelWizardAction extends WizardAction {

    /**
     * the foundInstallLocation
     */
    private String foundInstallLocation = "";

    /**
     * execute method
     */
    public void execute(WizardBeanEvent event) {
	GSLogAll gsLogAll = null;
	WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
	if (wizardBean != null) {
	    gsLogAll = (GSLogAll)wizardBean;
	}

	// get hotfix and installation info
	wizardBean = getWizardTree().findWizardBean("getebsinformationwizardaction");
	if (wizardBean == null)
	    return;
	GetEBSInformationWizardAction getEBSInformationWizardAction =
	    (GetEBSInformationWizardAction)wizardBean;

	// set the flags
	boolean bimServerHotfixableFound = false;
	// Hotfixable needs the same BIM Server plus at least one hotfixable component; for example
	// same=found, portal=not found, model=found still gives true.
	if (getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") &&
	    (getEBSInformationWizardAction.getHotfixablePortalServerFound().equals("found") ||
	     getEBSInformationWizardAction.getHotfixableBIMModelServerFound().equals("found"))) {
	    bimServerHotfixableFound = true;
	}
	boolean bimServerHotfixedFound = false;
	// Unlike hotfixable, hotfixed needs both the portal server and the model server to be
	// hotfixed; one missing component leaves it false.
	if (getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") &&
	    getEBSInformationWizardAction.getHotfixedPortalServerFound().equals("found") &&
	    getEBSInformationWizardAction.getHotfixedBIMModelServerFound().equals("found")) {
	    bimServerHotfixedFound = true;
	}

	// set the found location (the country message names it too)
	foundInstallLocation = "";
	// The location is also recorded for the country-mismatch case, because that message includes
	// it as well.
	if (bimServerHotfixableFound || bimServerHotfixedFound ||
	    (getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") &&
	     getEBSInformationWizardAction.getBadForCountryFilterFound().equals("found"))) {
	    foundInstallLocation =
		getEBSInformationWizardAction.getInstalledOrRegisteredPortalServerLocation();
	}
	wizardBean = getWizardTree().findWizardBean("bimserverstatuspanel");
	if (wizardBean == null)
	    return;
	UserInputPanelBellano bimServerStatusPanel = 
	    (UserInputPanelBellano)wizardBean;
	// The panel must have at least one field, since fields[0] is read. The single-element array
	// replaces the panel's field list when setFields runs at the end.
	UserInputField[] fields = bimServerStatusPanel.getFields();
	UserInputField[] fieldsNew = new UserInputField[1];
	fieldsNew[0] = fields[0];

	String BIMServerLocalizedName =
	    LocalizedStringResolver.resolve("GR_Strings",
				    "Product.BIMServer.localizedName");

	//
	// set the status to the found status
	//
	// hotfixable?
	if (bimServerHotfixableFound) {
	    // When both flags are true, the hotfixable text wins because this branch is tested first.
	    fieldsNew[0].setValue(
		 LocalizedStringResolver.resolve("GR_Strings",
					 "GSStatusUserInputPanel.statusTextHotfixable",
					 new String[] { BIMServerLocalizedName,
							getFoundInstallLocation()} ));
	    bimServerStatusPanel.setActive(true);
	    if (gsLogAll != null) {
		gsLogAll.log("SetBIMServerStatusPanelWizardAction (id=" + getBeanId() +
			     ") hotfixable BIM Server found.");
	    }
	} else 	// hotfixes already installed?
	    if (bimServerHotfixedFound) {
		fieldsNew[0].setValue(
		    LocalizedStringResolver.resolve("GR_Strings",
					    "GSStatusUserInputPanel.statusTextHotfixes",
					    new String[] { BIMServerLocalizedName,
							   getFoundInstallLocation()} ));
		bimServerStatusPanel.setActive(true);
		if (gsLogAll != null) {
		    gsLogAll.log("SetBIMServerStatusPanelWizardAction (id=" + getBeanId() +
				 ") hotfixed BIM Server found.");
		}
	    } else 	// different BIM Server country found?
		   if (getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") &&
		       getEBSInformationWizardAction.getBadForCountryFilterFound().equals("found")) {
		       // Reached only when the same server is installed with a bad country filter and
		       // neither hotfix flag is set; the message takes three arguments: name, country,
		       // location.
		       String country =
			   getEBSInformationWizardAction.getInstalledPortalServerCountry();
		       fieldsNew[0].setValue(
			    LocalizedStringResolver.resolve("GR_Strings",
					      "GSStatusUserInputPanel.statusTextNotHotfixableCountry",
					      new String[] { BIMServerLocalizedName,
							    country,
							    getFoundInstallLocation()} ));
		       bimServerStatusPanel.setActive(true);
		       if (gsLogAll != null) {
			   gsLogAll.log("SetBIMServerStatusPanelWizardAction (id=" + getBeanId() +
					") different BIM Server country found.");
		       }
		   } else {
		       // no BIM Server found.
		       // hide the panel
		       if (!bimServerHotfixableFound && !bimServerHotfixedFound) {
			   // In this last branch both flags are already false, so the inner test always passes
			   // and the panel is hidden.
			   bimServerStatusPanel.setActive(false);
			   if (gsLogAll != null) {
			       gsLogAll.log("SetBIMServerStatusPanelWizardAction (id=" + getBeanId() +
					    ") BIM Server not found.");
			   }
		       }
		   }
	// Runs on every path that reaches the panel. When the panel is hidden, the first field keeps
	// the value it already had.
	bimServerStatusPanel.setFields(fieldsNew);
    }

    /**
     * getFoundInstallLocationImpl method (without paths changing)
     */
    private String getFoundInstallLocationImpl() {
	return foundInstallLocation;
    }

    /**
     * getFoundInstallLocationImplMac method (with path changing)
     */
    private String getFoundInstallLocationImplMac() {

	GSMacFileUtilsService      mfService = null;
	try {
	    mfService = (GSMacFileUtilsService)
		GSServiceManager.getServiceManager().getService(
		       GSMacFileUtilsService.NAME, this);
	} catch (GSServiceException gssex) {
	    // A failed service lookup is only logged; mfService stays null and the unconverted
	    // location is returned below.
	    logEvent(this, "err", gssex);
	}

	if (mfService != null) {		
	    return mfService.toHfsStylePath(foundInstallLocation);
	} else {
	    return getFoundInstallLocationImpl();
	}

    }


    /**
     * returns the found installation folder
     */
    public String getFoundInstallLocation() {

	// On Mac OS X the stored location goes through the file-utils service when it can be obtained;
	// on other systems it is returned unchanged.
	if (OS.isMacOSX()) {
	    return getFoundInstallLocationImplMac();
	} else {
	    return getFoundInstallLocationImpl(); 
	}

    }


    /**
     * returns the found installation folder without path transformation
     * (real location)
     */
    public String getFoundInstallLocationReal() {
	// Unlike getFoundInstallLocation, this never converts the path, even on Mac OS X.
	return foundInstallLocation;
    }


    /**
     * registers the required services
     */
    public void build(WizardBuilderSupport support) 
    {
	super.build(support);
	
	// These three service names are registered on every platform; the Mac file-utils service is
	// handled separately below.
	support.putRequiredService( "fileService" );
	support.putRequiredService("win32RegistryService");
	support.putRequiredService("win32Service");

	try {
            // An IOException from putClasses is logged and skips the Mac service request.
            GSServiceManager.putClasses(support);

            // Mac OS X
            if (OS.isMacOSX()) {
                try {
                    // On Mac OS X the file-utils service is also requested together with the
                    // builder support; a GSServiceException here is only logged.
                    GSServiceManager.getServiceManager().getService(
                           GSMacFileUtilsService.NAME, this, support);
		} catch (GSServiceException gssex) {
		    logEvent(this, "err", gssex);
                }
            }

	} catch (IOException ioex) {
	    logEvent(this, "err", ioex);
	}
    }

}
