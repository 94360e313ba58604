package com.bellano.ishield;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

/**
 * The native file dialog of Mac OS X, switched to choosing folders while it is shown. After show,
 * getDirectory gives the chosen folder itself (the plain dialog gives the folder holding it), or
 * null when the dialog was cancelled.
 */
public class DirectoryDialog extends FileDialog
{
	/** While this system property is "true", the Mac OS X dialog offers folders instead of files. */
	private static final String FOLDERS_PROPERTY = "apple.awt.fileDialogForDirectories";

	private boolean m_shown = false;
	private String m_chosenDirectory;

	public DirectoryDialog(Frame parent)
	{
		super(parent);
	}

	public void show()
	{
		String oldValue = System.getProperty(FOLDERS_PROPERTY);
		System.setProperty(FOLDERS_PROPERTY, "true");
		try
		{
			super.show();
		}
		finally
		{
			if (oldValue == null)
				System.getProperties().remove(FOLDERS_PROPERTY);
			else
				System.setProperty(FOLDERS_PROPERTY, oldValue);
		}

		// The dialog reports the chosen folder as a file name inside its parent.
		String parent = super.getDirectory();
		String name = getFile();
		m_chosenDirectory = (parent != null && name != null) ? new File(parent, name).getAbsolutePath() : null;
		m_shown = true;
	}

	public String getDirectory()
	{
		// Before show this is the folder set to start in, which the dialog itself reads.
		return m_shown ? m_chosenDirectory : super.getDirectory();
	}
}
