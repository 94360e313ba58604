/*
 * Each test writes a wizard file holding a GSSummaryPanel and a product, runs it silently through
 * WizardRunner, and asks the panel's Swing view for its undeleted warning text, where "" means no
 * warning. In the first test the folder changes after the run and the answer changes with it, so
 * the text reflects the folder at call time. The Mac test swaps in a fresh service manager and a
 * Mac os.name, and its finally block restores both and clears the cached OS again.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The uninstall summary warns about what is left in the install folder: not the uninstaller's
 * folder, empty uninstall folders, the system files the view knows, nor the names the panel lists.
 */
public class GSSummaryPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyEntriesNeitherExpectedNorNamedOnThePanelRaiseTheWarning() throws Exception {
		File app = folder.newFolder("App");
		// Each of these entries is one kind the warning must leave out: the uninstaller folder, an
		// empty uninstall folder, a system file, and a name listed on the panel.
		new File(app, "_uninst").mkdir();
		new File(app, "Uninstall.AC").mkdir();
		new File(app, ".DS_Store").createNewFile();
		new File(app, "Settings.cfg").createNewFile();

		File wizardFile = folder.newFile();
		// The panel lists settings.CFG, yet it excludes Settings.cfg, so the name match ignores
		// case.
		Files.write(wizardFile.toPath(), Arrays.asList(
			"summary = com.bellano.ishield.GSSummaryPanel",
			"summary.showUndeletedWarning = true",
			"summary.names[0] = settings.CFG",
			"product:app = com.installshield.product.Product",
			"product:app.installLocation = $J(app.dir)",
			"product:app/uninstaller = com.installshield.product.actions.UninstallerArchive"), StandardCharsets.UTF_8);
		Wizard wizard = WizardRunner.run(new String[] { "-silent", "-Dapp.dir=" + app, wizardFile.getPath() },
			new PrintStream(new ByteArrayOutputStream()));
		GSSummaryPanel panel = (GSSummaryPanel)wizard.getWizardTree().findWizardBean("summary");
		GSSummaryPanelSwingImpl view = (GSSummaryPanelSwingImpl)panel.getSwingImpl();

		// With only the expected entries present, there is no warning.
		assertEquals("", view.getUndeletedWarningText());

		// One unlisted file raises the warning, whose text starts with an HTML paragraph.
		new File(app, "notes.txt").createNewFile();
		assertTrue(view.getUndeletedWarningText().startsWith("<p>"));
	}

	@Test
	public void onTheMacTheWarningNamesTheInstallFolder() throws Exception {
		File app = folder.newFolder("App");
		new File(app, "notes.txt").createNewFile();
		File wizardFile = folder.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("summary = com.bellano.ishield.GSSummaryPanel",
			"product:app = com.installshield.product.Product",
			"product:app.installLocation = " + app,
			"product:app/uninstaller = com.installshield.product.actions.UninstallerArchive"), StandardCharsets.UTF_8);
		String os = System.getProperty("os.name");
		// Clears the cached OS so that it is looked up again after this run sets os.name.
		HotfixFixture.resetOS();
		// a service manager of its own, without the Mac file utils service that earlier runs in this JVM loaded
		Object saved = HotfixFixture.swapServiceManager(null);
		// The finally block puts back the service manager, os.name and the OS cache even if the
		// run or an assertion fails.
		try {
			Wizard wizard = WizardRunner.run(new String[] { "-silent", "-Dos.name=Mac OS X", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));
			String warning = ((GSSummaryPanelSwingImpl)((GSSummaryPanel)wizard.getWizardTree().findWizardBean("summary")).getSwingImpl()).getUndeletedWarningText();
			// The warning must contain the install folder's path.
			assertTrue(warning, warning.contains(app.getPath()));
		} finally {
			HotfixFixture.swapServiceManager(saved);
			System.setProperty("os.name", os);
			// Cleared again so that later tests see the real OS.
			HotfixFixture.resetOS();
		}
	}

	@Test
	public void anInstallFolderTheUninstallRemovedRaisesNoWarning() throws Exception {
		File wizardFile = folder.newFile();
		// The install location is never created; a missing folder yields no warning.
		Files.write(wizardFile.toPath(), Arrays.asList("summary = com.bellano.ishield.GSSummaryPanel",
			"product:app = com.installshield.product.Product",
			"product:app.installLocation = " + new File(folder.getRoot(), "App")), StandardCharsets.UTF_8);
		Wizard wizard = WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));

		assertEquals("", ((GSSummaryPanelSwingImpl)((GSSummaryPanel)wizard.getWizardTree().findWizardBean("summary")).getSwingImpl()).getUndeletedWarningText());
	}
}
