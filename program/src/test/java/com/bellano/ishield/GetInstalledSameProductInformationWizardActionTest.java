/*
 * Tests build existing installations under a temporary root. checkFile writes a small program file
 * with a version block, uninstaller adds a shell script named uninstaller.exe that appends its own
 * path and arguments to ran.txt, and registry writes the vpd file. run() starts the wizard
 * silently through JobRun as Windows 10, with that vpd file and an is.home holding
 * WinRegistryUtils; its argument sets the wizard's own build number. One test expects an older
 * copy to be taken over and uninstalled together with the previous product. The other expects a
 * newer copy and non-matching entries to leave the new location alone.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upgrade: the installed copies of the same product are found in the product registry (the vpd
 * file) by the product code and the tail of their UIDs, compared by the file version of their
 * check file, and when none is newer the installer takes over the old location and shortcut
 * choice; then the old copies and the previous product are uninstalled silently and their folders
 * removed. The uninstallers here are scripts that write down how they were called.
 */
public class GetInstalledSameProductInformationWizardActionTest {

	// 32 characters: product code, major (10-11) and minor (14-15) version, a build-specific part, "000".
	private static final String UID = "00100000002200010000000000000000";
	/**
	 * Differs from UID only in the build-specific part, so it shares the product code and the
	 * version 22.01.
	 */
	private static final String OLD_UID = "00100000002200010000000000001000";
	/**
	 * Its product code 002 matches previousProductCode in run(), and its major version is 21.
	 */
	private static final String PREVIOUS_UID = "00200000002100010000000000000000";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root() {
		return folder.getRoot();
	}

	/** A program file whose version block says major.minor and build. */
	private void checkFile(File file, int major, int minor, int build) throws IOException {
		file.getParentFile().mkdirs();
		// The buffer is 48 bytes, little-endian, with "MZ" at offset 0 and four ints from offset
		// 32. For 22, 1, 3000 the third int is 22 << 16 | 1 = 0x00160001 and the fourth is 3000.
		ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 'M', 'Z' }).position(32);
		b.putInt(0xFEEF04BD).putInt(0x10000).putInt(major << 16 | minor).putInt(build);
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
	}

	private void uninstaller(File folder) throws IOException {
		File script = new File(folder, "uninstaller.exe");
		// $0 is the script's own path and $* its arguments; appending lets several uninstallers
		// leave one line each, in the order they ran.
		JobRun.write(script, "#!/bin/sh\necho \"$0 $*\" >> '" + root() + "/ran.txt'\n");
		// The wizard runs the script directly, so it needs the executable bit.
		script.setExecutable(true);
	}

	private void registry(String... lines) throws IOException {
		StringBuilder vpd = new StringBuilder();
		for (String line : lines) {
			vpd.append(line).append('\n');
		}
		// Each entry is written on its own line ending in a newline.
		JobRun.write(new File(root(), "vpd.properties"), vpd.toString());
	}

	private Wizard run(String buildNumber) throws Exception {
		// Shortcut 0 is declared unselected and the shortcut-creating action is inactive, so any
		// change to them comes from the upgrade.
		return JobRun.silent(root(), new String[] { "os.name=Windows 10", "wizard.vpd.file=" + root() + "/vpd.properties",
			"is.home=" + JobRun.isHome(root(), "WinRegistryUtils") },
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_main_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[0].selected = false",
			"shortcutpanelgraphisoft.shortcuts[1].id = shortcuticondesktop_main_2",
			"shortcutpanelgraphisoft.shortcuts[1].displayName = Other",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction",
			"createdesktopshortcutswizardaction.active = false",
			"getinstalledsameproductinformationwizardaction = com.bellano.ishield.GetInstalledSameProductInformationWizardAction",
			"getinstalledsameproductinformationwizardaction.productCheckFile = ArchiCAD.exe",
			"getinstalledsameproductinformationwizardaction.majorVersion = 22",
			"getinstalledsameproductinformationwizardaction.minorVersion = 01",
			"getinstalledsameproductinformationwizardaction.buildNumber = " + buildNumber,
			"getinstalledsameproductinformationwizardaction.previousProductCode = 002",
			"uninstallinstalledsameproductswizardaction = com.bellano.ishield.UninstallInstalledSameProductsWizardAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.key.UID = " + UID,
			"product:ac.installLocation = " + root() + "/new/AC",
			"product:ac/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall.AC");
	}

	@Test
	public void upgradeTakesOverTheOldCopyAndUninstallsItAndThePreviousProduct() throws Exception {
		File old = new File(root(), "old/AC");
		checkFile(new File(old, "ArchiCAD.exe"), 22, 1, 3000);
		uninstaller(new File(old, "Uninstall.AC"));
		// The old copy's Shortcut.dat names the first shortcut, which the test expects to end up
		// selected and kept as the shortcut backup.
		JobRun.write(new File(old, "Uninstall.AC/Shortcut.dat"), "<shortcuticondesktop_main_1>");
		File previous = new File(root(), "prev/P");
		uninstaller(new File(previous, "Uninstall.A"));
		uninstaller(new File(previous, "Uninstall.B"));
		// The old copy is registered as 22.1 with a check file of build 3000; the previous product
		// at prev/P has no check file, only its two uninstallers.
		registry(OLD_UID + "|22|1|0|0|0|||AC||||" + old, PREVIOUS_UID + "|21|1|0|0|0|||Previous||||" + previous);

		// 4000 is above the old copy's build 3000, so the installed copy is not newer.
		Wizard wizard = run("4000");

		GetInstalledSameProductInformationWizardAction info = (GetInstalledSameProductInformationWizardAction) wizard.getWizardTree()
			.findWizardBean("getinstalledsameproductinformationwizardaction");
		assertEquals("", info.getFoundRelation());
		assertArrayEquals(new String[] { old.getPath() }, info.getSameProductInstallationDirectories());
		ProductService products = (ProductService) wizard.getServices().getService("productService");
		assertEquals(old.getPath(), products.getProductBeanProperty(null, "ac", "installLocation"));
		ShortcutPanelBellano shortcuts = (ShortcutPanelBellano) wizard.getWizardTree().findWizardBean("shortcutpanelgraphisoft");
		// The panel is switched off once the old shortcut choice has been taken over.
		assertFalse(shortcuts.isActive());
		assertTrue(shortcuts.getShortcuts()[0].isSelected());
		assertFalse(shortcuts.getShortcuts()[1].isSelected());
		assertEquals("<shortcuticondesktop_main_1>", ((CreateDesktopShortcutsWizardAction) wizard.getWizardTree()
			.findWizardBean("createdesktopshortcutswizardaction")).getShortcutdatBackup());

		// These are the arguments every uninstaller is expected to receive.
		String options = " -W play.auto=YES -W rebootPanel.rebootSelected=False -W wibuuninstallquestionuserinputpanel.check=\"\""
			+ " -W wibuuninstallquestionuserinputpanel.checkCodeMeter=\"\"";
		String ran = JobRun.read(new File(root(), "ran.txt"));
		// startsWith requires the old copy's uninstaller to run first; the previous product's two
		// are only checked with contains, so their order is left open.
		assertTrue(ran.startsWith(old + "/Uninstall.AC/uninstaller.exe" + options + "\n"));
		assertTrue(ran.contains(previous + "/Uninstall.A/uninstaller.exe" + options + "\n"));
		assertTrue(ran.contains(previous + "/Uninstall.B/uninstaller.exe" + options + "\n"));
		assertFalse(old.exists());
		assertFalse(previous.exists());
	}

	@Test
	public void newerInstalledCopyOrOtherProductCodeIsLeftAlone() throws Exception {
		File newer = new File(root(), "newer/AC");
		checkFile(new File(newer, "ArchiCAD.exe"), 22, 1, 5000);
		uninstaller(new File(newer, "Uninstall.AC"));
		File other = new File(root(), "other/AC");
		checkFile(new File(other, "ArchiCAD.exe"), 22, 1, 3000);
		// The first entry has product code 003 and the second differs from UID in its last
		// character; only OLD_UID matches, and it points at a copy of build 5000, above the 4000
		// passed to run.
		registry("00300000002200010000000000000000|22|1|0|0|0|||Other||||" + other,
			"00100000002200010000000000000001|22|1|0|0|0|||Other tail||||" + other, OLD_UID + "|22|1|0|0|0|||AC||||" + newer);

		Wizard wizard = run("4000");

		GetInstalledSameProductInformationWizardAction info = (GetInstalledSameProductInformationWizardAction) wizard.getWizardTree()
			.findWizardBean("getinstalledsameproductinformationwizardaction");
		assertEquals("newer", info.getFoundRelation());
		// The two non-matching entries point at the other folder, and it is not listed.
		assertEquals(Arrays.asList(newer.getPath()), Arrays.asList(info.getSameProductInstallationDirectories()));
		assertTrue(((ShortcutPanelBellano) wizard.getWizardTree().findWizardBean("shortcutpanelgraphisoft")).isActive());
		// The install location stays the one written in the wizard file.
		assertEquals(root() + "/new/AC", ((ProductService) wizard.getServices().getService("productService"))
			.getProductBeanProperty(null, "ac", "installLocation"));
	}
}
