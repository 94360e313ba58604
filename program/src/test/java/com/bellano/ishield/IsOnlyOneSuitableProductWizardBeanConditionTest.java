/*
 * Each test installs and registers products through the hotfix fixture, then runs the fixture's
 * INT wizard plus a welcome page guarded by IsOnlyOneSuitableProductWizardBeanCondition, which
 * reads the finder action named by FINDER. The condition is true only when the single installed
 * product's folder is also the registered one.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix runs without asking only when the one installed product is also the one the Windows
 * registry names.
 */
public class IsOnlyOneSuitableProductWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void theInstalledProductRegisteredAtItsOwnFolderIsTheOnlySuitableOne() throws Exception {
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		hotfix.installed(ac21, "030");
		// Registration at the same folder as the installed product.
		hotfix.registered(ac21, "INT");

		assertTrue(onlyOneSuitable());
	}

	@Test
	public void aRegistrationOfAnotherFolderMakesItAmbiguous() throws Exception {
		hotfix.installed(hotfix.product("ArchiCAD 21", 5010, "INT"), "030");
		// The registration names a different folder of the same build and language, so the match
		// fails.
		hotfix.registered(hotfix.product("ArchiCAD 21 copy", 5010, "INT"), "INT");

		assertFalse(onlyOneSuitable());
	}

	private boolean onlyOneSuitable() throws Exception {
		// A fresh list of the fixture's INT wizard lines, to which the guarded page is appended.
		List<String> lines = HotfixFixture.wizard("INT");
		lines.addAll(Arrays.asList("install = com.bellano.ishield.GSWelcomePanel",
			"install.condition = com.bellano.ishield.IsOnlyOneSuitableProductWizardBeanCondition",
			"install.condition.BellanoInstalledArchiCADPackageFinderActionId = " + HotfixFixture.FINDER));
		return hotfix.run(lines).getWizardTree().findWizardBean("install").conditionsTrue();
	}
}
