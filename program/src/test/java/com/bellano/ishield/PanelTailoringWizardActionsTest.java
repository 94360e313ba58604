/*
 * Each test runs a silent wizard through JobRun.silent with no extra settings, then inspects one
 * panel bean afterwards. One checks the licence panel's text after the locale-driven action, one
 * the welcome panel's fields after the check box is deleted, and one the uninstall question's
 * fields when only the library component is installed. The licence test changes the JVM's default
 * locale, so the value captured when the test instance is built is restored after each test.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.UserInputField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Panels set up by actions before they show: the licence text picked by the locale, the welcome
 * panel without its licence check box, and the uninstall question cut down to the questions that
 * apply to what is installed.
 */
public class PanelTailoringWizardActionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Captured once per test instance, before any test changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private Wizard run(String... lines) throws Exception {
		return JobRun.silent(folder.getRoot(), new String[0], lines);
	}

	private String licenseText(Locale locale) throws Exception {
		// Set before the run, because which licence entry applies depends on the default locale
		// when the wizard runs.
		Locale.setDefault(locale);
		// The text "unchanged" is what remains when no licence entry fits the locale.
		Wizard wizard = run("setlicense = com.bellano.ishield.SetLicensePanelLocalizedTextWizardAction",
			"setlicense.licensePanelId = license",
			"setlicense.licenses[0] = en:English terms",
			"setlicense.licenses[1] = de:Deutsche Bedingungen",
			"setlicense.licenses[2] = de_AT:Bedingungen fuer Oesterreich",
			"license = com.bellano.ishield.LicensePanelBellano",
			"license.active = false",
			"license.text = unchanged");
		return ((LicensePanelBellano) wizard.getWizardTree().findWizardBean("license")).getText();
	}

	@Test
	public void licenseTextFollowsTheLocaleCountryFirst() throws Exception {
		// de_AT matches its own entry; de_CH has no country entry, so it falls back to the "de"
		// entry; fr_FR matches neither, so the text stays "unchanged".
		assertEquals("Bedingungen fuer Oesterreich", licenseText(new Locale("de", "AT")));
		assertEquals("Deutsche Bedingungen", licenseText(new Locale("de", "CH")));
		assertEquals("unchanged", licenseText(new Locale("fr", "FR")));
	}

	@Test
	public void welcomePanelKeepsOnlyItsText() throws Exception {
		// Field 0 is the text that must remain; field 1 is the licence check box, given type 7.
		Wizard wizard = run("deletecheckbox = com.bellano.ishield.DeleteWelcomeLicenseCheckboxWizardAction",
			"welcome = com.bellano.ishield.UserInputPanelBellanoWelcome",
			"welcome.fields[0].name = text",
			"welcome.fields[1].name = license",
			"welcome.fields[1].type = 7");
		UserInputField[] fields = ((UserInputPanelBellanoWelcome) wizard.getWizardTree().findWizardBean("welcome")).getFields();
		assertEquals(1, fields.length);
		assertEquals("text", fields[0].getName());
	}

	@Test
	public void uninstallQuestionWithOnlyTheLibraryInstalledKeepsItsLastTwoFields() throws Exception {
		// Six fields in order: two label and check box pairs, then the radio and the shortcut;
		// only the last two should survive when just the library is installed.
		String[] names = { "wibuLabel", "wibuCheck", "codeMeterLabel", "codeMeterCheck", "radio", "desktopShortcut" };
		// library.installed = true marks the component named by libraryComponentBeanId as
		// installed.
		List<String> lines = new ArrayList<String>(Arrays.asList("question = com.bellano.ishield.SetUninstallQuestionUserInputPanelWizardAction",
			"question.libraryComponentBeanId = library", "wibuuninstallquestionuserinputpanel = com.bellano.ishield.UserInputPanelBellano",
			"product:ac = com.installshield.product.Product", "product:ac/library = com.installshield.product.ProductComponent",
			"product:library.installed = true"));
		// Field i gets names[i], so the panel's field order follows the array.
		for (int i = 0; i < names.length; i++) {
			lines.add("wibuuninstallquestionuserinputpanel.fields[" + i + "].name = " + names[i]);
		}

		Wizard wizard = run(lines.toArray(new String[lines.size()]));

		UserInputField[] fields = ((UserInputPanelBellano) wizard.getWizardTree().findWizardBean("wibuuninstallquestionuserinputpanel")).getFields();
		String[] kept = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			kept[i] = fields[i].getName();
		}
		// assertArrayEquals also checks order, so the radio must come before the shortcut.
		assertArrayEquals(new String[] { "radio", "desktopShortcut" }, kept);
	}
}
