package com.bellano.ishield;

import java.io.File;

/**
 * Makes the directory iterators that GSFileListCache lists an install tree with, so a platform
 * can walk folders its own way (see GSMacDirectoryIteratorFactory).
 */
public interface DirectoryIteratorFactory
{
	public DirectoryIterator getDirectoryIterator( File directory, boolean recursive );
}
