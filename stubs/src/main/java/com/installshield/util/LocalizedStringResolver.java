package com.installshield.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the installer framework's localized string lookup: a key of a resource bundle,
 * with {0}, {1}, ... filled from the arguments. A missing bundle or key gives the key.
 */
public class LocalizedStringResolver {

    public static String resolve(String bundle, String key) {
        return lookup(bundle, key, null);
    }

    public static String resolve(String bundle, String key, String[] args) {
        return lookup(bundle, key, args);
    }

    private static String lookup(String bundle, String key, Object[] args) {
        String text;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = LocalizedStringResolver.class.getClassLoader();
            }
            text = ResourceBundle.getBundle(bundle, Locale.getDefault(), loader).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
