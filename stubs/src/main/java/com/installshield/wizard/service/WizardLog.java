package com.installshield.wizard.service;

/**
 * Stand-in for the installer framework's log event types.
 */
public class WizardLog {

    /**
     * A log event type narrowed by a subtype, e.g. "dbg.jvm".
     */
    public static String subclassEvent(String type, String subtype) {
        return type + "." + subtype;
    }
}
