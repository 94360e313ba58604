package com.bellano.ishield;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out GSFileList indexes of every file and folder below a root. Each root is walked once per
 * run (per iterator factory and matching mode) and the listing is kept, so the many beans that
 * search the same install location share it; entries added to the tree later are not seen.
 */
public class GSFileListCache
{
	/** Maps root path, factory class and mode to the GSFileList built for them. */
	private static HashMap s_fileLists = new HashMap();

	public static GSFileList getFileList( File root )
	{
		return getFileList( root, null );
	}

	public static GSFileList getFileList( File root, DirectoryIteratorFactory factory )
	{
		return getFileList( root, factory, null );
	}

	/**
	 * A null factory walks the tree with DefaultDirectoryIterator; a null mode selects the plain
	 * matcher. A root that is no folder gives an empty list, which is not kept.
	 */
	public static synchronized GSFileList getFileList( File root, DirectoryIteratorFactory factory, FileNameMatchingMode mode )
	{
		if( !root.isDirectory() )
			return new GSFileList( new FileNameNormalizer(), new File[0], mode );

		String key = root.getAbsolutePath() + File.pathSeparator + ( factory == null ? "" : factory.getClass().getName() )
						+ File.pathSeparator + mode;
		GSFileList fileList = (GSFileList)s_fileLists.get( key );
		if( fileList == null )
		{
			fileList = new GSFileList( new FileNameNormalizer(), listFiles( root, factory ), mode );
			s_fileLists.put( key, fileList );
		}
		return fileList;
	}

	/**
	 * Every entry below root, as root joined with the iterator's relative path.
	 */
	private static File[] listFiles( File root, DirectoryIteratorFactory factory )
	{
		DirectoryIterator iterator = ( factory == null ? new DefaultDirectoryIterator( root ) : factory.getDirectoryIterator( root, true ) );
		ArrayList files = new ArrayList();
		while( iterator.hasNext() )
			files.add( new File( root, ( (File)iterator.next() ).getPath() ) );

		return (File[])files.toArray( new File[files.size()] );
	}
}
