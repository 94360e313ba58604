package com.installshield.archive.index;

import com.installshield.util.FileAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the installer framework's archive index: the entries of an archive by index,
 * each with its file name ('/' separated), attributes, time and size.
 */
public class ArchiveIndexAccessor {

    private final List<Object[]> entries = new ArrayList<Object[]>();

    /**
     * Adds an entry; returns its index.
     */
    public int addEntry(String fileName, FileAttributes attributes, long lastModified, long size) {
        entries.add(new Object[] { fileName, attributes, Long.valueOf(lastModified), Long.valueOf(size) });
        return entries.size() - 1;
    }

    public String getFileName(int index) {
        return (String) entries.get(index)[0];
    }

    public FileAttributes getAttributes(int index) {
        return (FileAttributes) entries.get(index)[1];
    }

    public long getLastModified(int index) {
        return ((Long) entries.get(index)[2]).longValue();
    }

    public long getSize(int index) {
        return ((Long) entries.get(index)[3]).longValue();
    }
}
