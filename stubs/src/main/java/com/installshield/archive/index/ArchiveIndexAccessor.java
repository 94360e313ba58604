package com.installshield.archive.index;

import com.installshield.util.FileAttributes;

/**
 * Stand-in for the installer framework's archive index: the entries of an archive by index,
 * each with its file name ('/' separated), attributes, time and size.
 */
public interface ArchiveIndexAccessor {

    String getFileName(int index);

    FileAttributes getAttributes(int index);

    long getLastModified(int index);

    long getSize(int index);
}
