/*
 * Runs hotfix wizards built by HotfixFixture against products installed in a temporary root. Each
 * test checks which update-condition beans hold, what the install preview panel lists, and how the
 * "do not update" action changes both. The wizard helper takes the fixture's base lines and
 * splices in the actions under test, and preview fetches the preview panel by its bean id. One
 * test also swaps out the service manager and restores it in a finally block.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardTree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which products a hotfix of ArchiCAD and BIM Server updates, on installations made here: the
 * update conditions, the "do not update" choice and the install preview that lists the locations.
 */
public class HotfixTargetsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Built anew for each test over the temporary root; it supplies product folders, registration,
	 * the vpd file and the registry folder used below.
	 */
	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void previewListsTheArchiCADToUpdateUnlessTheUserSaysNo() throws Exception {
		// One product is installed with build 5010 and language INT, and then registered.
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		hotfix.registered(ac21, "INT");

		// With doNotUpdate false the SetACDoNotUpdate action is inactive, so the registered
		// product stays a target.
		Wizard wizard = hotfix.run(wizard(false));
		CheckDestinationTextDisplayPanelBellano preview = preview(wizard.getWizardTree());
		// The expected text is the header placeholder followed, for each target, by two break
		// tags, a display name indented by two spaces and a path indented by four. The $L/$P
		// placeholders are left unresolved in the text.
		assertEquals("$L(GR_Strings, HotfixInstaller.productUpdateLocation, $P(displayName))<br><br>&nbsp;&nbsp;ArchiCAD 21:<br>&nbsp;&nbsp;&nbsp;&nbsp;" + ac21,
			preview.getText());
		assertTrue(preview.isCheckArchiCADRunning());
		assertEquals(ac21.getAbsolutePath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertTrue(wizard.getWizardTree().findWizardBean("ac").conditionsTrue());

		// With the do-not-update action active, only the header remains, the running check is off,
		// and neither condition holds, since nothing else is installed here.
		wizard = hotfix.run(wizard(true));
		preview = preview(wizard.getWizardTree());
		assertEquals("$L(GR_Strings, HotfixInstaller.productUpdateLocation, $P(displayName))", preview.getText());
		assertFalse(preview.isCheckArchiCADRunning());
		assertFalse(wizard.getWizardTree().findWizardBean("ac").conditionsTrue());
		assertFalse(wizard.getWizardTree().findWizardBean("onlybs").conditionsTrue());
	}

	@Test
	public void aHotfixableBIMServerAloneIsTheOnlyTarget() throws Exception {
		// The only product here is a server: its manager subfolder holds a ProductVersion.xml, the
		// vpd file gains one registration line pointing at the parent folder, and a registry value
		// file points at the manager folder.
		File ebs = folder.newFolder("BIMcloud");
		File manager = new File(ebs, "BIMcloud Manager");
		manager.mkdirs();
		Files.write(new File(manager, "ProductVersion.xml").toPath(), Arrays.asList("<productversion><codename>BIMcloud</codename>",
			"<versionstring>2019.0.0</versionstring><shortversionstring>2019</shortversionstring><buildnumber>5000</buildnumber>",
			"<gslanguage>INT</gslanguage><gsprodtype>Studio</gsprodtype><platform>WIN</platform></productversion>"), StandardCharsets.UTF_8);
		// CREATE with APPEND keeps any lines the fixture already put in the vpd file and adds this
		// one after them.
		Files.write(hotfix.vpd.toPath(), Arrays.asList("EBSFFFFFFFFFFFFFFFFFFFFFFFFF000|2019|0|1|0|0|||BIMcloud||||" + ebs), StandardCharsets.UTF_8,
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		File key = new File(hotfix.registry, "HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIMcloud");
		key.mkdirs();
		Files.write(new File(key, "Portal Server Path.val").toPath(), manager.getPath().getBytes(StandardCharsets.UTF_8));

		// Only the BIM Server is found, so ArchiCAD is not updated.
		WizardTree tree = hotfix.run(wizard(true)).getWizardTree();

		// Even with do-not-update set, onlybs holds. The preview lists the server under its
		// localized-name placeholder, with the registered parent folder rather than the manager
		// subfolder.
		assertTrue(tree.findWizardBean("onlybs").conditionsTrue());
		assertFalse(tree.findWizardBean("ac").conditionsTrue());
		assertEquals("$L(GR_Strings, HotfixInstaller.productUpdateLocation, $P(displayName))<br><br>&nbsp;&nbsp;$L(GR_Strings, Product.BIMServer.localizedName):<br>&nbsp;&nbsp;&nbsp;&nbsp;" + ebs,
			preview(tree).getText());
	}

	@Test
	public void withoutTheMacFileUtilsServiceThePreviewListsTheOtherLocationUnconverted() throws Exception {
		// an installer built on Windows: the Mac file utils service's library is not in it
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			// The check panel gets a selected action and another location. With no service
			// manager, the preview is expected to show that path exactly as typed.
			Wizard wizard = JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "is.home=" + folder.newFolder("empty") },
				"getebsinformationwizardaction = com.bellano.ishield.GetEBSInformationWizardAction",
				"getebsinformationwizardaction.active = false",
				HotfixFixture.FINDER + " = com.bellano.ishield.GSInstalledArchiCADPackageFinderAction",
				HotfixFixture.FINDER + ".active = false",
				HotfixFixture.FINDER + ".finder.productVersionMajorCode = 21",
				HotfixFixture.FINDER + ".finder.productVersionMinorCode = 00",
				"gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel",
				"gsinstalledproductcheckpanel.active = false",
				"gsinstalledproductcheckpanel.selectedAction = 3",
				"gsinstalledproductcheckpanel.anotherLocation = /Apps/ArchiCAD 21",
				"play = com.bellano.ishield.PlayHotfixWizardAction",
				"play.active = false",
				"preview = com.bellano.ishield.SetMultiHotfixInstallPreviewSimpleTextWizardAction",
				"installpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.CheckDestinationTextDisplayPanelBellano",
				"installpreviewtextdisplaypanelgraphisoft.active = false",
				"product:ac = com.installshield.product.Product");
			assertEquals("$L(GR_Strings, HotfixInstaller.productUpdateLocation, $P(displayName))<br><br>&nbsp;&nbsp;ArchiCAD 21:<br>&nbsp;&nbsp;&nbsp;&nbsp;/Apps/ArchiCAD 21",
				preview(wizard.getWizardTree()).getText());
		} finally {
			HotfixFixture.swapServiceManager(saved);
		}
	}

	/**
	 * The cast fails with a ClassCastException if the id ever names a bean of another type.
	 */
	private static CheckDestinationTextDisplayPanelBellano preview(WizardTree tree) {
		return (CheckDestinationTextDisplayPanelBellano) tree.findWizardBean("installpreviewtextdisplaypanelgraphisoft");
	}

	/**
	 * Puts the EBS information action, with version 2019 and build 5100, at the front, then
	 * inserts the actions under test just before the destination panel. If that panel's line were
	 * missing, indexOf would return -1 and addAll would throw IndexOutOfBoundsException.
	 */
	private static List<String> wizard(boolean doNotUpdate) {
		List<String> lines = HotfixFixture.wizard("INT");
		lines.addAll(0, Arrays.asList(
			"getebsinformationwizardaction = com.bellano.ishield.GetEBSInformationWizardAction",
			"getebsinformationwizardaction.productCode = EBS",
			"getebsinformationwizardaction.version = 2019",
			"getebsinformationwizardaction.buildNumber = 5100"));
		// Before the destination panel, which stops a silent run when nothing was found.
		lines.addAll(lines.indexOf("setdestination = com.bellano.ishield.SetGSHotfixDestinationUserInputPanel"), Arrays.asList(
			"setacdonotupdate = com.bellano.ishield.SetACDoNotUpdateWizardAction",
			"setacdonotupdate.active = " + doNotUpdate,
			"play = com.bellano.ishield.PlayHotfixWizardAction",
			"play.auto = NO",
			"preview = com.bellano.ishield.SetMultiHotfixInstallPreviewSimpleTextWizardAction",
			"ac = com.bellano.ishield.Wow64Mode64KeyWizardAction",
			"ac.condition = com.bellano.ishield.IsACForUpdateWizardBeanCondition",
			"onlybs = com.bellano.ishield.Wow64Mode64KeyWizardAction",
			"onlybs.condition = com.bellano.ishield.IsOnlyBSHotfixableFoundWizardBeanCondition",
			"installpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.CheckDestinationTextDisplayPanelBellano",
			"installpreviewtextdisplaypanelgraphisoft.active = false"));
		return lines;
	}
}
