package com.bellano.ishield;

/**
 * Names the classes that GSFileListCache needs at install time; a bean that uses the cache puts
 * them into the installer with GSPackageBuilder.buildPackage. The directory iterators come with
 * GSDirectoryIteratorPackage.
 */
public class GSFileListCachePackage
{
	public static final Class[] CLASSES = { GSFileListCache.class, GSFileList.class, FileNameNormalizer.class, FileNameMatchingMode.class };
}
