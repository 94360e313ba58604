package com.bellano.swing;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Serves both JFileChooser (as a FileFilter) and java.io directory listing (as a FilenameFilter).
 * Both accept methods apply the same rule.
 */
public class ExtensionFileFilter extends FileFilter implements FilenameFilter {

	private String m_extension;
	private String m_description;

	/** Constructs a <code>ExtensionFileFilter</code> for the specified
	    <code>extension</code> with the specified <code>description</code>. */
	public ExtensionFileFilter(String extension, String description) {
		// A name ending in a dot is rejected in accept, so an empty extension could never match
		// anything.
		if(extension == null || extension.length() == 0)
			throw new IllegalArgumentException("Invalid file extension.");

		this.m_extension = extension;
		this.m_description = description;
	}

	/** returns the extension of the assigned type
	    * @return the extension of the assigned file or directory type */
	public String getExtension() {
		return this.m_extension;
	}

	/** <code>true</code> if the pathname extension appropriate for this type, <code>false</code> otherwise */
	public boolean accept(File f) {
		// Directories always pass so the chooser can still navigate into them.
		if(f.isDirectory()) {
			return true;
		}

		String extension;
		int i;

		i = f.getName().lastIndexOf('.');
		// A name with no dot, or ending in a dot, has no extension and is rejected. Only the part
		// after the last dot counts, so "a.tar.gz" is compared as "gz". Case is ignored, so "PNG"
		// matches "png".
		if(i != -1 && i + 1 < f.getName().length()) {
			extension = f.getName().substring(i + 1);
		}
		else
			return false;

		return this.m_extension.equalsIgnoreCase(extension);
	}


	public String getDescription() {
		return this.m_description;
	}

	/** <code>true</code> if the file is appropriate for this type, <code>false</code> otherwise */
	public boolean accept(File dir, String name) {
		// Builds a File so that the directory check also applies to dir/name.
		return this.accept(new File(dir, name));
	}
}
