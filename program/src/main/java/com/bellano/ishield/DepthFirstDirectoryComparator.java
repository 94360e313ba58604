package com.bellano.ishield;

import java.io.File;
import java.util.Comparator;

/**
 * Orders folders deepest first, so deleting them in this order meets every folder after the
 * folders inside it. Folders of equal depth are ordered by path.
 */
public class DepthFirstDirectoryComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		File dir1 = (File) o1;
		File dir2 = (File) o2;
		int depth1 = getDepth(dir1);
		int depth2 = getDepth(dir2);
		if (depth1 != depth2)
			return depth2 - depth1;
		return dir1.getAbsoluteFile().compareTo(dir2.getAbsoluteFile());
	}

	/**
	 * The number of folders from the file system root down to and including file.
	 */
	private static int getDepth(File file)
	{
		int depth = 0;
		for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile())
			depth++;
		return depth;
	}
}
