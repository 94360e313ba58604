package com.installshield.util;

/**
 * Stand-in for the installer framework's MD5 helper: bytes as hex text.
 */
public class MD5 {

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
