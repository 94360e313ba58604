/*
 * The first test runs a silent wizard, compares the record file it writes with the exact expected
 * text, then runs a second wizard that plays that file back, and reads the answer from the panel.
 * lines builds the shared bean script: an inactive package panel whose field 1 names the package
 * folder, a preview size of 1234, two shortcuts (the second unselected), WEUpdateInfoPanel holding
 * the answer, and a product with feature main and an inactive feature extra. The second test sets
 * os.name and is.home and writes a version file, so the record is expected inside a bundle folder.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recording the answers of an install for a later replayed one: AdvancedLogCreateWizardAction
 * writes the record file into the install package folder, and a replaying wizard's reader
 * (SetWEUpdateInfoPanelByLogWizardAction) gives the panel the recorded answer back.
 */
public class AdvancedLogCreateWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedAnswersAreReplayed() throws Exception {
		File root = folder.getRoot();
		File record = new File(root, "package/AdvancedLog.txt");
		// The ü checks that a non-ASCII answer survives writing and reading the record.
		JobRun.silent(root, new String[0], lines("keep ünchanged",
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction"));

		// Every line ends in CRLF. extra is visible but not active because of product:extra.active
		// = false. totalSize is the 1234 given to the preview action, and only the second shortcut
		// is unselected.
		assertEquals("/***** record file begin *****/\r\n\r\n"
			+ "absoluteInstallLocation=" + new File(root, "inst") + "\r\n"
			+ "beanId:main.visible=True\r\nbeanId:main.active=True\r\nbeanId:extra.visible=True\r\nbeanId:extra.active=False\r\n"
			+ "totalSize=1234\r\n"
			+ "shortcutId:shortcuticondesktop_1.selected=True\r\nshortcutId:shortcuticonquicklaunch_1.selected=False\r\n"
			+ "beanId:WEUpdateInfoPanel.selectedAnswer=keep ünchanged\r\n"
			+ "\r\n/***** record file end *****/\r\n", JobRun.read(record));

		// The replaying run gives the panel the answer update, turns recording off and plays the
		// first record. The panel must then hold the recorded answer rather than update.
		GSUserInputPanel panel = (GSUserInputPanel) JobRun.silent(root, new String[0], lines("update",
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"advancedlogcreatewizardaction.play = " + record,
			"setweupdateinfopanelbylog = com.bellano.ishield.SetWEUpdateInfoPanelByLogWizardAction"))
			.getWizardTree().findWizardBean("WEUpdateInfoPanel");
		assertEquals("keep ünchanged", panel.getFields()[1].getValue());
	}

	@Test
	public void macRecordGoesIntoTheInstallerBundle() throws Exception {
		File root = folder.getRoot();
		// The version file starts with a byte order mark, and its INT and 5002, together with
		// major version 22, give the bundle name asserted below.
		JobRun.write(new File(root, "inst/ProductVersion.xml"), "\ufeff<productversion><gslanguage>INT</gslanguage><buildnumber>5002</buildnumber></productversion>");
		JobRun.silent(root, new String[] { "os.name=Mac OS X", "is.home=" + JobRun.isHome(root, "GSMacUtils") }, lines("update",
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.windowsStyleFile = false",
			"product:ac.key.version.major = 22",
			"product:ac.key.version.minor = 0",
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = com.bellano.ArchiCAD"));

		String record = JobRun.read(new File(root, "package/ArchiCAD22 INT 5002.app/Contents/AdvancedLog.txt"));
		// With windowsStyleFile false the lines end in CR alone, so the header is followed by two
		// CRs.
		assertTrue(record, record.startsWith("/***** record file begin *****/\r\rabsoluteInstallLocation="));
	}

	private String[] lines(String answer, String... more) {
		File root = folder.getRoot();
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"installpackagelocationuserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"installpackagelocationuserinputpanel.active = false",
			"installpackagelocationuserinputpanel.fields[0].type = 1",
			"installpackagelocationuserinputpanel.fields[1].value = " + new File(root, "package"),
			"setinstallpreviewtextwizardaction = com.bellano.ishield.SetInstallPreviewTextWizardAction",
			"setinstallpreviewtextwizardaction.active = false",
			"setinstallpreviewtextwizardaction.totalSizeBeforeInstall = 1234",
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.active = false",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = ArchiCAD",
			"shortcutpanelgraphisoft.shortcuts[1].id = shortcuticonquicklaunch_1",
			"shortcutpanelgraphisoft.shortcuts[1].displayName = ArchiCAD",
			"shortcutpanelgraphisoft.shortcuts[1].selected = false",
			"WEUpdateInfoPanel = com.bellano.ishield.GSUserInputPanel",
			"WEUpdateInfoPanel.active = false",
			"WEUpdateInfoPanel.fields[0].type = 1",
			"WEUpdateInfoPanel.fields[1].type = 6",
			"WEUpdateInfoPanel.fields[1].value = " + answer,
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File(root, "inst"),
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/extra = com.installshield.product.ProductFeature",
			"product:extra.active = false"));
		// Extra beans are appended after the product and its features.
		lines.addAll(Arrays.asList(more));
		return lines.toArray(new String[lines.size()]);
	}
}
