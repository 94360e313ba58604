package com.bellano.ishield;

import java.util.Iterator;

/**
 * Walks the tree below a root folder. next() gives each entry as a File relative to the root
 * (root/a/b.txt comes back as a/b.txt), a folder before its contents.
 */
public interface DirectoryIterator extends Iterator
{
}
