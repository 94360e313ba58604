/*
 * Runs a silent wizard with two SetFeatureActiveProperty actions and then an InstallAction over
 * the product. One action switches feature extras on, although the product tree declares it
 * inactive. The other switches samples off. The wizard's output prints the installed flag of each
 * feature's component, which shows which features the install took.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Features are switched on or off before the install; the install action installs only the
 * active ones.
 */
public class SetFeatureActivePropertyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyTheFeaturesSwitchedOnAreInstalled() throws Exception {
		File root = folder.getRoot();
		// The on action sets no booleanActive, yet the test expects extras to be installed, so a
		// missing value must count as switching the feature on.
		SilentWizard wizard = new SilentWizard(root,
			"on = com.bellano.ishield.SetFeatureActiveProperty",
			"on.stringBeanId = extras",
			"off = com.bellano.ishield.SetFeatureActiveProperty",
			"off.stringBeanId = samples",
			"off.booleanActive = false",
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC",
			"product:ac/extras = com.installshield.product.ProductFeature",
			"product:extras.active = false",
			"product:extras/extrasfiles = com.installshield.product.ProductComponent",
			"product:ac/samples = com.installshield.product.ProductFeature",
			"product:samples/samplesfiles = com.installshield.product.ProductComponent");
		// The product registry file goes into the temporary folder, so the install is recorded
		// there.
		wizard.run("-Dwizard.vpd.file=" + root + "/vpd");

		// A newline on both sides means only a whole line matches, not a longer property name or
		// value with the same middle.
		assertTrue(wizard.out.contains("\nextrasfiles.installed = true\n"));
		assertTrue(wizard.out.contains("\nsamplesfiles.installed = false\n"));
	}
}
