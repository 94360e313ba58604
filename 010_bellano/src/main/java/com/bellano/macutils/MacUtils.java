package com.bellano.macutils;

import java.io.File;
import java.io.IOException;

/**
 * An utility class that offers an interface to different low-level Mac OS X
 * functions. Those functions can be either the Mac OS X platform-specific
 * versions of the standard IM API, or functions that are straightly related to
 * the Mac OS X platform, like Dock icons, etc.
 * 
 * @see VolumeInfo
 */
public class MacUtils
{
    /**
     * Position method that counts the dock position from the beginning.
     */
    public static final int POSITIONMETHOD_FROMBEGINNING = 1;

    /**
     * Position method that counts the dock position from the end.
     */
    public static final int POSITIONMETHOD_FROMEND = 2;

    // /////////////////////////////////////////////
    // Native loader ///////////////////////////////
    // /////////////////////////////////////////////
    static
    {
        // The class initializer runs once, before any native method below can be called, so every
        // entry point depends on this load succeeding. When the property
        // "macutils.imp.library.path" is set, its value is taken as a directory and the file is
        // looked up only there; java.library.path is then not searched. System.load accepts only
        // an absolute path, so a relative directory is resolved against the working directory by
        // getAbsolutePath. System.mapLibraryName adds the platform's prefix and suffix, so
        // "GSMacUtils" becomes a name such as "libGSMacUtils.dylib" on macOS. When the property is
        // unset, System.loadLibrary searches java.library.path for that same mapped name. If
        // either call fails, the UnsatisfiedLinkError escapes class initialization. Any later use
        // of MacUtils in the same class loader then fails with NoClassDefFoundError instead of
        // retrying the load.
        if (System.getProperty("macutils.imp.library.path") != null)
            System.load(new File(System.getProperty("macutils.imp.library.path"),
                System.mapLibraryName("GSMacUtils")).getAbsolutePath());
        else
            System.loadLibrary("GSMacUtils");
    }

    // /////////////////////////////////////////////
    // Private constructor /////////////////////////
    // /////////////////////////////////////////////
    private MacUtils() {
        //nothing
    }
    
    // /////////////////////////////////////////////
    // Native methods //////////////////////////////
    // /////////////////////////////////////////////

    /**
     * Creates an POSIX-style path from an HFS-style one.
     * <p>
     * If passed NULL, the function returns a string of size 0 (instead of a real
     * NULL).<br>
     * If passed some invalid path (eg. one not corresponding to the standard mac-os
     * path formatting rules), the function will simply convert the colons to slashes,
     * because then it thinks the string is already in UNIX format.
     * <p>
     * 
     * @param inHfsPath
     *            The HFS-formatted path (as passed by the front-end)
     * @return The converted path
     */
    public static native String toUnxStylePath(String inHfsPath);

    /**
     * Creates an HFS-style path from an POSIX-style one.
     * 
     * @param inPosixPath
     *            The POSIX-formatted path
     * @return The HFS-formatted version of the inPosixPath
     */
    public static native String toHfsStylePath(String inPosixPath);

    /**
     * Returns an array of strings, one string giving the mount point of each volume
     * mounted on the system.
     * 
     * @return An array of strings, one string giving the mount point of each volume
     *         mounted on the system
     */
    public static native String[] listVolumes();

	/**
	 * Returns an array of {@link VolumeInfo} objects, corresponding to the currently
	 * registered volumes. These values are more fresh as the ones returned by the 
	 * listVolumes() function.
	 * 
	 * @return An array of {@link VolumeInfo} objects - one object for each registered
	 *         filesystem volume
	 */
	public static native VolumeInfo[] getAllVolumeInfos();

    /**
     * Registers a certain file to be an item in the Mac's dock. This means that a
     * corresponding icon will be placed near the trash icon in the dock.
     * <p>
     * The file can either be a folder or a regular file (or a package, besides every
     * other supported file-system object). However, registering some non-existent file
     * will actually create that file.
     * <p>
     * Every dock item (icon thing) gets a name that identifies it. The name can be
     * numeric or alphanumeric. You can provide suggestions for the naming. However,
     * when registering several files, the program would insert several duplicates, so
     * instead, it will come up with some other name for you, based on your suggestion.
     * By default (since you can't manually specify the names of the registered icons),
     * it will be some integer like 0, 1,...<br>
     * Use unregisterFileAsDockIcon() to delete that icon later.
     * 
     * @param absFilePath
     *            The absolute path to the file that has to be registered
     * @param itemName
     *            The registered name that will be unique for that file and can be
     *            used for unregistering later on
     * @param withPositionMethod
     *            Must be called with one of the following values:
     *            <ul>
     *            <li> {@link #POSITIONMETHOD_FROMBEGINNING} = 1 - the same as AFTER
     *            in the menus</li>
     *            <li> {@link #POSITIONMETHOD_FROMEND} = 2 - the same as BEFORE in
     *            the menus</li>
     *            </ul>
     * @param withRelative
     *            an integer giving the number of the mapped one. If the position
     *            method is FROMBEGINNING, then 0 means the very beginning and n means
     *            the item with id n. <br>
     *            If the position method is FROMEND, then 0 means the very end and
     *            (n+1) means the item with (fromBeginning-)id n.
     * 
     * @throws IOException
     */
    public static native void registerFileAsDockIcon(String absFilePath,
                                             String itemName,
                                             int withPositionMethod,
                                             int withRelative) throws IOException;

    /**
     * Unregisters and removes an icon from the dock that was registered using
     * registerFileAsDockIcon().
     */
    public static native void unregisterFileAsDockIcon(String itemName)
            throws IOException;

    /**
     * Accesses the Finder to retrieve the absolute path to the users desktop folder.
     * <p>
     * 
     * @return <code>null</code> if could not find folder
     * @throws IOException
     */
    public static native File getDesktopFolder() throws IOException;

    /**
     * Accesses the Finder to create an alias to an existing file with a specified name
     * on the desk top.
     * <p>
     * 
     * @param path
     *            An absolute path to the file (whose alias will be created).
     * @param aliasName
     *            The desired name of the alias file.
     * @throws IOException
     */
    public static native void createDesktopItem(String path, String aliasName)
            throws IOException;

    /**
     * Accesses the Finder to delete an item with the specified name.
     * <p>
     * 
     * @param aliasName
     *            The name of the item that has to be deleted
     * @throws IOException
     */
    public static native void removeDesktopItem(String aliasName)
            throws IOException;

    /**
     * Returns all POSIX groups the process is a member of.
     * 
     * @return All POSIX groups the process is a member of
     */
    public static native String[] getCurrentProcessGroups();

    /**
     * Returns whether the file at path is a symbolic link.
     * 
     * @param path The path to the file.
     * @return true if the file is a symbolic link.
     */
    public static native boolean isSymbolicLink(String path);
    
	/**
	 * Returns the destination of the symbolic link.
	 *
	 * @param link The pathname of the symbolic link.
	 * @return The pathname of the actual file or directory.
	 * @throws IOException if canonicalization fails for some reason.
	 */
	public static native String getSymbolicLinkTarget( String link ) throws IOException;
	
	/**
	 * Creates a symbolic link.
	 *
	 * @param target The pathname of the actual file or directory.
	 * @param link The pathname of the symbolic link.
	 * @throws IOException if canonicalization fails for some reason.
	 */
    public static native void createSymbolicLink(String target, String link) throws IOException;

    /**
	 * Removes a symbolic link.
	 *
	 * @param path The pathname of the symbolic link. Give absolute or relative
	 *        path to the current working directory.
	 * @return true if successful.
	 * @throws IOException if canonicalization fails for some reason.
	 */
    public static native boolean removeSymbolicLink(String path) throws IOException;

    /**
     * Returns wherher the file at path has the bundle bit set.
     * 
     * @param path The path to the file
     * @return true if the file has the bundle bit set.
     * @throws IOException
     */
    public static native boolean hasBundleBit(String path) throws IOException;

    /**
	 * Sets the bundle bit of the file at the given path.
	 * 
	 * @param path
	 *            The path to the file.
	 * @param value
	 *            The value to set the bundle bit to (<code>true</code> to set,
	 *            <code>false</code> to clear).
	 * @throws IOException
	 */
    public static native void setBundleBit(String path, boolean value) throws IOException;
    
    /**
     * Normalizes the given path string and returns the result.
     * <p>
     * The difference between normalize() and a path in a File is that it will remove
     * symbolic links and convert unicode composed characters to decomposed characters.
     * 
     * @param absolutePath The path to normalize
     * @return The normalized path
     */
    public native static String normalize(String absolutePath);

}
