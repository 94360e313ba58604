/*
 * Walks a Mac OS X directory tree and returns File objects with paths relative to the root, each
 * directory before its contents. Recursion uses one nested iterator per subdirectory and skips
 * directory symlinks found by the service. A root with folder a holding file b gives a, then a/b.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;

import java.io.File;

public class GSMacDirectoryIterator implements DirectoryIterator
{
	protected GSMacFileUtilsService m_mfService;
	
	protected File m_root;
	protected boolean m_recursive;
	
	/**
	 * The entry names are listed once in the constructor, and m_current is the index of the next
	 * one to return.
	 */
	protected String[] m_content;
	protected int m_current;
	
	protected String m_subDirectoryPrefix;
	/**
	 * The nested iterator's results are prefixed with m_subDirectoryPrefix, the subdirectory's
	 * name.
	 */
	protected GSMacDirectoryIterator m_subDirectoryIterator;

	public GSMacDirectoryIterator( GSMacFileUtilsService mfService, File root ) {
		this( mfService, root, true );
	}

	public GSMacDirectoryIterator( GSMacFileUtilsService mfService, File root, boolean recursive )
	{
		if( mfService == null )
			throw new IllegalArgumentException( "Invalid mac file utils service." );

		if( root == null || root.exists() != true || root.isDirectory() != true )
			throw new IllegalArgumentException( "Invalid root directory." );

		m_mfService = mfService;
		
		m_root = root;
		m_recursive = recursive;

		// list gives null for a directory that cannot be read; it is then walked as empty.
		m_content = root.list();
		if( m_content == null )
			m_content = new String[ 0 ];
	}

	public boolean hasNext()
	{
		// There is more to return while either the nested iterator or this level's own entries are
		// not used up.
		if( m_subDirectoryIterator != null && m_subDirectoryIterator.hasNext() == true )
			return true;
		
		return m_current < m_content.length;
	}

	public Object next()
	{
		if( m_subDirectoryIterator != null && m_subDirectoryIterator.hasNext() == true )
		{
			// Prefixing at each level builds the full relative path, e.g. a + b/c gives a/b/c.
			return new File( m_subDirectoryPrefix, ( (File)m_subDirectoryIterator.next() ).getPath() );
		}

		if( m_current < m_content.length )
		{
			if( m_subDirectoryIterator != null )
				m_subDirectoryIterator = null;
			
			File f = new File( m_root, m_content[ m_current ] );

			// Symbolic links to directories are not descended into
			if( m_recursive == true && f.isDirectory() == true && m_mfService.isSymbolicLink( f.getAbsolutePath() ) != true )
			{
				m_subDirectoryPrefix = m_content[ m_current ];
				m_subDirectoryIterator = new GSMacDirectoryIterator( m_mfService, f, m_recursive );
			}

			// The index moves on only after the nested iterator is set up, so the folder itself
			// comes out before its contents.
			return new File( m_content[ m_current++ ] );
		}

		// When the entries are used up, this returns null instead of throwing.
		return null;
	}
	
	public void remove()
	{
		throw new UnsupportedOperationException( "'remove' operation unsupported on DirectoryIterator." );
	}
}
