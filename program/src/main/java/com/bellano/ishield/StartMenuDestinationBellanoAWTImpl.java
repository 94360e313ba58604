/*
 * AWT panel implementation with every behavior inherited from DefaultAWTWizardPanelImpl.
 */
package com.bellano.ishield;

import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;

public class StartMenuDestinationBellanoAWTImpl extends DefaultAWTWizardPanelImpl {
}
