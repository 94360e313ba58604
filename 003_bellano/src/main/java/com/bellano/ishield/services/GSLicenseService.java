package com.bellano.ishield.services;

import com.bellano.archicad.studserialization.LicenseFileGenerator;
import com.bellano.archicad.studserialization.SerialNumber;
import com.bellano.ishield.GSService;

import java.io.File;
import java.io.IOException;

/**
 * GSLicenseService class for checking license key and user name and others
 * related to licensing, and for generating a license file.
 */
public class GSLicenseService extends GSService {

	/**
	 * Name of this service.
	 */
	public static final String NAME = GSLicenseService.class.getName();

	public void init(File homeDirectory) {
		// Points the studserialization library path at the service home directory. It is set here
		// so it is in place before any check below constructs a LicenseFileGenerator.
		System.setProperty("com.bellano.archicad.studserialization.library.path", homeDirectory.getAbsolutePath());
	}

	/**
	 * License key checker.
	 * 
	 * @return the license key is valid or not
	 */
	public boolean isValidLicenseKey(String licenseKey, String userName, int langCode) {

		// A null or empty key and a null user name are caller errors and throw. An empty user name
		// is passed on.
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		if (userName == null) {
			throw new IllegalArgumentException("Invalid user name.");
		}

		// Any Throwable from parsing or verifying, including errors raised while loading the
		// library, yields false rather than propagating.
		try {
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), userName, langCode);
			// The language code is checked before the key itself, and a mismatch gives false.
			if (!lcf.verifyLangCode()) {
				return false;
			}
			return lcf.verify();	
		} catch (Throwable t) {
			return false;
		}
		
	}

	/**
	 * Check if license key allows recorded installation.
	 * 
	 * @return license key allows recorded install and uninstall or not
	 */
	public boolean isLicenseKeyAllowsRecordedInstallation(String licenseKey) {

		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		try	{
			// Key-only checks pass a null user name and language code 0, since only properties of
			// the key are read.
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0);
			return lcf.allowsSilentInstall();

		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Check if license key is TRIAL or not.
	 * 
	 * @return license key is Trial or not
	 */
	public boolean isTrial(String licenseKey) {

		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		try	{
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0);
			return lcf.isTrial();

		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Check if license key is EDU or not.
	 * 
	 * @return license key is EDU or not
	 */
	public boolean isEDU(String licenseKey) {

		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		
		try	{
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0);
			return lcf.isEDU();

		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Check if license key is CAFE or not.
	 * 
	 * @return license key is CAFE or not
	 */
	public boolean isCAFE(String licenseKey) {

		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		try	{
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0);
			return lcf.isCAFE();

		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Writes a license file for the key, user and language to path. Arguments are checked as in
	 * isValidLicenseKey. Any failure while generating or writing is printed and rethrown as a
	 * single IOException.
	 */
	public void saveLicenseKey(String licenseKey, String userName, int langCode, String path) throws IOException {

		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		if (userName == null) {
			throw new IllegalArgumentException("Invalid user name.");
		}
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("Invalid path.");
		}

		try {
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), userName, langCode);
			lcf.write(path);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IOException("Failed to save license key.");
		}
	}
}
