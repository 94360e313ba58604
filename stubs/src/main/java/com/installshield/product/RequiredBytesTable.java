package com.installshield.product;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the installer framework's table of the disk space an install needs: bytes per
 * folder.
 */
public class RequiredBytesTable {

    private final Hashtable bytes = new Hashtable();

    public void addBytes(String path, long count) {
        Long old = (Long) bytes.get(path);
        bytes.put(path, new Long((old == null ? 0 : old.longValue()) + count));
    }

    public void addBytes(RequiredBytesTable table) {
        for (Enumeration e = table.bytes.keys(); e.hasMoreElements();) {
            String path = (String) e.nextElement();
            addBytes(path, ((Long) table.bytes.get(path)).longValue());
        }
    }

    public long getTotalBytes() {
        long total = 0;
        for (Enumeration e = bytes.elements(); e.hasMoreElements();) {
            total += ((Long) e.nextElement()).longValue();
        }
        return total;
    }
}
