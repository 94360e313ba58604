package com.bellano.ishield;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders only. Serves both JFileChooser (as a FileFilter) and the AWT file dialog (as a
 * FilenameFilter); both accept methods apply the same rule.
 */
public class DirectoryFileFilter extends FileFilter implements FilenameFilter
{
	public boolean accept(File f)
	{
		return f.isDirectory();
	}

	public boolean accept(File dir, String name)
	{
		return new File(dir, name).isDirectory();
	}

	public String getDescription()
	{
		return "Folders";
	}
}
