package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputPanelAWTImpl;

/**
 * Adds nothing. All AWT behaviour comes from UserInputPanelAWTImpl.
 */
public class GSUserInputPanelAWTImpl
	extends UserInputPanelAWTImpl
{
}
