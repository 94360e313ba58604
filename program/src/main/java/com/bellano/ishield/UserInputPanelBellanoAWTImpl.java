package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputPanelAWTImpl;

/**
 * Adds nothing of its own; all AWT behaviour comes from UserInputPanelAWTImpl.
 */
public class UserInputPanelBellanoAWTImpl extends UserInputPanelAWTImpl {

}
