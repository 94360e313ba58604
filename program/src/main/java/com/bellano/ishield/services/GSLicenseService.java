/*
 * Wraps the studserialization license classes behind argument-checked calls. Each key query parses
 * the key into a SerialNumber, builds a LicenseFileGenerator and asks it one question, while the
 * two writers produce license files at a path. Null or empty arguments throw
 * IllegalArgumentException before any parsing. Any Throwable from the license classes becomes
 * false in the checks, true in hasExpired, or an IOException in the writers.
 */
package com.bellano.ishield.services;

import com.bellano.archicad.studserialization.LicenseFileGenerator;
import com.bellano.archicad.studserialization.LicenseGenerator;
import com.bellano.archicad.studserialization.SerialNumber;
import com.bellano.ishield.GSService;

import java.io.File;
import java.io.IOException;

public class GSLicenseService extends GSService {
	
	public static final String NAME = GSLicenseService.class.getName();
	
	public GSLicenseService() {
		super();
	}

	/**
	 * Stores the absolute home path in a JVM-wide system property, replacing any earlier value for
	 * that key, so it affects every class in the process that reads it.
	 */
	public void init(File homeDirectory) {
    	System.setProperty("com.bellano.archicad.studserialization.library.path", homeDirectory.getAbsolutePath());
	}

	public boolean isValidLicenseKey(String licenseKey, String userName, int langCode) {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		if (userName == null) {
			throw new IllegalArgumentException("Invalid user name.");
		}

		// Catching Throwable turns every failure, Errors included, into false, while the argument
		// checks above stay outside the try and still propagate.
		try {
			LicenseFileGenerator lcf = new LicenseFileGenerator(new SerialNumber(licenseKey), userName, langCode);
			// A langCode of 0 skips the language check. For example, code 0 with a verifying key
			// returns true, but a nonzero code failing verifyLangCode falls through to false.
			if (langCode == 0 || lcf.verifyLangCode())
				return lcf.verify();
		} catch (Throwable th) {}
		
		return false;
	}

	public boolean isLicenseKeyAllowsRecordedInstallation(String licenseKey) {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}

		try {
			// No user name or language is needed for these flag queries, so null and 0 are passed.
			return new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0).allowsSilentInstall();
		} catch (Throwable th) {}
		
		return false;

	}

	public boolean isTrial(String licenseKey) {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}

		try {
			return new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0).isTrial();
		} catch (Throwable th) {}
		
		return false;
	}

	public boolean isEDU(String licenseKey) {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}

		try {
			return new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0).isEDU();
		} catch (Throwable th) {}
		
		return false;
	}

	public boolean isCAFE(String licenseKey) {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		try {
			return new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0).isCAFE();
		} catch (Throwable th) {}
		
		return false;
	}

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
			new LicenseFileGenerator(new SerialNumber(licenseKey), userName, langCode).write(path);
		} catch (Throwable th) {
			// The cause is only printed, not chained into the IOException, so callers see just the
			// message.
			th.printStackTrace();
			throw new IOException("Failed to save license key.");
		}
	}

	public void generateInitialTrialLicense(String path, int langCode) throws IOException {
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("Invalid path.");
		}

		try {
			// No key is involved here; path and langCode go straight to the static generator.
			LicenseGenerator.generateInitialTrialLicense(path, langCode);
		} catch (Throwable th) {
			th.printStackTrace();
			throw new IOException("Failed to generate trial license.");
		}
	}

	public boolean hasExpired(String licenseKey) {
		if (licenseKey == null || licenseKey.length() == 0) {
			throw new IllegalArgumentException("Invalid license key.");
		}
		
		try {
			return new LicenseFileGenerator(new SerialNumber(licenseKey), null, 0).hasExpired();
		} catch (Throwable th) {}

		// Failure defaults to true here, unlike the other checks, which makes an unparseable key
		// count as expired.
		return true;
	}
}
