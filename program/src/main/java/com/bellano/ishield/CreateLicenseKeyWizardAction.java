package com.bellano.ishield;

import com.bellano.ishield.services.GSLicenseService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/** Creates a Bellano license key from the information the user filled in.
 */
public class CreateLicenseKeyWizardAction extends WizardAction {

	/** Generates a trial license or saves the license key to the license file.
	 */
	public void execute(WizardBeanEvent event) {
		// Logging is optional. Every log call is skipped when the wizard tree has no "gslogall"
		// bean.
		GSLogAll gsLogAll = null;
		WizardBean gsLogAllBean = getWizardTree().findWizardBean("gslogall");
		if (gsLogAllBean != null)
			gsLogAll = (GSLogAll)gsLogAllBean;
		if (gsLogAll != null)
			gsLogAll.log("CreateLicenseKeyWizardAction (" + getBeanId() + ")");

		GSLicenseService gsLicenseService = null;
		try {
			// The service is looked up by class name. The Class object is loaded once and cached
			// in gsLicenseServiceClass.
			gsLicenseService = (GSLicenseService)GSServiceManager.getServiceManager().getService((gsLicenseServiceClass==null?(gsLicenseServiceClass=loadClass("com.bellano.ishield.services.GSLicenseService")):gsLicenseServiceClass).getName(), this);
		}catch (GSServiceException gssex) {
			// If the lookup fails, the service stays null, no license file is written and the
			// wizard goes on.
			logEvent(this, "err", gssex);
		}

		if (gsLicenseService != null) {
			try {

				// select the destination:
				// if neither serial number nor user name is given, a trial license will be created,
				// else the serial key will be saved into the license file
				String path = null;
				// The configured path may contain placeholders, so it is resolved before use.
				path = resolveString(licenseFilePath);
				// A trial is created only when both values are null. If just one is set,
				// saveLicenseKey receives the other as null.
				if (serialNumber == null && userName == null) {
					// trial
					if (gsLogAll != null)
						gsLogAll.log("CreateLicenseKeyWizardAction (" + getBeanId() + "): generateTrialLicense: path: " + path);
					gsLicenseService.generateInitialTrialLicense(path,languageCode);
				}else {
					// full
					if (gsLogAll != null)
						gsLogAll.log("CreateLicenseKeyWizardAction (" + getBeanId() + "): saveLicenseKey: path: " + path);
					gsLicenseService.saveLicenseKey(serialNumber, userName, languageCode, path);
				}

				if (gsLogAll != null)
					gsLogAll.log("CreateLicenseKeyWizardAction (" + getBeanId() + "): path: " + path);
			}catch (IOException ioex) {
				// I/O failures are only logged; the wizard continues.
				logEvent(this, "err", ioex);
			}
		}
		return;
	}

	/** Location of the created license file.
	 */
	public String getLicenseFilePath() {
		return licenseFilePath;
	}

	/** Sets the full path of the license file.
	 * @param licenseFilePath the full path of the file that will be created as the license
	 */
	public void setLicenseFilePath(String licenseFilePath) {
		this.licenseFilePath = licenseFilePath;
		return;
	}

	/** The user name of the license. Can be null, if serial number is null too - trial will be generated in this case.
	 */
	public String getUserName() {
		return userName;
	}

	/** Sets the user's name (company name). The user name can be null, if serial number is null too - trial will be generated in this case.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
		return;
	}

	/** The serial number of the license. Can be null, if user name is null too - trial will be generated in this case.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/** Sets the serial number of the product. 
		The serial number can be null, if user name is null too - trial will be generated in this case.
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return;
	}

	/** The language code of the license.
	 */
	public int getLanguageCode() {
		return languageCode;
	}

	/** Sets the language code of the license.
	 */
	public void setLanguageCode(int languageCode) {
		this.languageCode = languageCode;
		return;
	}

	/**
	 * Packs the service classes and registers the license service for execute to look up. An
	 * IOException from putClasses skips the putService step.
	 */
	public void build(WizardBuilderSupport support) {
		try {
			GSServiceManager.putClasses(support);
			try {
				GSServiceManager.getServiceManager().putService((gsLicenseServiceClass==null?(gsLicenseServiceClass=loadClass("com.bellano.ishield.services.GSLicenseService")):gsLicenseServiceClass).getName(), support);
			}catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}

		}catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
		return;
	}

	/** Name of the user (name of the company).
	 */
	public String userName;
	/** Serial number of the product.
	 */
	public String serialNumber;
	/** Full path of the license file to be created.
	 */
	public String licenseFilePath;
	/** Code of the language.
	 */
	public int languageCode;

	/**
	 * Null until the first execute or build call loads it through loadClass.
	 */
	static Class gsLicenseServiceClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, which is unchecked, so callers need no
	 * checked-exception handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}catch (ClassNotFoundException cnfex) {
			throw new NoClassDefFoundError(cnfex.getMessage());
		}
	}
}
