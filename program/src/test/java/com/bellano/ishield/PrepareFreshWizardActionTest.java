/*
 * Writes a VPD file of three pipe-separated records: the product at Demo, its component at Demo
 * naming the product's UID, and the same product UID at Other. A silent wizard with the fresh
 * setup type selected runs the prepare action. It then checks the printed installed status, the
 * product's location and which records remain in the file.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A fresh install chosen over an installed product: the product counts as not installed, its
 * location is the configured one, and the registration of the product installed there (with its
 * parts) is deleted; an instance elsewhere stays registered.
 */
public class PrepareFreshWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aFreshInstallForgetsTheProductInstalledAtItsLocation() throws Exception {
		String demo = folder.getRoot() + "/Demo";
		// Same UID as the Demo record, so only the location tells the two instances apart; this
		// must be the only record left.
		String other = "44444444444444444444444444444444|||1||1|||||||" + folder.getRoot() + "/Other";
		File vpd = new File(folder.getRoot(), "vpd");
		// The component record carries the product's UID, tying it to the Demo instance, so it
		// goes with it.
		Files.write(vpd.toPath(), Arrays.asList("44444444444444444444444444444444|||1||0|||||||" + demo,
			"55555555555555555555555555555555|||||0|44444444444444444444444444444444|0|||||" + demo, other), StandardCharsets.UTF_8);
		// The product is declared at Elsewhere, but after the run it must report Demo, the
		// location given to the action, which runs only when the selected setup type is fresh.
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"isalreadyinstalled = com.bellano.ishield.IsAlreadyInstalled",
			"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
			"setupTypes.selectedSetupTypeId = fresh",
			"preparefresh = com.bellano.ishield.PrepareFreshWizardAction",
			"preparefresh.installLocation = $J(install.dir)/Demo",
			"preparefresh.condition = com.bellano.ishield.IsSetupTypeSelectedWizardBeanCondition",
			"preparefresh.condition.setupType = fresh",
			"deletesoftwareobjectwizardaction = com.bellano.ishield.DeleteSoftwareObjectWizardAction",
			"deletesoftwareobjectwizardaction.active = false",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = $J(install.dir)/Elsewhere",
			"product:demo.key.UID = 44444444444444444444444444444444",
			"product:demo.key.version.update = 1",
			"product:demo/main = com.installshield.product.ProductComponent",
			"product:main.key.UID = 55555555555555555555555555555555");

		// install.dir feeds the $J(install.dir) references, so the action's location resolves to
		// the same Demo path the VPD records hold.
		wizard.run("-Dinstall.dir=" + folder.getRoot(), "-Dwizard.vpd.file=" + vpd);

		// The leading newline anchors each check at the start of a printed line.
		assertTrue(wizard.out.contains("\nisalreadyinstalled.installedStatus = notinstalled"));
		assertTrue(wizard.out.contains("\ndemo.installLocation = " + demo));
		// The exact list proves both Demo records, product and component, were deleted and nothing
		// else.
		assertEquals(Arrays.asList(other), Files.readAllLines(vpd.toPath(), StandardCharsets.UTF_8));
	}
}
