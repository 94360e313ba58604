package com.bellano.ishield;

import java.io.File;
import java.util.Hashtable;

/**
 * Hands out the GSLogFile of a file. Every caller asking for the same file gets the same object, so
 * its synchronized log serializes all beans writing that file.
 */
public class GSLogFileFactory {

	private static Hashtable logFiles = new Hashtable();

	/**
	 * Version of the running product in thousand form (major and minor joined, e.g. "193"); GSLogFile
	 * uses it to find the versioned uninstall folder. Empty when no bean has set it.
	 */
	private static String versionThousandForm = "";

	/**
	 * @param file File must not be null.
	 */
	public static synchronized GSLogFile getLogFile(File file) {
		// Keyed by the absolute path, so a relative and an absolute name of one file share a writer.
		File key = file.getAbsoluteFile();
		GSLogFile logFile = (GSLogFile)logFiles.get(key);
		if (logFile == null) {
			logFile = new GSLogFile(file);
			logFiles.put(key, logFile);
		}
		return logFile;
	}

	public static String getVersionThousandForm() {
		return versionThousandForm;
	}

	public static void setVersionThousandForm(String versionThousandForm) {
		GSLogFileFactory.versionThousandForm = versionThousandForm;
	}
}
