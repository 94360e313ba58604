/*
 * Checks the texts that wizard actions compose for a module's install, repair and uninstall pages.
 * run() defines a detection bean that does not run but carries fixed results (version 21.5,
 * thousand form 2150), inactive display panels, a start menu folder and a product installed at
 * root/BIM Server. Each test appends lines that add detection results or further beans, then reads
 * the panels after the silent run. text() resolves placeholders, so tests compare what the page
 * would show; two tests run as Mac with an empty IS home and the service manager replaced, to
 * check the plain-path output.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.Wizard;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The texts of a module's install and uninstall wizard, made from what the module detection
 * found (set here on its bean, which does not run).
 */
public class BIMServerWizardTextsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A field, not a constant: the Mac tests replace it before calling run(), and JUnit makes a
	 * new instance for each test, so the change never reaches another test.
	 */
	private String[] settings = { "os.name=Windows 10" };

	private Wizard run(String... lines) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(
			"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
			"getmodulebimserverinformationwizardaction.active = false",
			"getmodulebimserverinformationwizardaction.version = 21.5",
			"getmodulebimserverinformationwizardaction.versionThousandForm = 2150",
			"installpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.TextDisplayPanelBellano",
			"installpreviewtextdisplaypanelgraphisoft.active = false",
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.active = false",
			"startmenudestinationgraphisoft.startMenuDestination = Bellano BIM Server",
			"preview = com.bellano.ishield.SetInstallPreviewTextBIMServerWizardAction",
			"preview.beInDir = BIM Server will be installed in:",
			"product:bimserver = com.installshield.product.Product",
			"product:bimserver.installLocation = " + folder.getRoot() + "/BIM Server"));
		all.addAll(Arrays.asList(lines));
		return JobRun.silent(folder.getRoot(), settings, all.toArray(new String[all.size()]));
	}

	private static TextDisplayPanelBellano panel(Wizard wizard, String id) {
		return (TextDisplayPanelBellano) wizard.getWizardTree().findWizardBean(id);
	}

	/**
	 * The stored text can hold placeholders; resolving it through the wizard's services gives what
	 * the page shows.
	 */
	private static String text(Wizard wizard, String id) {
		return wizard.getServices().resolveString(panel(wizard, id).getText());
	}

	@Test
	public void freshInstallPreviewShowsTheFolderTheSizeAndTheStartMenuFolder() throws Exception {
		Wizard wizard = run();

		// The product has no files, so the total size reads 0 bytes.
		assertEquals("BIM Server will be installed in:<blockquote>" + folder.getRoot() + "/BIM Server</blockquote>Total size:<blockquote>0 bytes</blockquote>"
			+ "Start menu folder:<blockquote>Bellano BIM Server</blockquote>", text(wizard, "installpreviewtextdisplaypanelgraphisoft"));
	}

	@Test
	public void aTotalSizeAboveTwoGigabytesIsStoredWhole() throws Exception {
		File big = folder.newFile("big.bin");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// setLength makes a file of 3L << 30 = 3,221,225,472 bytes without writing data; that
			// is above the int maximum of 2,147,483,647, so the size has to be summed in a long.
			file.setLength(3L << 30);
		}
		// The CopyFile bean under the product makes the big file part of the install, so its
		// length is counted in the total size.
		Wizard wizard = run("product:bimserver/big = com.installshield.product.actions.CopyFile", "product:big.source = " + big);

		assertEquals(3L << 30, ((SetInstallPreviewTextBIMServerWizardAction) wizard.getWizardTree().findWizardBean("preview")).getTotalSizeBeforeInstall());
	}

	@Test
	public void withoutTheMacFileUtilsServiceTheInstallPreviewShowsTheFolderUnconverted() throws Exception {
		// an installer built on Windows: the Mac file utils service's library is not in it
		settings = new String[] { "os.name=Mac OS X", "is.home=" + folder.newFolder("empty") };
		// The previous service manager comes back here and is put back in finally, so later tests
		// use it again.
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			assertEquals("BIM Server will be installed in:<blockquote>" + folder.getRoot() + "/BIM Server</blockquote>Total size:<blockquote>0 bytes</blockquote>"
				+ "Start menu folder:<blockquote>Bellano BIM Server</blockquote>", text(run(), "installpreviewtextdisplaypanelgraphisoft"));
		} finally {
			HotfixFixture.swapServiceManager(saved);
		}
	}

	@Test
	public void installBesideAnOlderModuleIsAnUpgradeAndBesideANewerOneAnAddedModule() throws Exception {
		// Finding only another module means an upgrade: the text names the version as main server,
		// leaves out the start menu line and the Next button reads Upgrade.
		Wizard wizard = run("getmodulebimserverinformationwizardaction.otherModuleFound = found");
		String text = text(wizard, "installpreviewtextdisplaypanelgraphisoft");
		assertTrue(text, text.startsWith("BIM Server 21.5 will be installed as the main server"));
		assertFalse(text, text.contains("Start menu folder:"));
		assertEquals("Upgrade", wizard.getServices().resolveString(panel(wizard, "installpreviewtextdisplaypanelgraphisoft").getNextButtonText()));

		// When the other module found is newer, the text says a module is added, and the Next
		// button is not labelled Upgrade.
		wizard = run("getmodulebimserverinformationwizardaction.otherModuleFound = found",
			"getmodulebimserverinformationwizardaction.otherNewerModuleFound = found");
		assertTrue(text(wizard, "installpreviewtextdisplaypanelgraphisoft").startsWith("BIM Server module 21.5 will be added"));
		assertFalse("Upgrade".equals(wizard.getServices().resolveString(panel(wizard, "installpreviewtextdisplaypanelgraphisoft").getNextButtonText())));
	}

	@Test
	public void repairWithANewerModuleInstalledTellsOfTheModule() throws Exception {
		// The installed versions 2150 and 2200 include one above this module's 2150, which is what
		// brings in the sentence about a newer module.
		Wizard wizard = run("getmodulebimserverinformationwizardaction.installedStatus = installedRegistered",
			"getmodulebimserverinformationwizardaction.installedBIMServerVersions[0] = 2150",
			"getmodulebimserverinformationwizardaction.installedBIMServerVersions[1] = 2200",
			"repairwelcomepanel = com.installshield.product.wizardbeans.WelcomePanel", "repairwelcomepanel.active = false",
			"repairwelcome = com.bellano.ishield.SetRepairWelcomeText");

		assertEquals("BIM Server module 21.5 will be repaired. A newer module is also installed.<blockquote>" + folder.getRoot() + "/BIM Server</blockquote>",
			text(wizard, "installpreviewtextdisplaypanelgraphisoft"));
		assertEquals("Repair", wizard.getServices().resolveString(panel(wizard, "installpreviewtextdisplaypanelgraphisoft").getNextButtonText()));
		assertEquals("This program repairs the installed BIM Server module.",
			wizard.getServices().resolveString(((WelcomePanel) wizard.getWizardTree().findWizardBean("repairwelcomepanel")).getText()));
	}

	@Test
	public void uninstallPreviewShowsTheFolder() throws Exception {
		// The uninstall preview panel and its action are added on top of run()'s beans; the text
		// names only the product's folder.
		Wizard wizard = run("uninstallpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.TextDisplayPanelBellano",
			"uninstallpreviewtextdisplaypanelgraphisoft.active = false", "unpreview = com.bellano.ishield.SetUninstallPreviewTextBIMServerWizardAction",
			"unpreview.beFromDir = BIM Server will be removed from:");

		assertEquals("BIM Server will be removed from:<blockquote>" + folder.getRoot() + "/BIM Server</blockquote>",
			text(wizard, "uninstallpreviewtextdisplaypanelgraphisoft"));
	}

	@Test
	public void withoutTheMacFileUtilsServiceTheUninstallPreviewShowsTheFolderUnconverted() throws Exception {
		// an installer built on Windows: the Mac file utils service's library is not in it
		settings = new String[] { "os.name=Mac OS X", "is.home=" + folder.newFolder("empty") };
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			Wizard wizard = run("uninstallpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.TextDisplayPanelBellano",
				"uninstallpreviewtextdisplaypanelgraphisoft.active = false", "unpreview = com.bellano.ishield.SetUninstallPreviewTextBIMServerWizardAction",
				"unpreview.beFromDir = BIM Server will be removed from:");
			assertEquals("BIM Server will be removed from:<blockquote>" + folder.getRoot() + "/BIM Server</blockquote>",
				text(wizard, "uninstallpreviewtextdisplaypanelgraphisoft"));
		} finally {
			HotfixFixture.swapServiceManager(saved);
		}
	}

	@Test
	public void welcomeAndFinishTextsAndAFieldValueAreSet() throws Exception {
		// The field action names panel, field and value, setting the choice field named start to
		// run, the value of its single choice.
		Wizard wizard = run("welcome = com.installshield.product.wizardbeans.WelcomePanel", "welcome.active = false",
			"bimserverfinishuserinputpanelgraphisoft = com.bellano.ishield.BIMServerFinishUserInputPanelBellano",
			"bimserverfinishuserinputpanelgraphisoft.active = false", "bimserverfinishuserinputpanelgraphisoft.fields[0].type = 1",
			"bimserverfinishuserinputpanelgraphisoft.fields[1].type = 7", "bimserverfinishuserinputpanelgraphisoft.fields[1].name = start",
			"bimserverfinishuserinputpanelgraphisoft.fields[1].choices[0].value = run",
			"welcometext = com.bellano.ishield.SetWelcomeText", "welcometext.welcomeText = Welcome to BIM Server 21.5",
			"finishtext = com.bellano.ishield.SetBIMServerFinishUserInputPanelText", "finishtext.finishText = BIM Server is installed.",
			"field = com.bellano.ishield.SetUserInputPanelBellanoFieldValueWizardAction",
			"field.panelID = bimserverfinishuserinputpanelgraphisoft", "field.fieldName = start", "field.value = run");

		assertEquals("Welcome to BIM Server 21.5", ((WelcomePanel) wizard.getWizardTree().findWizardBean("welcome")).getText());
		BIMServerFinishUserInputPanelBellano finish = (BIMServerFinishUserInputPanelBellano) wizard.getWizardTree()
			.findWizardBean("bimserverfinishuserinputpanelgraphisoft");
		// Field 0 has type 1, and it receives the finish text.
		assertEquals("BIM Server is installed.", finish.getFields()[0].getValue());
		// True because the start field's value equals its choice value run, set by the field
		// action rather than by a click.
		assertTrue(finish.toRunBIMServer());
	}
}
