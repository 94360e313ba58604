/*
 * Checks the HTML summary that SetInstallPreviewTextWizardAction writes into an inactive
 * TextDisplayPanelBellano bean. The run helper first writes a product registry file and a Windows
 * version registry value under the temporary folder. It then runs a silent wizard whose inactive
 * beans only hold settings: the start menu folder, the repair and save choices, and the product
 * tree. Each test reads the panel text back, or, for the size check, the action's stored total.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardAction;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install summary: the folder, the visible features to install (indented by level), the
 * versions, the size, the start menu folder (before Windows 8) and, for a repair that saves the
 * earlier files, the backup folder named after the installed release and today's date, numbered
 * when that folder exists. Running the action again (the user went back) gives the same text.
 */
public class SetInstallPreviewTextWizardActionTest {

	/**
	 * The same UID goes into the product key and into the first field of every registry line, so
	 * the entries match the product under test.
	 */
	private static final String UID = "11111111111111111111111111111111";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs release 5 with the product registered in these releases (only 5 when none is given). */
	private Wizard run(String windowsVersion, String... installed) throws Exception {
		File root = folder.getRoot();
		// One line is written per release, with the release in the fourth pipe-separated field.
		// For example, run("6.1", "5", "10") writes one line with 5 and one with 10.
		String vpd = "";
		for (String release : installed.length == 0 ? new String[] { "5" } : installed) {
			vpd += UID + "|22|0|" + release + "|R|0|||AC||||" + root + "/AC\n";
		}
		JobRun.write(new File(root, "vpd"), vpd);
		// The path below registry follows the key HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows
		// NT\CurrentVersion, and the file holds its CurrentVersion value. 6.1 is Windows 7 and 6.3
		// is Windows 8.1.
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows NT/CurrentVersion/CurrentVersion.val"), windowsVersion);
		// Three things in the product tree stay out of the summary. Hidden is not visible and Off
		// is inactive, so neither may be listed. Core is a component, not a feature, so it is not
		// listed either.
		SilentWizard wizard = new SilentWizard(root,
			"installpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.TextDisplayPanelBellano",
			"installpreviewtextdisplaypanelgraphisoft.active = false",
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.active = false",
			"startmenudestinationgraphisoft.startMenuDestination = Bellano\\AC",
			"addrepair = com.bellano.ishield.SetupTypePanelBellano",
			"addrepair.active = false",
			"addrepair.selectedSetupTypeId = repair",
			"needbackuprepair = com.bellano.ishield.SetupTypePanelBellano",
			"needbackuprepair.active = false",
			"needbackuprepair.selectedSetupTypeId = save",
			"isalreadyinstalled = com.bellano.ishield.IsAlreadyInstalled",
			"preview = com.bellano.ishield.SetInstallPreviewTextWizardAction",
			"preview.beInDir = To:",
			"preview.wibuVersion = Protection 6",
			"preview.updateVersion = Update 3",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC",
			"product:ac.key.UID = " + UID,
			"product:ac.key.version.update = 5",
			"product:ac.key.version.maintenance = R",
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:main.displayName = Main",
			"product:main/core = com.installshield.product.ProductComponent",
			"product:core.installLocation = Core",
			"product:main/sub = com.installshield.product.ProductFeature",
			"product:sub.displayName = Sub",
			"product:ac/hidden = com.installshield.product.ProductFeature",
			"product:hidden.displayName = Hidden",
			"product:hidden.visible = false",
			"product:ac/off = com.installshield.product.ProductFeature",
			"product:off.displayName = Off",
			"product:off.active = false",
			"product:ac/extra = com.installshield.product.ProductFeature",
			"product:extra.displayName = Extra");
		// os.name is forced to Windows, so the start menu and backup parts are taken on any host.
		// The vpd file and the registry directory point at the files written above.
		return wizard.run("-Dos.name=Windows 7", "-Dis.home=" + wizard.isHome(), "-Dwizard.vpd.file=" + root + "/vpd",
			"-Dwizard.registry.dir=" + root + "/registry");
	}

	private static String text(Wizard wizard) {
		return ((TextDisplayPanelBellano) wizard.getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft")).getText();
	}

	@Test
	public void summaryListsFolderFeaturesStartMenuAndBackupFolder() throws Exception {
		// Release 5 with maintenance R gives the prefix Backup.R5-, followed by today's date as
		// month, day and four-digit year.
		String backup = "Backup.R5-" + new SimpleDateFormat("MMddyyyy").format(new Date());
		// Creating this folder beforehand takes the name, so the action must fall back to the name
		// with _1 added.
		new File(folder.getRoot(), "AC/" + backup).mkdirs();

		Wizard wizard = run("6.1");

		// Main and Extra sit at the top level, and Sub sits one level down, behind three &nbsp;.
		// The protection version closes the feature list and the update version follows it. The
		// size is 0 bytes because nothing is copied. The backup path joins the install location
		// and the folder name with a backslash.
		String summary = "To:<blockquote>$P(absoluteInstallLocation)</blockquote>"
			+ "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)"
			+ "<blockquote>Main<br>&nbsp;&nbsp;&nbsp;Sub<br>Extra<br>Protection 6</blockquote>Update 3"
			+ "$L(GR_Strings, TotalSizeInformation.description)<blockquote>0 bytes</blockquote>"
			+ "$L(GR_Strings, StartMenuDestinationInformation.description)<blockquote>Bellano\\AC</blockquote>"
			+ "$L(GR_Strings, BackupFolderLocation.text)<blockquote>" + folder.getRoot() + "/AC\\" + backup + "_1</blockquote>";
		assertEquals(summary, text(wizard));
		((WizardAction) wizard.getWizardTree().findWizardBean("preview")).execute(null);
		// Running execute a second time stands for the user going back and forward again; the text
		// must come out the same, not longer.
		assertEquals(summary, text(wizard));
	}

	@Test
	public void backupFolderIsNamedAfterTheNumericallyHighestInstalledRelease() throws Exception {
		String backup = "Backup.R10-" + new SimpleDateFormat("MMddyyyy").format(new Date());

		// Releases 5 and 10 are registered. Compared as strings, "5" would beat "10", so the
		// expected R10 shows the comparison is numeric. No folder of that name exists here, so no
		// _1 is added.
		assertTrue(text(run("6.1", "5", "10")).endsWith("\\" + backup + "</blockquote>"));
	}

	@Test
	public void aTotalSizeAboveTwoGigabytesIsStoredWhole() throws Exception {
		File big = folder.newFile("big.bin");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// 3L << 30 is 3221225472 bytes, which is above Integer.MAX_VALUE (2147483647), so an
			// int total would overflow.
			file.setLength(3L << 30);
		}
		Wizard wizard = new SilentWizard(folder.getRoot(),
			"installpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.TextDisplayPanelBellano",
			"installpreviewtextdisplaypanelgraphisoft.active = false",
			"preview = com.bellano.ishield.SetInstallPreviewTextWizardAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + folder.getRoot() + "/AC",
			"product:ac/big = com.installshield.product.actions.CopyFile",
			"product:big.source = " + big).run();

		assertEquals(3L << 30, ((SetInstallPreviewTextWizardAction) wizard.getWizardTree().findWizardBean("preview")).getTotalSizeBeforeInstall());
	}

	@Test
	public void fromWindows8OnTheStartMenuFolderIsLeftOut() throws Exception {
		// With CurrentVersion 6.3 the start menu label key must not appear in the text.
		assertFalse(text(run("6.3")).contains("StartMenuDestinationInformation"));
	}
}
