/*
 * Each test writes a vpd file with one line per "release|folder" instance, then runs a silent
 * wizard holding the repair/fresh setup-type panel, the installed-status action,
 * IsAlreadyInstalled and the delete Add/Remove action, all pointed at files under the temporary
 * root. Results are read from the printed bean properties through printed() or from the returned
 * wizard tree, so run() must be called before either. Add/Remove Programs keys are folders under
 * the root's registry directory, which lets a test see whether a key was deleted.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fresh install, repair, update or newer: the registered instances of the product (vpd file) are
 * compared by their release (update) number with this one's. Instances of the same release are
 * offered on the repair panel and handed to the installed status action; an older release
 * hands its Add/Remove Programs key to the action that deletes it; a newer release moves the
 * install location to it.
 */
public class IsAlreadyInstalledTest {

	/**
	 * Written into every vpd line and into the product key, and the first part of each uninstall
	 * key name such as UID + "-R9".
	 */
	private static final String UID = "11111111111111111111111111111111";
	/**
	 * Relative folder under the root that stands for the Uninstall registry key the wizard is
	 * pointed at.
	 */
	private static final String UNINSTALL = "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the printed output read by printed(); set anew by each run().
	 */
	private SilentWizard wizard;
	private Wizard result;

	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	/** Runs with this release and the registered "release|folder" instances. */
	private void run(String release, String... instances) throws Exception {
		// For "5|same" at index 1 this appends UID + "|22|0|5|R|1|||AC||||" + the path of "same",
		// so the release sits in the fourth field and the folder in the last.
		StringBuilder vpd = new StringBuilder();
		for (int i = 0; i < instances.length; i++) {
			String[] instance = instances[i].split("\\|");
			vpd.append(UID + "|22|0|" + instance[0] + "|R|" + i + "|||AC||||" + path(instance[1]) + "\n");
		}
		JobRun.write(new File(folder.getRoot(), "vpd"), vpd.toString());
		// The panel is inactive so the silent run does not stop on it; four setup types are
		// declared so the tests can see how many survive.
		wizard = new SilentWizard(folder.getRoot(),
			"repairorfreshinstall = com.bellano.ishield.SetupTypePanelBellano",
			"repairorfreshinstall.active = false",
			"repairorfreshinstall.setupTypes[0].id = fresh",
			"repairorfreshinstall.setupTypes[1].displayName = $L(GR_Strings, FreshRepairPanel.RepairUpdate.displayName)",
			"repairorfreshinstall.setupTypes[2].displayName = Repair",
			"repairorfreshinstall.setupTypes[3].displayName = Repair",
			"saverestoreinstalledstatuswizardaction = com.bellano.ishield.SaveRestoreInstalledStatusWizardAction",
			"saverestoreinstalledstatuswizardaction.active = false",
			"isalreadyinstalled = com.bellano.ishield.IsAlreadyInstalled",
			"setdeleteaddremovewizardaction = com.bellano.ishield.DeleteAddRemoveWizardAction",
			"setdeleteaddremovewizardaction.key = ",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + path("new"),
			"product:ac.key.UID = " + UID,
			"product:ac.key.version.update = " + release,
			"product:ac.key.version.maintenance = R",
			"product:ac/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall.AC");
		// Windows 10 forces the Windows branch, and the vpd and registry locations are redirected
		// into the temporary root.
		result = wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome(), "-Dwizard.vpd.file=" + path("vpd"),
			"-Dwizard.registry.dir=" + path("registry"));
	}

	/**
	 * The surrounding newlines match whole lines only, so "key = a" does not also match "key =
	 * ab".
	 */
	private boolean printed(String line) {
		return wizard.out.contains("\n" + line + "\n");
	}

	@Test
	public void theSameReleaseIsRepairedInOneOfItsFolders() throws Exception {
		// Two instances share release 5: the first, "same", becomes the install location, both are
		// handed on, and the release 3 instance is ignored.
		run("5", "3|old", "5|same", "5|second");

		assertTrue(printed("isalreadyinstalled.installedStatus = installed"));
		assertTrue(printed("ac.installLocation = " + path("same")));
		assertTrue(printed("saverestoreinstalledstatuswizardaction.installLocationInstances = [" + path("same") + ", " + path("second") + "]"));
		SetupTypeBellano[] types = ((SetupTypePanelBellano) result.getWizardTree().findWizardBean("repairorfreshinstall")).getSetupTypes();
		// Of the four declared types three remain: fresh plus one per same-release instance, with
		// descriptions in vpd order.
		assertEquals(3, types.length);
		assertTrue(types[0].getVisible() && types[1].getVisible() && types[2].getVisible());
		assertEquals("$L(GR_Strings, FreshRepairPanel.RepairUpdate.description, " + path("same") + ")", types[1].getDescription());
		assertEquals("$L(GR_Strings, FreshRepairPanel.Repair.description, " + path("second") + ")", types[2].getDescription());
	}

	@Test
	public void fiveInstancesOfOtherReleasesLeaveTheFreshInstallOffered() throws Exception {
		// None of the five shares release 5, so no repair type is kept and only fresh is offered.
		run("5", "3|a", "3|b", "3|c", "3|d", "3|e");

		SetupTypeBellano[] types = ((SetupTypePanelBellano) result.getWizardTree().findWizardBean("repairorfreshinstall")).getSetupTypes();
		assertEquals(1, types.length);
		assertTrue(types[0].getVisible());
	}

	@Test
	public void anOlderReleaseIsUpdatedAndItsAddRemoveEntryDeleted() throws Exception {
		// release numbers are compared as numbers: 10 is newer than 9
		new File(folder.getRoot(), UNINSTALL + UID + "-R9").mkdirs();
		// This R3 key must survive, since only the key of release 9 is handed to the delete
		// action.
		new File(folder.getRoot(), UNINSTALL + UID + "-R3").mkdirs();
		// Compared as text "10" would sort before "9"; the expected status installedolder shows a
		// numeric comparison.
		run("10", "3|old", "9|nine");

		assertTrue(printed("isalreadyinstalled.installedStatus = installedolder"));
		assertTrue(printed("setdeleteaddremovewizardaction.key = " + UID + "-R9"));
		// An older release leaves the install location at this product's own folder.
		assertTrue(printed("ac.installLocation = " + path("new")));
		assertFalse(new File(folder.getRoot(), UNINSTALL + UID + "-R9").exists());
		assertTrue(new File(folder.getRoot(), UNINSTALL + UID + "-R3").exists());
	}

	@Test
	public void aNewerReleaseTakesTheInstallLocation() throws Exception {
		// a release letter ranks above the bare number
		run("12", "12A|lettered", "11|older");

		assertTrue(printed("isalreadyinstalled.installedStatus = installednewer"));
		assertTrue(printed("ac.installLocation = " + path("lettered")));
	}
}
