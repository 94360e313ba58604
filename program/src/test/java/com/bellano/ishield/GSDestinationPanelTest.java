/*
 * Tests the destination panel in three ways. Silent runs go through WizardRunner with -W overrides
 * of the edited destination, Swing runs go through WizardHarness and read or set the view's
 * components, and forked runs fake a Mac through os.name and check the printed output. The wizard
 * helper appends one product with a Default location under the temp folder and an uninstaller
 * archive installed to Uninstall. That lets each check tell a refused folder (exit code 1,
 * location still Default) from an accepted one (exit code 0, location set).
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Choosing the install destination: the panel refuses a folder inside an installed product or an
 * earlier installation and hands a free one to the product; its view blocks Next for a non-empty
 * folder; on Mac a read-only destination is shown in the Windows-style field;
 * ModifyDestinationToArchiCADFolder moves a folder chosen inside an installation up to its root.
 */
public class GSDestinationPanelTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File wizard(String... lines) throws Exception
	{
		File file = temp.newFile();
		List<String> all = new ArrayList<String>(Arrays.asList(lines));
		// Every wizard built here gets this product, and its Default location is what a refused
		// destination leaves in place.
		all.addAll(Arrays.asList("product:ac = com.installshield.product.Product",
			"product:ac.displayName = ArchiCAD",
			"product:ac.installLocation = " + new File(temp.getRoot(), "Default"),
			"product:ac.key.UID = AC1FFFFFFFFFFFFFFFFFFFFFFFFFF000",
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall"));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		return file;
	}

	private static Wizard run(String... args) throws Exception
	{
		return WizardRunner.run(args, new PrintStream(new ByteArrayOutputStream()));
	}

	@Test
	public void foldersInsideAnInstalledProductOrAnEarlierInstallationAreRefused() throws Exception
	{
		File product = temp.newFolder("Apps", "AC 14");
		// The folder holds an empty ArchiCAD.exe, and a folder below it must be refused.
		Files.write(new File(product, "ArchiCAD.exe").toPath(), new byte[0]);
		// Earlier holds a subfolder named like the uninstaller's install location, Uninstall; the
		// test tries the parent folder.
		File earlier = temp.newFolder("Apps", "Earlier", "Uninstall").getParentFile();
		// New Folder is never created here, which lets the last assertion show that the
		// writability check removes what it made.
		File free = new File(temp.getRoot(), "Apps/New Folder");
		File wizardFile = wizard("destination = com.bellano.ishield.GSDestinationPanel",
			"destination.checkACBSBMParentFolder = true", "destination.checkUninstallerFolder = true");

		for (File refused : new File[] { new File(product, "Sub"), earlier })
		{
			// -W sets the destination bean's editedDestination for this run before it goes silent.
			Wizard wizard = run("-silent", "-W", "destination.editedDestination=" + refused, wizardFile.getPath());
			assertEquals(1, wizard.getExitCode());
			assertEquals(new File(temp.getRoot(), "Default").getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		}
		Wizard wizard = run("-silent", "-W", "destination.editedDestination=" + free, wizardFile.getPath());
		assertEquals(0, wizard.getExitCode());
		assertEquals(free.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertFalse("the writability check leaves no folder behind", free.exists());
	}

	@Test(timeout = 60000)
	public void theViewBlocksNextForANonEmptyFolderAndTakesAnEmptyOne() throws Exception
	{
		// The Default folder gets a file, so the view opens on a destination that is not empty.
		Files.write(temp.newFolder("Default").toPath().resolve("old.txt"), new byte[0]);
		final File empty = temp.newFolder("Empty");
		File wizardFile = wizard("ui = com.bellano.ishield.GSSwingWizardUI",
			"destination = com.bellano.ishield.GSDestinationPanel",
			"last = com.bellano.ishield.TextDisplayPanelBellano");

		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		final AbstractButton next = harness.find(AbstractButton.class, "Next >");
		// The message is found first, so Next's state is read only after the view has shown its
		// result for Default.
		harness.find(javax.swing.JComponent.class, "The selected folder is not empty. Choose an empty folder.");
		assertFalse(next.isEnabled());
		final JTextField field = harness.find(JTextField.class, new File(temp.getRoot(), "Default").getPath());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(empty.getPath());
			}
		});
		// The check follows invokeAndWait directly, so Next must already be enabled once setText
		// has returned.
		assertTrue(next.isEnabled());
		harness.click("Next >");
		// Finding "< Back" shows the wizard moved past the destination page before Cancel is
		// clicked.
		harness.find(AbstractButton.class, "< Back");
		harness.click("Cancel");
		Wizard wizard = harness.finish();
		assertEquals(empty.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	@Test(timeout = 60000)
	public void theViewDoesNotRequireTheSpaceOfAProductNotSelected() throws Exception
	{
		File wizardFile = wizard("ui = com.bellano.ishield.GSSwingWizardUI",
			"selectedbcproductsactionswizardaction = com.bellano.ishield.SelectedBCProductsActionsWizardAction",
			"destination = com.bellano.ishield.GSDestinationPanel",
			"destination.checkEmptyDestinationDirectory = false",
			"destination.sizeBCM = 1000000000000000000");

		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		assertTrue(harness.find(AbstractButton.class, "Next >").isEnabled());
		harness.click("Cancel");
		harness.finish();
	}

	@Test
	public void onMacAReadOnlyDestinationOnAnotherVolumeIsShownInTheWindowsStyleField() throws Exception
	{
		File isHome = WizardHarness.isHome(temp.getRoot(), "GSMacUtils");
		File wizardFile = temp.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("ui = com.bellano.ishield.GSSwingWizardUI",
			"destination = com.bellano.ishield.GSDestinationPanel",
			"destination.readOnly = true", "destination.onlySystemVolume = true",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = /Volumes/Data/ArchiCAD"), StandardCharsets.UTF_8);

		// fork starts its own process, so the -D os.name and is.home reach only that run; the
		// component listing it prints is returned.
		String shown = WizardHarness.fork(temp.getRoot(), "-window", "-Dos.name=Mac OS X", "-Dis.home=" + isHome,
			wizardFile.getPath());

		// The read-only path must show in a disabled field, with Browse hidden and Next disabled.
		assertTrue(shown, shown.contains("JTextField disabled: "));
		assertTrue(shown, shown.contains("JButton hidden:   Browse...  "));
		assertTrue(shown, shown.contains("JMultiLineLabel: The application must be installed on the system volume."));
		assertTrue(shown, shown.contains("JButton disabled: Next >"));
	}

	@Test
	public void onMacWithoutTheMacFileUtilsServiceTheNotWritableFolderIsNamedUnconverted() throws Exception
	{
		// a folder that cannot be made: its parent is a file
		File folder = new File(temp.newFile("file"), "AC");
		File wizardFile = wizard("destination = com.bellano.ishield.GSDestinationPanel",
			"destination.checkEmptyDestinationDirectory = false",
			"destination.editedDestination = " + folder);

		// an installer built on Windows: the Mac file utils service's library is not in it
		String printed = WizardHarness.fork(temp.getRoot(), "-silent", "-Dos.name=Mac OS X", "-Dis.home=" + temp.newFolder("empty"), wizardFile.getPath());

		// The message must name the path exactly as given, followed by a newline.
		assertTrue(printed, printed.contains("Destination Folder: The folder " + folder + " is not writable.\n"));
	}

	@Test
	public void aFolderChosenInsideAnInstallationMovesUpToItsRoot() throws Exception
	{
		File addOns = temp.newFolder("AC 14", "Add-Ons");
		// Add-Ons holds XReadCfg.txt inside AC 14; with shortVersionString 14 the chosen
		// Add-Ons/Sub must move up to AC 14.
		Files.write(new File(addOns, "XReadCfg.txt").toPath(), new byte[0]);
		File wizardFile = wizard("destination = com.bellano.ishield.GSDestinationPanel",
			"destination.checkEmptyDestinationDirectory = false",
			"modify = com.bellano.ishield.ModifyDestinationToArchiCADFolder",
			"modify.shortVersionString = 14");

		Wizard wizard = run("-silent", "-W", "destination.editedDestination=" + new File(addOns, "Sub"), wizardFile.getPath());

		assertEquals(addOns.getParent(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		// The product property and the panel's own destination must both move up.
		assertEquals(addOns.getParent(), ((GSDestinationPanel)wizard.getWizardTree().findWizardBean("destination")).getDestination());
	}

	@Test
	public void onMacAFolderHoldingTheProductOfAnOlderVersionStays() throws Exception
	{
		File product = temp.newFolder("ArchiCAD 9");
		temp.newFolder("ArchiCAD 9", "ArchiCAD.app", "Contents", "MacOS");
		Files.write(new File(product, "ArchiCAD.app/Contents/MacOS/ArchiCAD").toPath(), new byte[0]);
		Files.write(new File(product, "XReadCfg.txt").toPath(), new byte[0]);
		// With shortVersionString 9, the ArchiCAD 9 folder holding an app bundle executable and
		// XReadCfg.txt must be printed unchanged as the install location.
		File wizardFile = wizard("destination = com.bellano.ishield.GSDestinationPanel",
			"destination.checkEmptyDestinationDirectory = false",
			"destination.editedDestination = " + product,
			"modify = com.bellano.ishield.ModifyDestinationToArchiCADFolder",
			"modify.shortVersionString = 9");

		String printed = WizardHarness.fork(temp.getRoot(), "-silent", "-Dos.name=Mac OS X", wizardFile.getPath());

		assertTrue(printed, printed.contains("ac.installLocation = " + product + "\n"));
	}
}
