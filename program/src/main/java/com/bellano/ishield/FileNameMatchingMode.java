package com.bellano.ishield;

/**
 * How GSFileList tells apart files of the same name. A null mode compares the trailing path
 * components as they are.
 */
public enum FileNameMatchingMode
{
	/**
	 * On Mac OS X, a ".lproj" folder matches any other ".lproj" folder, so a file found in
	 * "de.lproj" counts for one archived in "en.lproj".
	 */
	LanguageIndependent
}
