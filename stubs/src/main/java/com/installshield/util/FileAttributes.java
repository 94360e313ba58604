package com.installshield.util;

/**
 * Stand-in for the installer framework's file attributes: a set of bits. The file service uses
 * the permission bits (0777), 4096 for a folder and Integer.MIN_VALUE for a symbolic link.
 */
public class FileAttributes {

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
}
