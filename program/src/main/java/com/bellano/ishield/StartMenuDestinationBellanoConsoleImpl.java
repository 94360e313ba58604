/*
 * Console panel implementation with every behavior inherited from DefaultConsoleWizardPanelImpl.
 */
package com.bellano.ishield;

import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class StartMenuDestinationBellanoConsoleImpl extends DefaultConsoleWizardPanelImpl {
}
