/*
 * Builds hotfix wizards from bean lines taken from HotfixFixture and
 * GSInstalledBIMServerFinderActionTest. It adds a dummy action carrying the condition under test
 * and reads that bean's conditionsTrue() after the run. Each test first checks the case with only
 * ArchiCAD 21, then records a BIM Server 21 install in the same VPD file and checks that the
 * answer flips. A new fixture in a new temporary folder is made before each test.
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
 * What a hotfix of the three products (ArchiCAD, BIM Server, BIM Server Manager) updates: the
 * conditions that tell the wizard that only ArchiCAD was found, or that the user chose none.
 */
public class ProductsForUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void onlyArchiCADIsFoundUntilAServerIsInstalledToo() throws Exception {
		// ArchiCAD 21 is set up with the same 5010 and INT arguments later given to the server.
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		hotfix.installed(ac21, "030");
		List<String> lines = HotfixFixture.wizard("INT");
		List<String> server = GSInstalledBIMServerFinderActionTest.wizard("");
		lines.addAll(server.subList(0, server.size() - 2));
		// The dummy action only carries the condition; its conditionsTrue() is the answer read
		// back.
		lines.addAll(Arrays.asList(
			"graphisoftinstalledbimservermanagerpackagefinderaction = com.bellano.ishield.GSInstalledBIMServerManagerPackageFinderAction",
			"graphisoftinstalledbimservermanagerpackagefinderaction.finder.productVersionMajorCode = 21",
			"graphisoftinstalledbimservermanagerpackagefinderaction.finder.productVersionMinorCode = 00",
			"onlyarchicad = com.bellano.ishield.DummyRealRunningWizardAction",
			"onlyarchicad.condition = com.bellano.ishield.IsOnlyArchiCADFoundWizardBeanCondition"));

		assertTrue(hotfix.run(lines).getWizardTree().findWizardBean("onlyarchicad").conditionsTrue());

		// Recorded in hotfix.vpd, the file the next run reads, so the same bean lines now also
		// find a server.
		File bimServer = GSInstalledBIMServerFinderActionTest.server(new File(folder.getRoot(), "BIM Server 21/TeamworkServer"), 5010, "INT");
		GSInstalledBIMServerFinderActionTest.record(hotfix.vpd, "005", bimServer.getParentFile());
		assertFalse(hotfix.run(lines).getWizardTree().findWizardBean("onlyarchicad").conditionsTrue());
	}

	@Test
	public void noProductIsUpdatedWhenTheUserChoosesNoneAndNoServerCanBe() throws Exception {
		// The condition holds only when both panels are at 4 and no server is installed; either
		// panel at 2 makes it false.
		assertTrue(noneSelected(4, 4));
		assertFalse(noneSelected(4, 2));
		assertFalse(noneSelected(2, 4));

		File server = GSInstalledBIMServerFinderActionTest.server(new File(folder.getRoot(), "BIM Server 21/TeamworkServer"), 5010, "INT");
		GSInstalledBIMServerFinderActionTest.record(hotfix.vpd, "005", server.getParentFile());
		// With a server installed, the same "do not update" choices no longer mean there is
		// nothing to update.
		assertFalse(noneSelected(4, 4));
	}

	/**
	 * Runs the BIM Server finder with the choices on the ArchiCAD and the manager check panels (4
	 * is "do not update"); tells whether the page for "nothing to update" runs.
	 */
	private boolean noneSelected(int archiCAD, int manager) throws Exception {
		List<String> lines = GSInstalledBIMServerFinderActionTest.wizard("");
		// Both check panels are inactive, so the preset selectedAction values are the choices the
		// condition sees.
		lines.addAll(Arrays.asList(
			"gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel",
			"gsinstalledproductcheckpanel.active = false",
			"gsinstalledproductcheckpanel.selectedAction = " + archiCAD,
			"gsinstalledproductcheckpanelbimservermanager = com.bellano.ishield.GSInstalledProductCheckPanel",
			"gsinstalledproductcheckpanelbimservermanager.active = false",
			"gsinstalledproductcheckpanelbimservermanager.selectedAction = " + manager,
			"nothingtoupdate = com.bellano.ishield.DummyRealRunningWizardAction",
			"nothingtoupdate.condition = com.bellano.ishield.NoSelectedProductForUpdateWizardBeanCondition"));
		Wizard wizard = hotfix.run(lines);
		return wizard.getWizardTree().findWizardBean("nothingtoupdate").conditionsTrue();
	}
}
