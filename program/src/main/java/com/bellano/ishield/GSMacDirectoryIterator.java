package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;

import java.io.File;

public class GSMacDirectoryIterator implements DirectoryIterator {

	protected GSMacFileUtilsService m_mfService;

	/** The directory being traversed. */
	protected File m_root;

	/** Whether the iteration is recursive. */
	protected boolean m_recursive;

	/** The current content. */
	protected String[] m_content;

	/** The current location. */
	protected int m_current;

	/** The name of the current subdirectory, relative to the root. */
	protected String m_subDirectoryPrefix;

	/** The iterator of <code>m_subDirectoryPrefix</code>. */
	protected GSMacDirectoryIterator m_subDirectoryIterator;

	/** Constructs a directory iterator with the supplied <code>File</code> object. */
	public GSMacDirectoryIterator(GSMacFileUtilsService mfService, File root) {
		this(mfService, root, true);
	}

	/** Constructs a directory iterator with the supplied <code>File</code> object. */
	public GSMacDirectoryIterator(GSMacFileUtilsService mfService, File root, boolean recursive) {
		super();
		if (mfService == null)
			throw new IllegalArgumentException("Invalid mac file utils service.");
		if (root == null || !root.exists() || !root.isDirectory())
			throw new IllegalArgumentException("Invalid root directory.");
		m_mfService = mfService;
		m_root = root;
		m_recursive = recursive;
		m_content = getContent();
	}

	public boolean hasNext() {
		if (m_subDirectoryIterator != null && m_subDirectoryIterator.hasNext())
			return true;
		else
			return m_current < m_content.length;
	}

	public Object next() {
		// Entries of a subdirectory are returned relative to this iterator's root, after the
		// subdirectory itself and before this level's next entry.
		if (m_subDirectoryIterator != null && m_subDirectoryIterator.hasNext())
			return new File(m_subDirectoryPrefix, ((File) m_subDirectoryIterator.next()).getPath());
		else if (m_current < m_content.length) {
			if (m_subDirectoryIterator != null)
				m_subDirectoryIterator = null;

			File entry = new File(m_root, m_content[m_current]);

			// Symbolic links to directories are returned but not descended into.
			if (m_recursive && entry.isDirectory() && !m_mfService.isSymbolicLink(entry.getAbsolutePath())) {
				m_subDirectoryPrefix = m_content[m_current];
				m_subDirectoryIterator = new GSMacDirectoryIterator(m_mfService, entry, m_recursive);
			}

			// Returns a path relative to the root, not an absolute file. Returns null, rather than
			// throwing, once exhausted.
			return new File(m_content[m_current++]);
		}
		else
			return null;
	}

	public void remove() {
		throw new UnsupportedOperationException("'remove' operation unsupported on DirectoryIterator.");
	}

	protected String[] getContent() {
		String[] content = m_root.list();
		return content != null ? content : new String[0];
	}
}
