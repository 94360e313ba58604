/*
 * Text-display panel for the console UI, used by the welcome panel, whose build step, after the
 * inherited one, records its parent class name with the build support.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.TextDisplayPanelConsoleImpl;

import java.io.IOException;

public class GSWelcomePanelConsoleImpl extends TextDisplayPanelConsoleImpl {

	/**
	 * Cache for the parent class object; loaded by name only while still null.
	 */
	static Class textDisplayPanelConsoleImplClass;
	
	/**
	 * @see com.installshield.wizard.WizardBean#build(WizardBuilderSupport support)
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);

		try {
			// An IOException from putClass is logged and not rethrown, so the build itself still
			// completes.
			support.putClass((textDisplayPanelConsoleImplClass == null ? (textDisplayPanelConsoleImplClass = loadClassByName("com.installshield.wizardx.panels.TextDisplayPanelConsoleImpl")) : textDisplayPanelConsoleImplClass).getName());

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
