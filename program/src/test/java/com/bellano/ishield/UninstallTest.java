/*
 * Builds wizard files by putting a product with an uninstaller archive in front of the beans under
 * test. Each one runs silently through WizardRunner with its output thrown away. The test then
 * checks the result: either the preview text a panel holds, or which files and folders remain on
 * disk. The product installs to App in the temporary folder and its uninstaller to App/Uninstall,
 * where the test places the updater log.
 */
package com.bellano.ishield;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uninstall: the preview names the location and the installed visible features; the files the
 * updater created are deleted with the folders they leave empty. (The summary's leftover warning
 * is tested in GSSummaryPanelTest.)
 */
public class UninstallTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Writes a fresh temporary file holding the five product lines followed by the given bean
	 * lines, one per line in UTF-8, so every test shares the App location and the Uninstall
	 * folder.
	 */
	private File wizard(String... lines) throws Exception
	{
		File file = temp.newFile();
		List<String> all = new ArrayList<String>(Arrays.asList("product:app = com.installshield.product.Product",
			"product:app.displayName = My App",
			"product:app.installLocation = " + new File(temp.getRoot(), "App"),
			"product:app/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall"));
		all.addAll(Arrays.asList(lines));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void thePreviewListsTheInstalledVisibleFeatures() throws Exception
	{
		File wizardFile = wizard("setpreview = com.bellano.ishield.SetUninstallPreviewTextWizardAction",
			"uninstallpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.TextDisplayPanelBellano",
			"product:app/main = com.installshield.product.ProductFeature",
			"product:main.displayName = Main program",
			"product:main.installed = true",
			"product:app/main/docs = com.installshield.product.ProductFeature",
			"product:docs.displayName = Documents",
			"product:docs.installed = true",
			"product:app/extras = com.installshield.product.ProductFeature",
			"product:extras.displayName = Extras",
			"product:app/hidden = com.installshield.product.ProductFeature",
			"product:hidden.displayName = Hidden",
			"product:hidden.visible = false",
			"product:hidden.installed = true");

		// The output stream is a throwaway buffer, so the silent run prints nothing.
		Wizard wizard = WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));

		// The panel's text may hold variables, so it is resolved before being compared with real
		// paths.
		String text = wizard.getServices().resolveString(((TextDisplayPanelBellano)wizard.getWizardTree()
			.findWizardBean("uninstallpreviewtextdisplaypanelgraphisoft")).getText());
		assertTrue(text, text.contains("<blockquote>" + new File(temp.getRoot(), "App") + "</blockquote>"));
		// Extras is not installed and Hidden is not visible, so both are left out; Documents, a
		// child of Main program, is indented under it by three non-breaking spaces.
		assertTrue(text, text.endsWith("<blockquote>Main program<br>&nbsp;&nbsp;&nbsp;Documents</blockquote>"));
	}

	@Test
	public void filesTheUpdaterCreatedGoWithTheFoldersTheyLeaveEmpty() throws Exception
	{
		File uninstall = temp.newFolder("App", "Uninstall");
		File created = new File(temp.newFolder("App", "Add-Ons", "New"), "addon.dll");
		File renamed = new File(temp.newFolder("App", "Libraries"), "lib-new.dat");
		File kept = new File(renamed.getParentFile(), "lib.dat");
		for (File f : new File[] { created, renamed, kept })
			Files.write(f.toPath(), new byte[0]);
		// The log is UTF-16LE with a leading byte order mark and CRLF line ends. It records
		// addon.dll as created, and lib.dat as renamed to lib-new.dat and then copied. The test
		// expects lib-new.dat to go and lib.dat to stay.
		String log = "\uFEFF'" + created + "' file creation completed successfully.\r\n"
			+ "'" + kept + "' file renaming to 'lib-new.dat' completed successfully.\r\n"
			+ "'" + kept + "' file copy completed successfully.\r\n";
		Files.write(new File(uninstall, "Updater.log").toPath(), log.getBytes(StandardCharsets.UTF_16LE));

		WizardRunner.run(new String[] { "-silent", wizard("deletespecialities = com.bellano.ishield.DeleteSpecialitiesWizardAction").getPath() },
			new PrintStream(new ByteArrayOutputStream()));

		assertFalse(created.exists());
		// Deleting addon.dll empties New and then Add-Ons, so both folders go, while Libraries
		// keeps lib.dat.
		assertFalse(new File(temp.getRoot(), "App/Add-Ons").exists());
		assertFalse(renamed.exists());
		assertTrue(kept.exists());
	}
}
