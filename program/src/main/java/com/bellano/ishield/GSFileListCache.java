package com.bellano.ishield;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out GSFileList indexes of every file and folder below a root. A listing is kept per root,
 * iterator factory and matching mode, so the many beans that search the same install location
 * share one walk of the tree; it is walked again once a folder in it has changed (a file added,
 * removed or renamed changes its folder's time).
 */
public class GSFileListCache
{
	/** Maps root path, factory class and mode to the Listing made for them. */
	private static HashMap s_listings = new HashMap();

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
	 * matcher. A root that is no folder gives an empty list.
	 */
	public static synchronized GSFileList getFileList( File root, DirectoryIteratorFactory factory, FileNameMatchingMode mode )
	{
		if( !root.isDirectory() )
			return new GSFileList( new FileNameNormalizer(), new File[0], mode );

		String key = root.getAbsolutePath() + File.pathSeparator + ( factory == null ? "" : factory.getClass().getName() )
						+ File.pathSeparator + mode;
		Listing listing = (Listing)s_listings.get( key );
		if( listing == null || listing.isChanged() )
		{
			listing = new Listing( root, factory, mode );
			s_listings.put( key, listing );
		}
		return listing.m_fileList;
	}

	/**
	 * One walk of a tree: its GSFileList, and the time of each of its folders when walked.
	 */
	private static class Listing
	{
		private GSFileList m_fileList;
		private ArrayList m_folders = new ArrayList();
		private ArrayList m_folderTimes = new ArrayList();

		Listing( File root, DirectoryIteratorFactory factory, FileNameMatchingMode mode )
		{
			DirectoryIterator iterator = ( factory == null ? new DefaultDirectoryIterator( root ) : factory.getDirectoryIterator( root, true ) );
			ArrayList files = new ArrayList();
			addFolder( root );
			while( iterator.hasNext() )
			{
				File file = new File( root, ( (File)iterator.next() ).getPath() );
				files.add( file );
				if( file.isDirectory() )
					addFolder( file );
			}
			m_fileList = new GSFileList( new FileNameNormalizer(), (File[])files.toArray( new File[files.size()] ), mode );
		}

		private void addFolder( File folder )
		{
			m_folders.add( folder );
			m_folderTimes.add( new Long( folder.lastModified() ) );
		}

		boolean isChanged()
		{
			for( int i = 0; i < m_folders.size(); i++ )
			{
				if( ( (File)m_folders.get( i ) ).lastModified() != ( (Long)m_folderTimes.get( i ) ).longValue() )
					return true;
			}
			return false;
		}
	}
}
