/*
 * Runs a silent wizard where the action copies its wibuVersion to the install preview action. The
 * preview action is inactive, so it only holds the value. The test then checks for the property
 * line in the wizard's output.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The protection software's version string goes to the install preview.
 */
public class SetWibuVersionStringWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theVersionStringReachesThePreview() throws Exception {
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"setwibuversionstringwizardaction = com.bellano.ishield.SetWibuVersionStringWizardAction",
			"setwibuversionstringwizardaction.wibuVersion = Protection 6.90",
			"setinstallpreviewtextwizardaction = com.bellano.ishield.SetInstallPreviewTextWizardAction",
			"setinstallpreviewtextwizardaction.active = false");

		wizard.run();

		// The leading newline ties the match to the start of a line.
		assertTrue(wizard.out.contains("\nsetinstallpreviewtextwizardaction.wibuVersion = Protection 6.90"));
	}
}
