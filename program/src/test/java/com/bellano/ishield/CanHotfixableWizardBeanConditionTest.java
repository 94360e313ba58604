/*
 * Records an installed product of a given build with the suffix "INT", runs a wizard built from
 * the fixture's base lines, and reads whether the install bean's condition holds afterwards.
 * installPageRuns puts any extra beans before the install bean. It points the condition at the
 * check panel and the fixture's finder action by id, so both are found in the same wizard tree.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Whether the hotfix may run on the found product: the condition on the install page compares the
 * product with the check panel's minimum and hotfix versions.
 */
public class CanHotfixableWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		// A new fixture per test, rooted in that test's own temporary folder.
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void aSingleInstalledOlderBuildMayBeUpdated() throws Exception {
		// Build 5010 is below the 5500 of the next test, and the condition holds with no extra
		// bean.
		hotfix.installed(hotfix.product("ArchiCAD 21", 5010, "INT"), "030");

		assertTrue(installPageRuns());
	}

	@Test
	public void aProductAtTheHotfixBuildIsUpdatedOnlyWhenTheHotfixAppliesToItself() throws Exception {
		hotfix.installed(hotfix.product("ArchiCAD 21", 5500, "INT"), "030");

		assertFalse(installPageRuns());
		// The same build 5500 fails without the extra bean and passes with it.
		assertTrue(installPageRuns("applyhotfixtoself = com.bellano.ishield.ApplyHotfixToNewer"));
	}

	private boolean installPageRuns(String... beans) throws Exception {
		// The fixture's list must be mutable, because lines are added to it next.
		List<String> lines = HotfixFixture.wizard("INT");
		lines.addAll(Arrays.asList(beans));
		lines.addAll(Arrays.asList("install = com.bellano.ishield.GSWelcomePanel",
			"install.condition = com.bellano.ishield.CanHotfixableWizardBeanCondition",
			"install.condition.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"install.condition.BellanoInstalledArchiCADPackageFinderActionId = " + HotfixFixture.FINDER));
		Wizard wizard = hotfix.run(lines);
		return wizard.getWizardTree().findWizardBean("install").conditionsTrue();
	}
}
