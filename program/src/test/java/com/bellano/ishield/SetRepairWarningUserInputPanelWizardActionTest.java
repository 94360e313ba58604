/*
 * The warn helper writes Updater.dat into the product's uninstaller folder. It then runs a silent
 * wizard with the Add or Repair variant of the warning action, an inactive warning panel, and an
 * inactive delete action aimed at that file. It checks that the panel became active and the file
 * is gone, and returns the panel's first field value. The tests compare that value with the text
 * helper's GR_Strings text.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Repair and add warnings: when Updater.dat in the uninstaller folder names hotfixes
 * ("<name>" entries, the last one counting), the warning panel shows the GR_Strings text with the
 * last name and the action that deletes Updater.dat is activated.
 */
public class SetRepairWarningUserInputPanelWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String warn(String kind, String updaterDat) throws Exception {
		File install = new File(folder.getRoot(), "AC");
		// The UninstallerArchive sits in Uninstall.AC below the install location, so the file is
		// written where the action looks.
		File updater = new File(install, "Uninstall.AC/Updater.dat");
		JobRun.write(updater, updaterDat);
		// The kind sets both names: for example, Add gives the bean id addwarninguserinputpanel
		// and the action class SetAddWarningUserInputPanelWizardAction.
		String panel = kind.toLowerCase() + "warninguserinputpanel";
		Wizard wizard = JobRun.silent(folder.getRoot(), new String[0],
			"warning = com.bellano.ishield.Set" + kind + "WarningUserInputPanelWizardAction",
			panel + " = com.bellano.ishield.UserInputPanelBellano",
			panel + ".active = false",
			panel + ".fields[0].type = 8",
			"deleteupdaterdatfilewizardaction = com.bellano.ishield.DeleteFileWizardAction",
			"deleteupdaterdatfilewizardaction.active = false",
			"deleteupdaterdatfilewizardaction.file = $P(absoluteInstallLocation)/Uninstall.AC/Updater.dat",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + install,
			"product:ac/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall.AC");
		UserInputPanelBellano warning = (UserInputPanelBellano) wizard.getWizardTree().findWizardBean(panel);
		assertTrue(warning.isActive());
		// The delete bean starts inactive and comes after the warning action. A missing file
		// therefore shows that the warning action activated it and it then ran.
		assertFalse(updater.exists());
		return warning.getFields()[0].getValue();
	}

	/**
	 * The text is the repair description, a blank line, then the given key's text with both {0}
	 * and {1} replaced by the hotfix name. The Add case uses the repair description as well.
	 */
	private static String text(String key, String hotfix) {
		ResourceBundle strings = ResourceBundle.getBundle("GR_Strings");
		return strings.getString("RepairWarningUserInputPanel.description") + "\n\n"
			+ strings.getString(key).replace("{0}", hotfix).replace("{1}", hotfix);
	}

	@Test
	public void addWarningNamesTheLastHotfixOfUpdaterDat() throws Exception {
		// There are two bracketed names and the last one counts, so the result is AC Hotfix 2.
		assertEquals(text("AddWarningUserInputPanel.update.text", "AC Hotfix 2"), warn("Add", "<AC Hotfix 1><AC Hotfix 2>"));
	}

	@Test
	public void repairWarningTakesAnUpdaterDatWithoutBracketsWhole() throws Exception {
		assertEquals(text("RepairWarningUserInputPanel.update.text", "AC Hotfix 3"), warn("Repair", "AC Hotfix 3"));
	}
}
