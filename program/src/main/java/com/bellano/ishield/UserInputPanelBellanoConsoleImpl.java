package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputPanelConsoleImpl;

/**
 * Adds nothing of its own; all console behaviour comes from UserInputPanelConsoleImpl.
 */
public class UserInputPanelBellanoConsoleImpl extends UserInputPanelConsoleImpl {

}
