package com.bellano.ishield;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

/**
 * Walks a whole tree depth-first with plain java.io, as GSMacDirectoryIterator does through the
 * Mac file utils service: each File is relative to the root, a folder's entries follow right after
 * the folder, and symbolic links to folders are returned but not entered.
 */
public class DefaultDirectoryIterator implements DirectoryIterator
{
	/** The directory being traversed. */
	private File m_root;

	/** The entries still to be returned, relative to the root; the next one comes first. */
	private LinkedList m_pending = new LinkedList();

	public DefaultDirectoryIterator( File root )
	{
		if( root == null || !root.isDirectory() )
			throw new IllegalArgumentException( "Invalid root directory." );

		m_root = root;
		addContent( null );
	}

	public boolean hasNext()
	{
		return !m_pending.isEmpty();
	}

	public Object next()
	{
		// Like GSMacDirectoryIterator, null rather than an exception once exhausted.
		if( m_pending.isEmpty() )
			return null;

		File entry = (File)m_pending.removeFirst();
		File f = new File( m_root, entry.getPath() );
		if( f.isDirectory() && !Files.isSymbolicLink( f.toPath() ) )
			addContent( entry );

		return entry;
	}

	public void remove()
	{
		throw new UnsupportedOperationException( "'remove' operation unsupported on DirectoryIterator." );
	}

	/**
	 * Puts the entries of directory (relative; null for the root) in front of the pending ones, in
	 * the order the file system lists them. A folder that cannot be read adds nothing.
	 */
	private void addContent( File directory )
	{
		String[] content = ( directory == null ? m_root : new File( m_root, directory.getPath() ) ).list();
		if( content == null )
			return;

		for( int i = content.length - 1; i >= 0; i-- )
			m_pending.addFirst( directory == null ? new File( content[ i ] ) : new File( directory, content[ i ] ) );
	}
}
