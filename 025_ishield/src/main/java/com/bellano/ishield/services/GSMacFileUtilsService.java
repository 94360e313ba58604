package com.bellano.ishield.services;

import com.bellano.ishield.GSService;
import com.bellano.macutils.MacUtils;
import com.bellano.macutils.VolumeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * This service provides methods for performing various Mac OS-specific
 * file-related tasks.
 */
public class GSMacFileUtilsService extends GSService
{
	public static final String NAME = GSMacFileUtilsService.class.getName();
	
	/**
	 * The position is expressed in number of "width of one item in the dock" from the beginning of the dock.
	 * For example 0 means the very left item of the dock.
	 */
	public static final int	POSITIONMETHOD_FROMBEGINNING = 1;
	
	/**
	 * The position is expressed in number of "widths of one item in the dock" from the end of the dock.
	 * For example 0 means the very right item of the dock.
	 */
	public static final int POSITIONMETHOD_FROMEND = 2;
	
	
	/**
	 * {@inheritDoc}
	 */
	public void init(File homeDirectory)
	{
		// Each call replaces this system property with the absolute path of the given home
		// directory.
		System.setProperty("macutils.imp.library.path", homeDirectory.getAbsolutePath());
	}
	
	/**
	 * Converts a Unix-style absolute path string to the corresponding
	 * HFS-style absolute path string (expressed using a full volume
	 * name prefix and Mac OS path delimiters ':').
	 * 
	 * @param path The (absolute) Unix-style path to convert.
	 * 
	 * @return The converted HFS-style path.
	 */
	public String toHfsStylePath(String path)
	{
		// Parameter check.
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		return MacUtils.toHfsStylePath(path);
	}
	
	/**
	 * Converts an absolute path string (expressed using a full volume
	 * name prefix and Mac OS path delimiters ':') to the corresponding
	 * Unix-style absolute path string.
	 * 
	 * @param path The (absolute) HFS-style path to convert.
	 * 
	 * @return The converted Unix-style path.
	 */
	public String toUnxStylePath(String path)
	{
		// Parameter check.
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		return MacUtils.toUnxStylePath(path);
	}

	/**
	 * Returns the list of volumes.
	 * 
	 * @return The list of volumes or null if an error occured.
	 */
	public String[] listVolumes()
	{
		return MacUtils.listVolumes();
	}
	
	/**
	 * Returns the number of total bytes of the given volume.
	 * 
	 * @param volume The name of the volume.
	 * 
	 * @return The number of total bytes of the given volume, or 0 if the volume is not found.
	 */
	public long getVolumeTotalBytes(String volume)
	{
		// Stays 0 when the volume list is null, is empty or has no match, so callers cannot tell
		// "not found" from a zero-size volume.
		long bytes = 0;
		
		// Parameter check.
		if (volume == null || volume.length() == 0)
			throw new IllegalArgumentException("Invalid volume name.");
		
		VolumeInfo[] volumeInfos = MacUtils.getAllVolumeInfos();
		if (volumeInfos != null && volumeInfos.length > 0)
		{
			for (int i = 0; i < volumeInfos.length; i++)
			{
				// Names match ignoring case, and the first match in list order wins.
				if (volume.equalsIgnoreCase(volumeInfos[i].getVolumeName()))
					return volumeInfos[i].getTotalBytes();
			}
		}
		
		return bytes;
	}

	/**
	 * Returns the number of free bytes of the given volume.
	 * 
	 * @param volume The name of the volume.
	 * 
	 * @return The number of free bytes of the given volume, or 0 if the volume is not found.
	 */
	public long getVolumeFreeBytes(String volume)
	{
		// Stays 0 when the volume list is null, is empty or has no match, so "not found" looks the
		// same as a full volume.
		long bytes = 0;
		
		// Parameter check.
		if (volume == null || volume.length() == 0)
			throw new IllegalArgumentException("Invalid volume name.");
		
		VolumeInfo[] volumeInfos = MacUtils.getAllVolumeInfos();
		if (volumeInfos != null && volumeInfos.length > 0)
		{
			for (int i = 0; i < volumeInfos.length; i++)
			{
				if (volume.equalsIgnoreCase(volumeInfos[i].getVolumeName()))
					return volumeInfos[i].getFreeBytes();
			}
		}
		
		return bytes;
	}

	/**
	 * Extracts the volume part from a Mac OS (Hfs-style) full-path.
	 * 
	 * @param path The HFS-path (using ':' for path delimiter).
	 * 
	 * @return The volume part or null if the path doesn't start with the volume name.
	 */
	public String getVolumeFromHfsPath(String path)
	{
		int colonIndex;
		
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		// The test is "> 0", not ">= 0", so a path starting with ':' gives null, as does one
		// without a colon. For example, "Data:Users:me" gives "Data".
		if ((colonIndex = path.indexOf(':')) > 0)
			return path.substring(0, colonIndex);
		else
			return null;
	}

	/**
	 * Adds a new tile to the system dock with the specified link, name and position.
	 * 
	 * @param path The pathname of the file that the new dock tile will represent. 
	 * @param name The name of the dock tile.
	 * @param position May denote horizontal or vertical order position. (The former if the dock is at the bottom, the latter otherwise.)
	 * @param positionMethod One of the position method constans.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public void registerFileAsDockIcon(String path, String name, int position, int positionMethod) throws IOException
	{
		// Parameter check.
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		// Only registration requires the file to exist. Unregistering accepts a path that is no
		// longer on disk.
		if (!(new File(path)).exists())
			throw new IllegalArgumentException("Invalid path: the specified file doesn't exist.");
		
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("Invalid name.");
		
		// Public constants are mapped explicitly to the codes MacUtils receives. Any value other
		// than the two constants, including 0, is rejected.
		int iPositionMethod = 0;
		
		// Convert position method to the internal codes.
		switch (positionMethod)
		{
			case POSITIONMETHOD_FROMBEGINNING:
				iPositionMethod = 1;
				break;
			case POSITIONMETHOD_FROMEND:
				iPositionMethod = 2;
				break;
			default:
				throw new IllegalArgumentException("Invalid dock icon position method.");
		}
		
		// Zero is valid and means the first tile from the chosen end. Only negative positions are
		// rejected.
		if (position < 0)
			throw new IllegalArgumentException("Invalid dock icon position.");
		
		MacUtils.registerFileAsDockIcon(path, name, position, iPositionMethod);
	}
	
	/**
	 * Removes the specified tile from the system dock.
	 * 
	 * @param path The pathname of the file that the dock tile represents.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public void unregisterFileAsDockIcon(String path) throws IOException
	{
		// Parameter check.
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		MacUtils.unregisterFileAsDockIcon(path);		
	}

	/**
	 * Creates an alias on the desktop to the given file path.
	 * 
	 * @param name The name of the desktop item to create.
	 * @param path The file path that the created item will refer to.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public void createDesktopItem(String name, String path) throws IOException
	{
		File scriptFile;
		File targetFile;
		File parentFile;
		File nameFile;
		PrintWriter writer = null;
		
		// Parameter check.
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("Invalid dektop item name.");
		
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid command path.");
		
		// Get the current user's desktop folder.
		File desktopFolder = MacUtils.getDesktopFolder();
		// When no desktop folder is found, nothing is created and no error is reported.
		if (desktopFolder != null)
		{
			// Create temporary files to pass the file path and name data
			// to the AppleScript code without having to be worried about 
			// escaping special characters.
			scriptFile = File.createTempFile("script", null);
			targetFile = File.createTempFile("target", ".txt");
			parentFile = File.createTempFile("parent", ".txt");
			nameFile = File.createTempFile("name", ".txt");
			
			// The files are kept until the JVM exits because exec does not wait for osascript.
			// Deleting them here could remove them before the script reads them.
			scriptFile.deleteOnExit();
			targetFile.deleteOnExit();
			parentFile.deleteOnExit();
			nameFile.deleteOnExit();
			
			// Store the file path and name data inside the temporary files.
			writeTextFile(targetFile, new File(path).getAbsolutePath());
			writeTextFile(parentFile, desktopFolder.getAbsolutePath());
			writeTextFile(nameFile, name);
			
			try
			{
				// Write the AppleScript's content into the script file.
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(scriptFile), "UTF-16"));
				
				writer.println("tell application \"Finder\"");
				// Only temp file paths go into the script text. The target, desktop and name
				// values are read from files, so quotes in them cannot break the AppleScript.
				writer.println("set __target_textfile to POSIX file \"" + targetFile.getAbsolutePath() + "\" as text");
				writer.println("set __target_path to (read (__target_textfile as alias) as Unicode text)");
				writer.println("set __target to POSIX file __target_path as Unicode text");
				writer.println("set __parent_textfile to POSIX file \"" + parentFile.getAbsolutePath() + "\" as text");
				writer.println("set __parent_path to (read (__parent_textfile as alias) as Unicode text)");
				writer.println("set __parent to POSIX file __parent_path as Unicode text");
				writer.println("set __name_textfile to POSIX file \"" + nameFile.getAbsolutePath() + "\" as text");
				writer.println("set __name to (read (__name_textfile as alias) as Unicode text)");
				writer.println("make new alias file to file __target at folder __parent with properties {name:__name as Unicode text}");
				writer.println("end tell");
				writer.println();
				writer.flush();
				if (writer.checkError())
					throw new IOException("Failed to write the script file.");
			}
			catch (IOException ioex)
			{
				throw ioex;
			}
			finally
			{
				if (writer != null)
					writer.close();
			}
			
			// osascript runs in the background. The method returns before the alias exists, and
			// the script's exit status is never checked.
			try
			{
				// Execute the AppleScript file.
				Runtime.getRuntime().exec(new String[]{ "/usr/bin/osascript", scriptFile.getAbsolutePath() });
			}
			catch (IOException ioex)
			{
				throw ioex;
			}
		}
	}

	/**
	 * Removes a desktop item from the desktop.
	 * 
	 * @param name The file item's name.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public void removeDesktopItem(String name) throws IOException
	{
		// Parameter check.
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("Invalid dektop item name.");
		
		MacUtils.removeDesktopItem(name);		
	}
	
	/**
	 * Returns the names of the groups of the current user.
	 * 
	 * @return The names of the groups of the current user or null if an error occured.
	 */
	public String[] getCurrentProcessGroups()
	{
		return MacUtils.getCurrentProcessGroups();
	}
	
	/**
	 * Checks whether the current user has administrator privileges.
	 * 
	 * @return true if the current user has administrator privileges, false otherwise.
	 */
	public boolean hasCurrentProcessAdminPrivilege()
	{
		// Null or empty group lists count as no admin rights.
		String[] groups = MacUtils.getCurrentProcessGroups();
		if (groups != null && groups.length > 0)
		{
			for (int i = 0; i < groups.length; i++)
			{
				// The group must be named exactly "admin", compared case-sensitively.
				if (groups[i].equals("admin"))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks whether the specified file represents a symbolic link.
	 *
	 * @param path The file path to check.
	 *
	 * @return true, if the file mentioned is a symbolic link; false otherwise
	 */
	public boolean isSymbolicLink(String path)
	{
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid file path.");
		
		return MacUtils.isSymbolicLink(path);
	}
	
	/**
	 * Returns the target path of a symbolic link.
	 *
	 * @param link The path of the symbolic link.
	 *
	 * @return The target path of a symbolic link.
	 */
	public String getSymbolicLinkTarget(String link) throws IOException
	{
		if (link == null || link.length() == 0)
			throw new IllegalArgumentException("Invalid link path.");

		return MacUtils.getSymbolicLinkTarget(link);
	}
	
	/**
	 * Creates a symbolic link.
	 *
	 * @param link The path of the symbolic link to create.
	 * @param target The target of the symbolic link to create.
	 */
	public void createSymbolicLink(String link, String target) throws IOException
	{
		if (link == null || link.length() == 0)
			throw new IllegalArgumentException("Invalid link path.");
		
		if (target == null || target.length() == 0)
			throw new IllegalArgumentException("Invalid target path.");

		MacUtils.createSymbolicLink(link, target);
	}
	
	/**
	 * Removes a symbolic link.
	 *
	 * @param link The path of the symbolic link to remove.
	 */
	public boolean removeSymbolicLink(String link) throws IOException
	{
		if (link == null || link.length() == 0)
			throw new IllegalArgumentException("Invalid link path.");

		return MacUtils.removeSymbolicLink(link);
	}
	
	/**
	 * Quries the bundle bit of a file.
	 *
	 * @param path The full path of the file.
	 *
	 * @return true if the file has bundle bit; false otherwise.
	 */
	public boolean hasBundleBit(String path) throws IOException
	{
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		return MacUtils.hasBundleBit(path);		
	}
	
	/**
	 * Sets the bundle bit on an application.
	 *
	 * @param path The full path of the application.
	 * @param bundled To indicate if we have to set the bundle bit or not (so the function
	 * 		  can also act to reset the bundle bit if necessary).
	 */
	public void setBundleBit(String path, boolean bundled) throws IOException
	{
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Invalid path.");
		
		MacUtils.setBundleBit(path, bundled);
	}
	
	
	// ---- private methods
	
	private static final void writeTextFile(File file, String text) throws IOException
	{
		PrintWriter writer = null;
		
		try
		{
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-16"));
			// print rather than println, so the file holds exactly the text with no trailing line
			// break. That is the value the script reads back.
			writer.print(text);
			writer.flush();
			if (writer.checkError())
				throw new IOException("Failed to write " + file.getAbsolutePath());
		}
		catch (IOException ioex)
		{
			throw ioex;
		}
		finally
		{
			if (writer != null)
				writer.close();
		}
	}
}
