/*
 * Runs a SilentWizard that sets the check panel's two versions as semicolon-separated text and
 * reads them back by reflection, then reruns with a -W override that lacks a version string and
 * expects the run to throw.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The check panel's product versions are given as text, which the property editor its BeanInfo
 * names turns into versions; a version without its version string is refused.
 */
public class GSInstalledProductCheckPanelBeanInfoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionsAreGivenAsText() throws Exception {
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"check = com.bellano.ishield.GSInstalledProductCheckPanel",
			"check.active = false",
			"check.minimumProductVersion = Demo;;13.0 R1;13;3000",
			"check.hotfixProductVersion = Demo;13.0.0 INT R1;13.0 R2;13;3100;1;0;INT");

		Object panel = wizard.run().getWizardTree().findWizardBean("check");

		GSProductVersion minimum = (GSProductVersion)panel.getClass().getMethod("getMinimumProductVersion").invoke(panel);
		GSProductVersion hotfix = (GSProductVersion)panel.getClass().getMethod("getHotfixProductVersion").invoke(panel);
		// Fields go in order: code name, prefs postfix, version string, short version string,
		// build, two numbers, then language; left-out trailing fields come back as 0 or null.
		assertEquals(new GSProductVersion("Demo", "", "13.0 R1", "13", 3000, 0, 0, null, null, null), minimum);
		assertEquals(new GSProductVersion("Demo", "13.0.0 INT R1", "13.0 R2", "13", 3100, 1, 0, "INT", null, null), hotfix);
		assertEquals("INT", hotfix.getLanguage());
		try {
			// The override's third field, the version string, is empty, so parsing throws an
			// IllegalArgumentException whose message names the version string.
			wizard.run("-W", "check.minimumProductVersion=Demo;;;13");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("version string"));
		}
	}
}
