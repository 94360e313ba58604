package com.installshield.util;

/**
 * Stand-in for the installer framework's text with a mnemonic: "&" marks the mnemonic letter
 * ("&&" is a plain "&").
 */
public class MnemonicString {

    private final String text;
    private final char mnemonic;

    public MnemonicString(String s) {
        StringBuilder plain = new StringBuilder();
        char mn = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c != '&' && mn == 0) {
                    mn = c;
                }
            }
            plain.append(c);
        }
        text = plain.toString();
        mnemonic = mn;
    }

    public static String stripMn(String s) {
        return new MnemonicString(s).toString();
    }

    public boolean isMnemonicSpecified() {
        return mnemonic != 0;
    }

    public char getMnemonicChar() {
        return mnemonic;
    }

    public String toString() {
        return text;
    }
}
