package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This service provides access to the content of Core Foundation 
 * Property List files (.plist) found on Mac OS.
 */
public class GSMacPropertyListService extends GSService
{
	public static final String NAME = GSMacPropertyListService.class.getName();
	
	private File m_homeDirectory;
	
	
	/**
	 * {@inheritDoc}
	 */
	public void init(File homeDirectory)
	{
		// Before init, m_homeDirectory is null, and plutil then resolves against the working
		// directory.
		m_homeDirectory = homeDirectory;
	}
	
	/**
	 * Opens a property list file by converting a temporary copy of it
	 * to xml format with the plutil tool found in the home directory.
	 */
	public GSMacPropertyList openPropertyList(String propertyListFile) throws IOException
	{
		// Parameter check.
		if (propertyListFile == null || propertyListFile.length() == 0)
			throw new IllegalArgumentException("Invalid property list file.");
		
		File srcFile = new File(propertyListFile);
		if (srcFile.exists() == false || srcFile.isFile() == false)
			throw new IllegalArgumentException("Invalid property list file. The specified file doesn't exist or not a file.");
		
		// plutil -convert rewrites its input in place, so the conversion runs on a temp copy and
		// the caller's file stays unchanged.
		File tmpFile = File.createTempFile("plist", ".plist");
		tmpFile.deleteOnExit();

		InputStream is = null;
		OutputStream os = null;
		
		try
		{
			byte[] buffer = new byte[4096];
			int read = 0; 
			
			is = new BufferedInputStream(new FileInputStream(srcFile), 65536);
			os = new BufferedOutputStream(new FileOutputStream(tmpFile), 65536);
			
			// read returns -1 only at end of file. Zero cannot occur because the buffer is never
			// empty.
			while((read = is.read(buffer)) >= 0)
				os.write(buffer, 0, read);
			
			os.flush();
		}
		finally
		{
			if (is != null)
				try { is.close(); } catch (IOException ioex) {}
			
			// Each stream is closed on its own, so a failed close of one still closes the other.
			if (os != null)
				try { os.close(); } catch (IOException ioex) {}
		}

		// Make the plutil binary executable.
		Process chmodProcess = Runtime.getRuntime().exec(new String[] { "/bin/chmod", "u+x", (new File(m_homeDirectory, "plutil")).getAbsolutePath() });
		// chmod runs on every open. A nonzero exit aborts before plutil runs, while an interrupted
		// wait is ignored and execution continues.
		if (chmodProcess != null)
		{
			try
			{
				if (chmodProcess.waitFor() != 0)
					throw new IOException("Failed to grant exec access on plutil tool.");
			}
			catch (InterruptedException iex)
			{
			}
		}
		
		// Execute the plutil "binary" to convert the property list file to an xml format.
		Process plutilProcess = Runtime.getRuntime().exec(new String[] { (new File(m_homeDirectory, "plutil")).getAbsolutePath(), "-convert", "xml1", tmpFile.getAbsolutePath() });
		if (plutilProcess != null)
		{
			try
			{
				// A nonzero plutil exit is reported as an IOException. As with chmod, an
				// interrupted wait is ignored.
				if (plutilProcess.waitFor() != 0)
					throw new IOException("Failed to convert the specified property list file to xml format.");
			}
			catch (InterruptedException iex)
			{
			}
		}
		
		if (!tmpFile.exists())
			throw new IOException("Failed to open the specified property list file.");
		
		// The returned list wraps the converted temp copy, not propertyListFile.
		return new GSMacPropertyList(tmpFile);
	}
}
