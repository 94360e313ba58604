package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputPanelConsoleImpl;

/**
 * Adds nothing. All console behaviour comes from UserInputPanelConsoleImpl.
 */
public class GSUserInputPanelConsoleImpl
	extends UserInputPanelConsoleImpl
{
}
