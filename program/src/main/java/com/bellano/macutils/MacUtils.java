package com.bellano.macutils;

import java.io.File;
import java.io.IOException;

//==============================================================================
public class MacUtils
//==============================================================================
{
    /**
     * Values for the POSITIONMETHOD argument of registerFileAsDockIcon. They say whether position
     * counts from the start or the end; only the native side reads them.
     */
    public static final int POSITIONMETHOD_FROMBEGINNING = 1;
    public static final int POSITIONMETHOD_FROMEND = 2;
    
	/**
	 * Runs once when the class is first initialized, so the library is loaded before any native
	 * method here can be called. If loading fails, the UnsatisfiedLinkError escapes class
	 * initialization and later uses of the class fail with NoClassDefFoundError.
	 */
	static
	{
		// When macutils.imp.library.path is set, System.load needs an absolute file path, so the
		// platform-specific file name from mapLibraryName is joined to that directory. Otherwise
		// loadLibrary searches java.library.path.
		if ( System.getProperty ("macutils.imp.library.path") != null )
            System.load (new File (System.getProperty ("macutils.imp.library.path"), System.mapLibraryName ("GSMacUtils")).getAbsolutePath());
        else
            System.loadLibrary ("GSMacUtils");
    }
  
	/*
  	 *  converts a Unix style path into HFS style
	 */
    public static native String toHfsStylePath (String unixStylePath);
    
	/*
  	 *  converts a HFS style path into Unix style
	 */
    public static native String toUnxStylePath (String hfsStylePath);
    
	/*
  	 *  lists the mounted volumes
	 */
    public static native String[] listVolumes();
    
	/*
  	 *  get information on the volumes
	 */
    public static native VolumeInfo[] getAllVolumeInfos();
    
	/*
  	 *  registers an item to be an icon on the right side of the Dock
	 */
    public static native void registerFileAsDockIcon (String filePath, String swingID, int POSITIONMETHOD, int position) throws IOException;

	/*
  	 *  removes the icon from the Dock
	 */
    public static native void unregisterFileAsDockIcon (String swingID) throws IOException;
    /*
  	 *  returns the special Desktop folder
	 */
    public static native File getDesktopFolder () throws IOException;

	/*
  	 *  resolves the location of the alias file to which the aliasPath is the full path
	 */
    public static native String getShortcutPath (String aliasPath) throws IOException;

	/*
  	 *  creates an alias file on the Desktop for the given filePath with the given name
	 */
    public static native void createDesktopItem (String filePath, String name) throws IOException;

	/*
  	 *  removes an alias file on the Desktop for the given filePath
	 */
    public static native void removeDesktopItem (String filePath) throws IOException;

	/*
  	 *  creates an alias file in the folder specified by filePath
	 */
    public static native void createShortcutItem (String targetPath, String name, String filePath) throws IOException;

	/*
  	 *  removes an alias
	 */
    public static native void removeShortcutItem (String directory, String name) throws IOException;

	/*
  	 *  returns the groups owning the current process
	 */
    public static native String[] getCurrentProcessGroups ();
    
	/*
  	 *  determines whether the filePath is a symbolic link
	 */
    public static native boolean isSymbolicLink (String filePath);
    
	/*
  	 *  resolves the symbolic link linkPath
	 */
    public static native String getSymbolicLinkTarget (String linkPath) throws IOException;

	/*
  	 *  creates a symbolic link
	 */
    public static native void createSymbolicLink (String originalPath, String newPath) throws IOException;

	/*
  	 *  removes a symbolic link
	 */
    public static native boolean removeSymbolicLink (String path) throws IOException;

    public static native boolean hasBundleBit (String filePath) throws IOException;

    public static native void setBundleBit (String filePath, boolean inActive) throws IOException;    
    
 	/*
  	 *  normalizes a path
	 */
    public static native String normalize (String path);
 	
    /*
     * returns whether the given application is running
     */    
    public static native boolean isAppRunning (String appID) throws IOException;
    
    /*
     * returns the folder for the given path
     */
    public static native String getFolder(String path);

    /*
     * lets the user choose a folder in a chooser with the given title and button texts
     */
    public static native String getFolder(String title, String okText, String cancelText);
    
    /*
     * returns an array with attributes of the given file
     */
    public static native boolean[] getFileAttributes (String path);
    
    /* 
     * sets the attributes of the file
     */
    public static native void setFileAttributes(String filePath, boolean userReadAccess, boolean userWriteAccess, boolean userExecAccess, boolean groupReadAccess, boolean groupWriteAccess, boolean groupExecAccess, boolean otherReadAccess, boolean otherWriteAccess, boolean otherExecAccess);

    /*
     * return the owner of the given file
     */
    public static native String getFileOwner(String path);
    
    /*
     * it sets the umask value for the process
     */
    public static native int setUMask (int umask);
    
    
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private MacUtils ()
    {
    }
    
}
