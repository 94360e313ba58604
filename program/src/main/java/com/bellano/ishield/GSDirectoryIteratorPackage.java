package com.bellano.ishield;

/**
 * Names the classes that walk folders at install time (GSFileListCache lists trees with them); a
 * bean puts them into the installer with GSPackageBuilder.buildPackage.
 */
public class GSDirectoryIteratorPackage
{
	public static final Class[] CLASSES = { DirectoryIterator.class, DirectoryIteratorFactory.class, DefaultDirectoryIterator.class };
}
