package com.bellano.ishield.services;

import com.bellano.ishield.GSService;
import com.bellano.macutils.MacUtils;

import java.io.File;
import java.io.IOException;

/**
 * A utility class to access path normalization, running applications and the folder chooser on
 * mac platforms.
 */
public class GSMacUtilsService extends GSService
{
	/**
	 * The name of this service.
	 */
	public static final String NAME = GSMacUtilsService.class.getName();

	/**
	 * Initializes the service with the installation directory.
	 *
	 * @param homeDirectory the folder holding the native library of MacUtils
	 */
	public void init(File homeDirectory)
	{
		// The same JVM-wide property GSMacFileUtilsService sets; MacUtils reads it once when it
		// is loaded.
		System.setProperty("macutils.imp.library.path", homeDirectory.getAbsolutePath());
	}

	/**
	 * Returns the path or file name with symbolic links resolved and its characters decomposed,
	 * as the Mac file system stores names.
	 */
	public String normalize(String path)
	{
		return MacUtils.normalize(path);
	}

	/**
	 * Checks whether the application (a bundle or an executable) is running.
	 *
	 * @param appPath the path of the application
	 * @throws IOException if the running processes cannot be listed
	 */
	public boolean isAppRunning(String appPath) throws IOException
	{
		return MacUtils.isAppRunning(appPath);
	}

	/**
	 * Lets the user choose a folder.
	 *
	 * @param title the title of the chooser
	 * @return the path of the chosen folder or <CODE>null</CODE> if the user cancelled
	 */
	public String getFolder(String title)
	{
		return MacUtils.getFolder(title);
	}

	/**
	 * Lets the user choose a folder.
	 *
	 * @param title the title of the chooser
	 * @param okText the text of the button that chooses
	 * @param cancelText the text of the button that cancels
	 * @return the path of the chosen folder or <CODE>null</CODE> if the user cancelled
	 */
	public String getFolder(String title, String okText, String cancelText)
	{
		return MacUtils.getFolder(title, okText, cancelText);
	}
}
