package com.bellano.ishield.services;

import com.bellano.ishield.GSService;
import com.bellano.macutils.MacUtils;
import com.bellano.macutils.VolumeInfo;
import com.installshield.util.FileAttributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A utility class to access some extended file and volume handling features on mac platforms.
 */
public class GSMacFileUtilsService extends GSService
{
	/**
	 * The name of this service.
	 */
	public static final String NAME = GSMacFileUtilsService.class.getName();

	/**
	 * The method of calculation for positioning a file icon in the dock
	 * measuring the distance from the beginning.
	 * 
	 * @see #registerFileAsDockIcon(String, String, int, int)
	 */
	public static final int POSITIONMETHOD_FROMBEGINNING = 0x01;

	/**
	 * The method of calculation for positioning a file icon in the dock
	 * measuring the distance from the end.
	 * 
	 * @see #registerFileAsDockIcon(String, String, int, int)
	 */
	public static final int POSITIONMETHOD_FROMEND = 0x02;

	/**
	 * Initializes the service with the installation directory.
	 * 
	 * @param homeDirectory the installation folder of the install tool used to locate the native libraries.
	 */
	public void init(File homeDirectory)
	{
		// This sets a JVM-wide system property to the absolute form of homeDirectory. A later init
		// call overwrites it for every user of the property.
		System.setProperty("macutils.imp.library.path", homeDirectory.getAbsolutePath());
	}

	/**
	 * Converts a Unix path to an equivalent Macintosh HFS style path. The Unix path must be absolute,
	 * that is it must begin with '/'.
	 *
	 * @param path a Unix style absolute path
	 *
	 * @return the equivalent Macintosh HFS style path for the Unix style path specified or <CODE>null</CODE>
	 * if conversion is not possible
	 *
	 * @throws IllegalArgumentException if the path argument is null or empty
	 */
	public String toHfsStylePath(String path)
	{
		// MacUtils is never called with a null or empty path. The documented null return is for
		// paths MacUtils cannot convert.
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid path.");
		}

		return MacUtils.toHfsStylePath(path);
	}

	/**
	 * Converts a Macintosh HFS style path to an equivalent Unix style absolute path.
	 * The Macintosh style path must specify an absolute path, that is it must contain ':' at least once.
	 *
	 * @param path an Macintosh HFS style absolute path
	 *
	 * @return the equivalent Unix style absolute path for the Macintosh path specified or <CODE>null</CODE>
	 * if conversion is not possible
	 *
	 * @throws IllegalArgumentException if the path argument is null or empty
	 */
	public String toUnxStylePath(String path)
	{
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid path.");
		}

		return MacUtils.toUnxStylePath(path);
	}

	/**
	 * Returns the names of the volumes currently mounted and visible in the Finder.
	 *
	 * @return a string array of volume names or <CODE>null</CODE> if an error occured
	 */
	public String[] listVolumes()
	{
		return MacUtils.listVolumes();
	}

	/**
	 * Returns the names of the volumes as listVolumes does, each normalized as the Mac file system
	 * stores names.
	 *
	 * @return a string array of volume names in the order of listVolumes or <CODE>null</CODE> if an
	 * error occured
	 */
	public String[] listVolumesNormalized()
	{
		String[] volumes = MacUtils.listVolumes();
		if (volumes != null)
		{
			for (int i = 0; i < volumes.length; i++)
			{
				volumes[i] = MacUtils.normalize(volumes[i]);
			}
		}
		return volumes;
	}

	/**
	 * Returns the total bytes of storage available on a volume.
	 *
	 * @param volume the name of the volume to investigate
	 *
	 * @return the number of bytes available or zero if the volume was not found
	 */
	public long getVolumeTotalBytes(String volume)
	{
		// An empty name is rejected here rather than returning 0, which would look like "not
		// found".
		if (volume == null || volume.length() == 0)
		{
			throw new IllegalArgumentException("Invalid volume name.");
		}

		VolumeInfo[] volumes = MacUtils.getAllVolumeInfos();
		if (volumes != null && volumes.length > 0)
		{
			for (int i = 0; i < volumes.length; i++)
			{
				// Matching ignores case and the first matching entry wins. A result of 0 means
				// either no match or a volume that reports zero bytes.
				if (volume.equalsIgnoreCase(volumes[i].getVolumeName()))
				{
					return volumes[i].getTotalBytes();
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the unused storage on a volume in bytes.
	 *
	 * @param volume the name of the volume to investigate
	 *
	 * @return the number of bytes available or zero if the volume was not found
	 */
	public long getVolumeFreeBytes(String volume)
	{
		if (volume == null || volume.length() == 0)
		{
			throw new IllegalArgumentException("Invalid volume name.");
		}

		VolumeInfo[] volumes = MacUtils.getAllVolumeInfos();
		if (volumes != null && volumes.length > 0)
		{
			for (int i = 0; i < volumes.length; i++)
			{
				// Same lookup as getVolumeTotalBytes: case-insensitive and first match wins. A 0
				// result cannot tell "not found" from "full".
				if (volume.equalsIgnoreCase(volumes[i].getVolumeName()))
				{
					return volumes[i].getFreeBytes();
				}
			}
		}
		return 0;
	}

	/**
	 * Determines the name of the volume from the Macintosh HFS style path specified,
	 * that is the part before the first ':'.
	 *
	 * @param path an absolute macintosh style path
	 *
	 * @return the name of the volume the path specified belongs to
	 * or <CODE>null</CODE> if the path contains no volume part
	 *
	 * @throws IllegalArgumentException if the path argument is null or empty
	 */
	public String getVolumeFromHfsPath(String path)
	{
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid path.");
		}

		int idx;
		// Requiring idx > 0 makes a leading ':' (a relative HFS path) return null, the same as a
		// path with no ':'. For example, "Disk:Users:a" gives "Disk", while ":Users:a" gives null.
		if ((idx = path.indexOf(':')) > 0)
		{
			return path.substring(0, idx);
		}
		return null;
	}

	/**
	 * Registers a file as a dock icon at the position specified in the macintosh dock.
	 *
	 * @param path the path of the file to register
	 * @param name the name of the icon to register
	 * @param position the position to place the file at
	 * @param positionMethod the calculation method of the position
	 *
	 * @throws IOException if registering the file is not possible
	 * @throws IllegalArgumentException if the file cannot be found or any of the parameters are invalid
	 */
	public void registerFileAsDockIcon(String path, String name, int position, int positionMethod) throws IOException
	{
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid path.");
		}

		// A relative path is checked against the JVM working directory.
		if (!new File(path).exists())
		{
			throw new IllegalArgumentException("Invalid path: the specified file doesn't exist.");
		}

		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("Invalid name.");
		}

		// Maps the public constants to the values passed to MacUtils. This keeps the public
		// constants separate from the native codes, even though both are currently 1 and 2.
		int javaMethod = 0;
		switch (positionMethod)
		{
			case POSITIONMETHOD_FROMBEGINNING:
				javaMethod = MacUtils.POSITIONMETHOD_FROMBEGINNING;
				break;
			case POSITIONMETHOD_FROMEND:
				javaMethod = MacUtils.POSITIONMETHOD_FROMEND;
				break;
			default:
				throw new IllegalArgumentException("Invalid dock icon position method.");
		}

		// The position is checked only after the method is validated, so a bad method is reported
		// first. Zero is accepted.
		if (position < 0)
		{
			throw new IllegalArgumentException("Invalid dock icon position.");
		}
		MacUtils.registerFileAsDockIcon(path, name, javaMethod, position);
	}

	/**
	 * Removes a file or directory from the macintosh dock.
	 *
	 * @param path the pathname or filename of the file or directory to remove
	 *
	 * @throws IOException if removing the entry is not possible
	 * @throws IllegalArgumentException if any of the parameters are invalid
	 */
	public void unregisterFileAsDockIcon(String path) throws IOException
	{
		if (path == null || path.length() == 0)
		{
			// No existence check is made here, unlike registerFileAsDockIcon. A missing entry is
			// left to MacUtils to report.
			throw new IllegalArgumentException("Invalid path.");
		}

		MacUtils.unregisterFileAsDockIcon(path);
	}

	/**
	 * Creates an alias file on the desktop linking to the app, file or folder specified.
	 *
	 * @param name the name of the alias file under the desktop folder
	 * @param command the pathname of the file or folder the link must point to
	 * 
	 */
	public void createDesktopItem(String name, String command) throws IOException
	{
		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("Invalid dektop item name.");
		}

		if (command == null || command.length() == 0)
		{
			throw new IllegalArgumentException("Invalid command path.");
		}

		// When no desktop folder is returned, the method returns without creating anything and
		// without an error.
		File desktop = MacUtils.getDesktopFolder();
		if (desktop != null)
		{
			File sf = File.createTempFile("script", null);
			File tf = File.createTempFile("target", ".txt");
			File pf = File.createTempFile("parent", ".txt");
			File nf = File.createTempFile("name", ".txt");

			// will be deleted automatically on exit
			sf.deleteOnExit();
			tf.deleteOnExit();
			pf.deleteOnExit();
			nf.deleteOnExit();

			// A relative command is resolved against the JVM working directory, not the desktop.
			writeTextFile(tf, new File(command).getAbsolutePath());
			writeTextFile(pf, desktop.getAbsolutePath());
			writeTextFile(nf, name);

			PrintWriter writer = null;
			
			System.out.println("Before writing createdesktopitem");
			System.out.println(":::"+sf.getAbsolutePath()+":::");
			
			try
			{
				// Only the paths of the three temp text files are quoted into the script source;
				// the target, parent and name are read from those files at run time. A quote or
				// backslash in a user-supplied value therefore never becomes script text. Java's
				// "UTF-16" writer emits a byte order mark, so osascript can detect the encoding.
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(sf), "UTF-16"));
				writer.println("tell application \"Finder\"");

				writer.println("set __target_textfile to POSIX file \"" + tf.getAbsolutePath() + "\" as text");
				writer.println("set __target_path to (read (__target_textfile as alias) as Unicode text)");
				writer.println("set __target to POSIX file __target_path as Unicode text");

				writer.println("set __parent_textfile to POSIX file \"" + pf.getAbsolutePath() + "\" as text");
				writer.println("set __parent_path to (read (__parent_textfile as alias) as Unicode text)");
				writer.println("set __parent to POSIX file __parent_path as Unicode text");

				writer.println("set __name_textfile to POSIX file \"" + nf.getAbsolutePath() + "\" as text");
				writer.println("set __name to (read (__name_textfile as alias) as Unicode text)");

				String fileorfolder;
				// The .app test must come before isDirectory. An application bundle is a directory
				// on disk but is aliased as a Finder file, not a folder.
				if (command.endsWith(".app"))
				{
					fileorfolder = "file";
				}
				else if(new File(command).isDirectory())
				{	
					fileorfolder = "folder";
				}
				else
				{
					fileorfolder = "file";
				}

				// The alias takes its name from the name file. The temp file names never appear in
				// the desktop result.
				writer.println("make new alias file to " + fileorfolder + " __target at folder __parent with properties {name:__name as Unicode text}");

				writer.println("end tell");
				writer.println();
				writer.flush();
				if (writer.checkError())
				{
					throw new IOException("Failed to write the script file.");
				}
				
				System.out.println("After flush");
			}
			catch (IOException ioex)
			{
				System.out.println("Some ioexception in createdesktopitem");
				throw ioex;
			}
			finally
			{
				if (writer != null)
				{
					writer.close();
				}
			}

			Process p = null;
			
			try {
				// The script is always run after a fixed 2000 ms pause, which adds two seconds to
				// every call. An interrupt only ends the pause early, and the interrupt flag is
				// not restored.
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				
			}
			
			try
			{
				System.out.println("Before process exec createdesktopitem");
				p = Runtime.getRuntime().exec(new String[] {
					"/usr/bin/osascript", sf.getAbsolutePath()
				});
				System.out.println("After process exec createdesktopitem");
			}
			catch (IOException ioex)
			{
				throw ioex;
			}

			try
			{
				if (p != null)
				{
					// Blocks until osascript exits. The exit code and output are not read, so a
					// Finder error does not reach the caller.
					p.waitFor();
				}
			}
			catch (InterruptedException iex)
			{
				System.out.println("InterruptedException in waitfor");
			}
			
			System.out.println("After wait");
		}
	}	
	
	/**
	 * Creates an alias file in the location specified linking to the app, file or folder specified.
	 *
	 * @param name the name of the alias file under the location folder
	 * @param command the pathname of the file or folder the link must point to
	 * @param location the folder to create the alias file in
	 * 
	 */
	public void createShortcutItem(String name, String command, String location) throws IOException
	{
		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("Invalid dektop item name.");
		}

		if (command == null || command.length() == 0)
		{
			throw new IllegalArgumentException("Invalid command path.");
		}
		if (location == null || location.length() == 0)
		{
			throw new IllegalArgumentException("Invalid location path.");
		}		

		// The temp files live until JVM exit through deleteOnExit, so each call leaves four files
		// in the temp directory until then.
		File sf = File.createTempFile("script", null);
		File tf = File.createTempFile("target", ".txt");
		File pf = File.createTempFile("parent", ".txt");
		File nf = File.createTempFile("name", ".txt");

		// will be deleted automatically on exit
		sf.deleteOnExit();
		tf.deleteOnExit();
		pf.deleteOnExit();
		nf.deleteOnExit();

		writeTextFile(tf, new File(command).getAbsolutePath());
		// Unlike the target, the location is written verbatim, not made absolute, so it must
		// already be a path the script can use.
		writeTextFile(pf, location);
		writeTextFile(nf, name);

		PrintWriter writer = null;
		try
		{
			// The script is written in UTF-16 so that osascript reads the same encoding as the
			// text files.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(sf), "UTF-16"));
			writer.println("tell application \"Finder\"");

			writer.println("set __target_textfile to POSIX file \"" + tf.getAbsolutePath() + "\" as text");
			writer.println("set __target_path to (read (__target_textfile as alias) as Unicode text)");
			writer.println("set __target to POSIX file __target_path as Unicode text");

			writer.println("set __parent_textfile to POSIX file \"" + pf.getAbsolutePath() + "\" as text");
			writer.println("set __parent_path to (read (__parent_textfile as alias) as Unicode text)");
			writer.println("set __parent to POSIX file __parent_path as Unicode text");

			writer.println("set __name_textfile to POSIX file \"" + nf.getAbsolutePath() + "\" as text");
			writer.println("set __name to (read (__name_textfile as alias) as Unicode text)");

			String fileorfolder;
			// The .app test must come before isDirectory, so application bundles are aliased as
			// files rather than folders.
			if (command.endsWith(".app"))
			{
				fileorfolder = "file";
			}
			else if(new File(command).isDirectory())
			{	
				fileorfolder = "folder";
			}
			else
			{
				fileorfolder = "file";
			}

			writer.println("make new alias file to " + fileorfolder + " __target at folder __parent with properties {name:__name as Unicode text}");

			writer.println("end tell");
			writer.println();
			writer.flush();
			if (writer.checkError())
			{
				throw new IOException("Failed to write the script file.");
			}
		}
		catch (IOException ioex)
		{
			throw ioex;
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}

		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(new String[] {
				"/usr/bin/osascript", sf.getAbsolutePath()
			});
		}
		catch (IOException ioex)
		{
			throw ioex;
		}

		try
		{
			if (p != null)
			{
				p.waitFor();
			}
		}
		catch (InterruptedException iex)
		{
		}
	}	

	/**
	 * Removes the shortcut icon from the specified location.
	 *
	 * @param name the name of the shortcut file to remove
	 * @param location the location of the shortcut. e.g. /home/user/Desktop
	 * 
	 */
	public void removeShortcutItem(String name, String location) throws IOException
	{
		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("Invalid dektop item name.");
		}

		if (location == null || location.length() == 0)
		{
			throw new IllegalArgumentException("Invalid location path.");
		}

		// The alias is resolved as location/name. File.delete also removes an empty directory, but
		// not a non-empty one.
		File shortcutFile = new File(location, name);		
		
		System.out.println(location + ">>>"+name);
		
		if(shortcutFile.exists())
		{
			System.out.println("exists");
		}
		else
		{
			System.out.println("does not exist");
		}
		
		// Failure is only printed. The caller gets no exception and no return value, even though
		// IOException is declared.
		if(shortcutFile.delete())
		{
			System.out.println("successfully deleted");
		}
		else
		{
			System.out.println("deleting failed");
		}
	}	
	
	/**
	 * Removes an alias file from the desktop folder.
	 *
	 * @param name the name of the alias or folder to remove
	 *
	 * @throws IOException if removing the file is not possible
	 * @throws IllegalArgumentException if any of the parameters are invalid
	 */
	public void removeDesktopItem(String name) throws IOException
	{
		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("Invalid dektop item name.");
		}
		MacUtils.removeDesktopItem(name);
	}

	/**
	 * Returns the groups of the current user.
	 *
	 * @return the groups of the user or null if an error occured
	 */
	public String[] getCurrentProcessGroups()
	{
		return MacUtils.getCurrentProcessGroups();
	}

	/**
	 * Checks if the current process has admin rights depending on the
	 * groups of the current user.
	 *
	 * @return <CODE>true</CODE> if the user is member of the admin group else <CODE>false</CODE>
	 */
	public boolean hasCurrentProcessAdminPrivilege()
	{
		Process p = null;
		boolean ret = false;

		try
		{
			p = Runtime.getRuntime().exec("id -p");

			// Stdout is read to EOF before waitFor, so the child cannot block on a full output
			// pipe.
			final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;
			while ((line = input.readLine()) != null)
			{
				// The regex "\\ " splits on single spaces only. Repeated spaces yield empty
				// tokens, which never match. A token joined to other text by a tab never equals
				// "admin".
				String[] groups = line.split("\\ ");
				for (int i = 0; i < groups.length; i++)
				{
					if (groups[i].equals("admin"))
					{
						ret = true;
						break;
					}
				}
				if (ret)
				{
					break;
				}
			}
			input.close();
		}
		catch (IOException ioex)
		{
		}

		try
		{
			if (p != null)
			{
				p.waitFor();
			}
		}
		catch (InterruptedException iex)
		{
		}
		return ret;
	}

	/**
	 * Checks if the path specified is a symbolic link.
	 *
	 * @param path the path of the file to check
	 *
	 * @return <CODE>true</CODE> if the file path specified is a symbolic link else <CODE>false</CODE>
	 *
	 * @throws IllegalArgumentException if the path argument is null or empty
	 */
	public boolean isSymbolicLink(String path)
	{
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid file path.");
		}
		return MacUtils.isSymbolicLink(path);
	}

	/**
	 * Returns the pathname of a symbolic link's target.
	 *
	 * @param link the pathname of the link to check
	 *
	 * @return the pathname the link points to
	 * 
	 * @throws IOException if the link is invalid or the target is not reachable
	 * @throws IllegalArgumentException if the link argument is null or empty
	 */
	public String getSymbolicLinkTarget(String link) throws IOException
	{
		if (link == null || link.length() == 0)
		{
			throw new IllegalArgumentException("Invalid link path.");
		}
		return MacUtils.getSymbolicLinkTarget(link);
	}

	/**
	 * Creates a symbolic link on the given path that points to the specified
	 * target file or directory.
	 *
	 * @param link the pathname to create the link at
	 * @param target the existing file the link will point to
	 *
	 * @throws IOException if the creating the symbolic link is not possible
	 * @throws IllegalArgumentException if any of the parameters are invalid
	 */
	public void createSymbolicLink(String link, String target) throws IOException
	{
		if (link == null || link.length() == 0)
		{
			throw new IllegalArgumentException("Invalid link path.");
		}
		if (target == null || target.length() == 0)
		{
			throw new IllegalArgumentException("Invalid target path.");
		}
		MacUtils.createSymbolicLink(target, link);
	}

	/**
	 * Deletes a symbolic link from the file system if it exists.
	 *
	 * @param link the pathname of a symbolic link
	 *
	 * @return <CODE>true</CODE> if the link was successfully deleted else
	 * <CODE>false</CODE>
	 *
	 * @throws IOException if removing the symbolic link is not possible
	 * @throws IllegalArgumentException if the link argument is null or empty
	 */
	public boolean removeSymbolicLink(String link) throws IOException
	{
		if (link == null || link.length() == 0)
		{
			throw new IllegalArgumentException("Invalid link path.");
		}
		return MacUtils.removeSymbolicLink(link);
	}

	/**
	 * Checks if the path specified points to a file or directory having the
	 * bundle bit set.
	 *
	 * @param path the pathname of a file or directory
	 *
	 * @return <CODE>true</CODE> if the file path specified has the bundle bit set else <CODE>false</CODE>
	 *
	 * @throws IOException if the bundle bits couldn't be obtained from the file
	 * @throws IllegalArgumentException if the path argument is null or empty
	 */
	public boolean hasBundleBit(String path) throws IOException
	{
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid path.");
		}
		return MacUtils.hasBundleBit(path);
	}

	/**
	 * Sets the bundle status of a file or directory.
	 *
	 * @param path the path to the file or directory is to set the bundle status for
	 * @param bundle true to set the file to be a bundle, false to restore it
	 *
	 * @throws IOException if changing the bundle status of the path specified is not possible
	 * @throws IllegalArgumentException if the path argument is null or empty
	 */
	public void setBundleBit(String path, boolean bundle) throws IOException
	{
		if (path == null || path.length() == 0)
		{
			throw new IllegalArgumentException("Invalid path.");
		}
		MacUtils.setBundleBit(path, bundle);
	}

	/**
	 * The access rights of a file or directory: read, write and execute for its owner, its group
	 * and others, as the attribute flags 0400, 0200, 0100, 040, 020, 010, 04, 02 and 01.
	 *
	 * @param file the file to investigate
	 *
	 * @return the access rights of the file
	 *
	 * @throws IOException if the access rights cannot be read
	 */
	public FileAttributes getFileAttributes(File file) throws IOException
	{
		boolean[] access = MacUtils.getFileAttributes(file.getAbsolutePath());
		if (access == null)
		{
			throw new IOException("Failed to read the attributes of " + file);
		}

		int attributes = 0;
		for (int i = 0; i < ACCESS_FLAGS.length; i++)
		{
			if (access[i])
			{
				attributes |= ACCESS_FLAGS[i];
			}
		}
		FileAttributes fileAttributes = new FileAttributes();
		fileAttributes.setAttributes(attributes);
		return fileAttributes;
	}

	/**
	 * Sets the access rights of a file or directory as getFileAttributes returns them.
	 *
	 * @param file the file to change
	 * @param attributes the access rights to set
	 */
	public void setFileAttributes(File file, FileAttributes attributes)
	{
		boolean[] access = new boolean[ACCESS_FLAGS.length];
		for (int i = 0; i < ACCESS_FLAGS.length; i++)
		{
			access[i] = attributes.getAttributeState(ACCESS_FLAGS[i]);
		}
		MacUtils.setFileAttributes(file.getAbsolutePath(), access[0], access[1], access[2], access[3], access[4], access[5], access[6], access[7], access[8]);
	}

	/**
	 * The attribute flags of the access rights, in the order of MacUtils' arguments.
	 */
	private static final int[] ACCESS_FLAGS = { 0400, 0200, 0100, 040, 020, 010, 04, 02, 01 };

	/**
	 * Writes with print, not println, so no trailing newline becomes part of the value the script
	 * reads "as Unicode text". A failed write throws IOException.
	 */
	private static final void writeTextFile(File file, String text) throws IOException
	{
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-16"));
			writer.print(text);
			writer.flush();
			if (writer.checkError())
			{
				throw new IOException("Failed to write " + file.getAbsolutePath());
			}
		}
		catch (IOException ioex)
		{
			throw ioex;
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}
	}
}
