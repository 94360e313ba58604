package com.installshield.util;

import java.io.Serializable;

/**
 * Stand-in for the installer framework's file attributes: a set of bits. The file service uses
 * the access rights as file mode bits (0400 owner read ... 01 others execute), 4096 for a folder
 * and Integer.MIN_VALUE for a symbolic link.
 */
public class FileAttributes implements Serializable {

    private int attributes;

    public int getAttributes() {
        return attributes;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public boolean getAttributeState(int attribute) {
        return (attributes & attribute) != 0;
    }

    public void setAttributeState(int attribute, boolean state) {
        attributes = state ? attributes | attribute : attributes & ~attribute;
    }
}
