/*
 * Text-display panel for the AWT UI, used by the welcome panel, whose build step, after the
 * inherited one, records its parent class name with the build support.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.TextDisplayPanelAWTImpl;

import java.io.IOException;

public class GSWelcomePanelAWTImpl extends TextDisplayPanelAWTImpl {

	/**
	 * Cache for the parent class object; loaded by name only while still null.
	 */
	static Class textDisplayPanelAWTImplClass;
	
	/**
	 * @see com.installshield.wizard.WizardBean#build(WizardBuilderSupport support)
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);

		try {
			// An IOException from putClass is logged and not rethrown, so the build itself still
			// completes.
			support.putClass((textDisplayPanelAWTImplClass == null ? (textDisplayPanelAWTImplClass = loadClassByName("com.installshield.wizardx.panels.TextDisplayPanelAWTImpl")) : textDisplayPanelAWTImplClass).getName());

		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	static Class loadClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes an unchecked NoClassDefFoundError instead of a checked
			// ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
