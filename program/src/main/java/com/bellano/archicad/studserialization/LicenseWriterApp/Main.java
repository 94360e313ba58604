/*
 * Parses the required command-line options, opens the activation dialog for the given licensee and
 * serial number, and acts as the dialog's callback. PerformActivate checks a new serial number and
 * writes a license file for it. ActivationFinished ends the process with exit code 0 on success
 * and 12 otherwise. The username, country code and license file path from the command line are
 * kept per instance and used in every activation attempt.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

import com.bellano.archicad.studserialization.LicenseFileGenerator;
import com.bellano.archicad.studserialization.SerialNumber;

import java.util.Dictionary;
import java.util.Hashtable;

public class Main
		implements ActivationCallback {
	String username;
	int countryCode; 
	String licenseFile; 
	String serialNumber; 

	Main(String name, int ccode, String lfn, String sn) {
		username     = name;
		countryCode  = ccode; 
		licenseFile  = lfn;
		serialNumber = sn;
	}
	
	public static void main(String[] args) throws Exception {
		class CommandLineOptions {
			/**
			 * Maps each option name to its string value; boolean options map to an empty string.
			 */
			Dictionary options       = new java.util.Hashtable();
			Hashtable  optionSpecs   = new Hashtable();
			
			CommandLineOptions() throws Exception {
				{// register the valid option parameters and associate them with a "value" type
					final String valueOptionArr[] = {"--willexpiredays", "--username", "--serialnumber", "--licensefile", "--countrycode"};
					for (int i = 0; i < valueOptionArr.length; i++) {
						optionSpecs.put(valueOptionArr[i],"value");
					}
				}
				{// register the valid option parameters and associate them with a "bool" type
					final String boolOptionArr[] = {"--test"};
					for (int i = 0; i < boolOptionArr.length; i++) {
						optionSpecs.put(boolOptionArr[i],"bool");
					}
				}
				{// parse the args array according tot he optionSpecs
					// parseArgument returns the next index to read, so the loop advances by one
					// for flags and by two for value options.
					for (int i = 0; i < args.length;) {
						i = parseArgument(args,i);
					}
				}
				{// test environment 
					// --test replaces the given values with fixed sample values, except that an
					// explicit --licensefile is kept.
					if (options.get("--test")!=null) {
						options.put("--willexpiredays","5");
						options.put("--username","Sample Licensee");
						options.put("--serialnumber","AAAAAAABAAAAAAAA");
						if (options.get("--licensefile")==null)
							options.put("--licensefile","E:\\ACDev\\trial.lic");
						options.put("--countrycode","30");
					}
				}
				{// determine if some required option is not given
					// Every value option is required; a missing one aborts startup with an
					// exception from main.
					for (int i = 0; i < valueOptionArr.length; i++) {
						if (options.get(valueOptionArr[i])==null) {
							throw new Exception ("Required option "+valueOptionArr[i]+ " missing");
						}
					}
				}
			}
			
			int parseArgument(String[] args,int i) throws Exception {
				// A repeated option overwrites its earlier value.
				String optionSpec = (String)optionSpecs.get(args[i]);
				if (optionSpec!=null) {
					// we have "known" option here --> occurs in the optionSpecs
					if (optionSpec=="bool") {
						// the option is a boolean --> we don't look for an extra value
						options.put (args[i],"");
						return i+1;
					}
					// otherwise we expect an extra value for this option
					options.put (args[i],args[i+1]);
					return i+2;
				} else {
					// we are in trouble here --> unknown arg passed
					throw new Exception ("Unexpected argument:"+args[i]);
				}
			}
			
			String[] valueOptionArr = {"--willexpiredays","--username","--serialnumber","--licensefile","--countrycode"};

			/**
			 * Integer.decode accepts hexadecimal with 0x or #, and a leading 0 means octal, so
			 * "030" yields 24, not 30.
			 */
			public int    getCountryCode() { return Integer.decode ((String)options.get("--countrycode")); }
			public String getUsername()    { return                       (String)options.get("--username"   ); }
			public String getSerialNumber(){ return                       (String)options.get("--serialnumber"); }
			public String getLicenseFile() { return                       (String)options.get("--licensefile" ); }
		}
		CommandLineOptions cmdlineopts = new CommandLineOptions();
		try {
			// If setting the system look and feel fails, the error is ignored and the default look
			// and feel stays.
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable ex) {
		}

		String         username     = cmdlineopts.getUsername();
		String         serialnumber = cmdlineopts.getSerialNumber();
		String         licensefile  = cmdlineopts.getLicenseFile();
		int            countryCode  = cmdlineopts.getCountryCode();
		// The Main instance carries the parsed values and receives the dialog's callbacks.
		ActivationDialog frame        = new ActivationDialog(12,username,serialnumber,new Main(username,countryCode,licensefile,serialnumber));
		
		frame.display();
	}
	

	public void ActivationFinished(boolean success) {
		// Runtime exit ends the JVM, so control does not return to the dialog after either branch.
		if (success)
			Runtime.getRuntime().exit(0);
		else
			Runtime.getRuntime().exit(12);
	}

	public long PerformActivate(String newSN) {
		// Entering the current serial number again is treated as invalid and returns code 1.
		if (newSN.equals(serialNumber)) {
			return 1;
		}
		try {
			LicenseFileGenerator lfg = new LicenseFileGenerator(new SerialNumber(newSN),username,countryCode);
			// Both checks must pass before anything is written, so a rejected serial leaves the
			// license file untouched.
			if (!lfg.verify()) {
				return 1;
			}

			if (!lfg.verifyLangCode()) {
				return 1;
			}
			lfg.write(licenseFile);
			return 0;
		} catch (SerialNumber.InvalidSNException snex) {
			return 1;
		} catch (java.security.NoSuchAlgorithmException noa) {
			noa.printStackTrace();
			return 1;
		} catch (java.io.IOException io) {
			io.printStackTrace();
			return 2;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return 1;
		}
	}
}
