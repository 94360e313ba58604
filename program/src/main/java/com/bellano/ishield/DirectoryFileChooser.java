package com.bellano.ishield;

import javax.swing.JFileChooser;

/**
 * The Swing file chooser the panels browse for folders with; the callers set it to folders only
 * and give it a DirectoryFileFilter.
 */
public class DirectoryFileChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;
}
