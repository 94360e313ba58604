package com.installshield.archive;

import java.util.EventObject;

/**
 * Stand-in for the installer framework's archive build event.
 */
public class BuildEvent extends EventObject {

    public BuildEvent(Object source) {
        super(source);
    }
}
