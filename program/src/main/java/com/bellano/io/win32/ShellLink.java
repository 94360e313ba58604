/*
 * Wraps a native library that creates and reads Windows shell link files, exposing a link's
 * target, working directory, arguments and description as read-only strings. The static block
 * loads that library once, when the class is initialized. Both public factories check their file
 * argument in Java and then pass it to a native method, which returns the finished instance
 * because the constructor is private. Nothing in the class changes a field after construction.
 */
package com.bellano.io.win32;

import java.io.File;
import java.io.IOException;

/**
 * A simple JNI-based API for resolving and creating Win32 Shell Link files.
 */
public class ShellLink
{
	static
	{
	    // When the property names a directory, the platform file name from System.mapLibraryName
	    // (for example ShellLink.dll on Windows) is loaded from there by absolute path; otherwise
	    // loadLibrary searches java.library.path, and a failed load surfaces as an error during
	    // class initialization.
	    if (System.getProperty("com.bellano.io.win32.ShellLink.library.path") != null)
	    {
	    	System.load
	    	(
	    		new File
	    		(
	    			System.getProperty("com.bellano.io.win32.ShellLink.library.path"),
	    			System.mapLibraryName("ShellLink")
	    		)
	    		.getAbsolutePath()
	    	);
	    }
	    else
	    {
	    	System.loadLibrary("ShellLink");
	    }
	}
	
	public static ShellLink create
	(
		final File linkFile,
		final File target,
		final String workingDirectory,
		final String arguments,
		final String description
	)
		throws IOException
	{
		// Only the target is checked here: a null or missing target gives IllegalArgumentException
		// rather than IOException, while the link file and the three strings go to native code
		// unchecked.
		if (target == null)
			throw new IllegalArgumentException("Invalid target file.");
			
		if (!target.exists())
			throw new IllegalArgumentException("Invalid target file: the specified file doesn't exist.");
			
		return createShellLink(linkFile, target, workingDirectory, arguments, description);
	}

	public static ShellLink resolve(final File linkFile)
		throws IOException
	{
		if (linkFile == null)
			throw new IllegalArgumentException("Invalid link file.");
			
		// Directories are rejected as well as missing paths, so the native resolver only ever
		// receives an existing regular file.
		if (!linkFile.exists() || !linkFile.isFile())
			throw new IllegalArgumentException("Invalid link file: the specified file doesn't exist or not a file.");
			
		return resolveShellLink(linkFile);	
	}
	
	private ShellLink
	(
		final File file,
		final String target,
		final String workingDirectory,
		final String arguments,
		final String description
	)
	{
		// m_file is read only by toString and has no getter.
		m_file = file;
		m_target = target;
		m_workingDirectory = workingDirectory;
		m_arguments = arguments;
		m_description = description;
	}

	public String getArguments()
	{
		return m_arguments;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getTarget()
	{
		return m_target;
	}

	public String getWorkingDirectory()
	{
		return m_workingDirectory;
	}

	public String toString()
	{
		// StringBuffer.append writes a null field as the text "null", so partly filled links still
		// print.
		final StringBuffer sb = new StringBuffer();
		
		sb.append("ShellLink : [");
		sb.append(" file = ");
		sb.append(m_file);
		sb.append(" target = ");
		sb.append(m_target);
		sb.append(" working directory = ");
		sb.append(m_workingDirectory);
		sb.append(" arguments = ");
		sb.append(m_arguments);
		sb.append(" description = ");
		sb.append(m_description);
		sb.append("]");
		
		return sb.toString();	
	}

	/**
	 * Both natives are implemented in the library loaded by the static block and report failures
	 * as IOException.
	 */
	private native static ShellLink createShellLink(final File linkFile, final File target, final String workingDirectory, final String arguments, final String description)
		throws IOException;
	
	private native static ShellLink resolveShellLink(final File linkFile)
		throws IOException;

	private String m_target;
	private String m_workingDirectory;
	private String m_arguments;
	private String m_description;
	
	private File m_file;
}
