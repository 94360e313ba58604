package com.installshield.util;

import java.util.Locale;

/**
 * Stand-in for the installer framework's locale helpers.
 */
public class LocaleUtils {

    /**
     * The file name with the locale before its extension, to the scope asked: 1 language,
     * 2 language and country, 3 language, country and variant; e.g. readme_de_AT.txt. A null locale
     * or scope 0 gives the name as it is.
     */
    public static String createLocalizedFileName(String fileName, Locale locale, int scope) {
        if (locale == null || scope <= 0) {
            return fileName;
        }
        StringBuilder suffix = new StringBuilder("_").append(locale.getLanguage());
        if (scope >= 2 && locale.getCountry().length() > 0) {
            suffix.append('_').append(locale.getCountry());
            if (scope >= 3 && locale.getVariant().length() > 0) {
                suffix.append('_').append(locale.getVariant());
            }
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        return dot > slash ? fileName.substring(0, dot) + suffix + fileName.substring(dot) : fileName + suffix;
    }
}
