/*
 * Welcome-panel bean whose build step, after the inherited one, also records its parent panel
 * class name with the build support.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class GSWelcomePanel extends WelcomePanel {

	/**
	 * Cache for the parent class object, filled on the first build and reused on later builds.
	 */
	static Class welcomePanelClass;
	
	/**
	 * @see com.installshield.wizard.WizardBean#build(WizardBuilderSupport support)
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);

		try {
			// An IOException from putClass is logged and not rethrown, so the build itself still
			// completes.
			support.putClass((welcomePanelClass == null ? (welcomePanelClass = loadClassByName("com.installshield.product.wizardbeans.WelcomePanel")) : welcomePanelClass).getName());
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	static Class loadClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into an unchecked NoClassDefFoundError, so build needs no
			// checked handler for it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
