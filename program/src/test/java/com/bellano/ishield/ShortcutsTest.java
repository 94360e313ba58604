/*
 * Checks shortcut handling across three wizards that share one product description. Under a
 * Windows 7 version value in the file-backed registry, the shortcut panel offers only the desktop
 * entry, and unticking it clears that shortcut's selection. A root shortcut action appends the
 * entries of installed components to an existing AllShortcuts.dat. The start menu destination
 * action resolves its placeholders and hands the result to the start menu panel. setUp points the
 * registry, desktop and vpd file into the temporary folder through the settings rule before each
 * test.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shortcuts: the shortcut panel's check boxes (no Quick Launch entry from Windows 7 on), the
 * shortcuts in the install folder recorded in AllShortcuts.dat for the uninstaller, and the start
 * menu folder handed to its panel. The Windows registry is the stand-in's file store.
 */
public class ShortcutsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Holds the property values set in setUp for the test that follows, among them is.home with
	 * the WinRegistryUtils service.
	 */
	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	private File registry;

	@Before
	public void setUp() throws Exception
	{
		// The registry folder is kept in a field because the Windows 7 test writes a version value
		// under it before its run.
		registry = temp.newFolder("registry");
		settings.set("is.home", WizardHarness.isHome(temp.getRoot(), "WinRegistryUtils").getPath());
		settings.set("wizard.registry.dir", registry.getPath());
		settings.set("wizard.desktop.dir", temp.newFolder("desktop").getPath());
		settings.set("wizard.vpd.file", new File(temp.getRoot(), "vpd.properties").getPath());
	}

	private File wizard(String... lines) throws Exception
	{
		File file = temp.newFile();
		// The caller's beans come first and the product definition is appended after them; docs is
		// an active component and extras an inactive one, which the AllShortcuts test relies on.
		List<String> all = new ArrayList<String>(Arrays.asList(lines));
		all.addAll(Arrays.asList("product:app = com.installshield.product.Product",
			"product:app.displayName = My App",
			"product:app.installLocation = " + new File(temp.getRoot(), "App"),
			"product:app.key.UID = APP00000000000000000000000000000",
			"product:app.key.version.major = 14",
			"product:app/docs = com.installshield.product.ProductComponent",
			"product:docs.key.UID = DOC00000000000000000000000000000",
			"product:app/extras = com.installshield.product.ProductComponent",
			"product:extras.key.UID = EXT00000000000000000000000000000",
			"product:extras.active = false",
			"product:app/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall"));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * The 60000 ms timeout ends the test if the window never reaches the state the harness waits
	 * for.
	 */
	@Test(timeout = 60000)
	public void theQuickLaunchShortcutIsNotOfferedFromWindows7OnAndUntickingDeselects() throws Exception
	{
		// CurrentVersion 6.1 under the Windows NT key is the version the panel treats as Windows
		// 7, so the Quick Launch entry must not be offered.
		File key = new File(registry, "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows NT/CurrentVersion");
		key.mkdirs();
		Files.write(new File(key, "CurrentVersion.val").toPath(), "6.1".getBytes(StandardCharsets.UTF_8));
		File wizardFile = wizard("ui = com.bellano.ishield.GSSwingWizardUI",
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Desktop icon",
			"shortcutpanelgraphisoft.shortcuts[0].description = Put an icon on the desktop",
			"shortcutpanelgraphisoft.shortcuts[0].propertyType = 1",
			"shortcutpanelgraphisoft.shortcuts[0].visible = true",
			"shortcutpanelgraphisoft.shortcuts[0].selected = true",
			"shortcutpanelgraphisoft.shortcuts[1].displayName = Quick Launch icon",
			"shortcutpanelgraphisoft.shortcuts[1].description = Put an icon in the Quick Launch bar",
			"shortcutpanelgraphisoft.shortcuts[1].propertyType = 2",
			"shortcutpanelgraphisoft.shortcuts[1].visible = true",
			"shortcutpanelgraphisoft.shortcuts[1].selected = true",
			// the action that creates the chosen shortcuts puts the registry service into the build
			"createdesktopshortcuts = com.bellano.ishield.CreateDesktopShortcutsWizardAction",
			"createdesktopshortcuts.active = false");

		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		// find waits for the desktop description to appear; texts then shows it is the only text
		// area, so the Quick Launch description was never shown.
		harness.find(JTextArea.class, "Put an icon on the desktop");
		assertEquals(Arrays.asList("Put an icon on the desktop"), harness.texts(JTextArea.class));
		// Clicking the check box with empty text unticks the desktop entry, which the assertion on
		// shortcuts[0] later confirms.
		harness.find(JCheckBox.class, "").doClick();
		harness.click("Cancel");
		Wizard wizard = harness.finish();

		// After Cancel the beans keep their state: the unticked desktop shortcut is deselected,
		// while the hidden Quick Launch shortcut keeps its configured selected value.
		ShortcutBellano[] shortcuts = ((ShortcutPanelBellano)wizard.getWizardTree().findWizardBean("shortcutpanelgraphisoft")).getShortcuts();
		assertFalse(shortcuts[0].isSelected());
		assertEquals(true, shortcuts[1].isSelected());
	}

	@Test
	public void rootShortcutsOfInstalledComponentsAreAddedToAllShortcutsDat() throws Exception
	{
		File uninstall = temp.newFolder("App", "Uninstall");
		File dat = new File(uninstall, "AllShortcuts.dat");
		// An existing entry in the file shows that the new entry is appended after a bar separator
		// rather than overwriting the file.
		Files.write(dat.toPath(), "<root><Old><x.exe><>".getBytes(StandardCharsets.UTF_8));
		// Of the three entries only the first is expected in the file: extras is an inactive
		// component, and the third entry has only two fields.
		File wizardFile = wizard("install = com.installshield.product.wizardbeans.InstallAction",
			"rootshortcuts = com.bellano.ishield.CreateRootShortcutsWizardAction",
			"rootshortcuts.shortcuts[0] = docs|$P(absoluteInstallLocation)/Docs/guide.pdf|Guide",
			"rootshortcuts.shortcuts[1] = extras|$P(absoluteInstallLocation)/Extras/extras.exe|Extras|-x",
			"rootshortcuts.shortcuts[2] = docs|not a shortcut");

		WizardRunner.run(new String[] { "-silent", wizardFile.getPath() },
			new PrintStream(new ByteArrayOutputStream()));

		// The expected target is the resolved install path with forward slashes turned into
		// backslashes, the form in which the entry is written.
		String guide = new File(temp.getRoot(), "App/Docs/guide.pdf").getPath().replace('/', '\\');
		assertEquals("<root><Old><x.exe><>|<root><Guide><" + guide + "><>", new String(Files.readAllBytes(dat.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theStartMenuFolderGoesToTheStartMenuPanelResolved() throws Exception
	{
		// The placeholders resolve from the product to My App and 14, giving My App 14; the start
		// menu panel is inactive, so it only receives the value and is not shown.
		File wizardFile = wizard("setstartmenu = com.bellano.ishield.SetStartMenuDestinationWizardAction",
			"setstartmenu.startMenuDestination = $P(displayName) $P(app.key.version.major)",
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.active = false");

		Wizard wizard = WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));

		assertEquals("My App 14", ((StartMenuDestinationBellano)wizard.getWizardTree().findWizardBean("startmenudestinationgraphisoft")).getStartMenuDestination());
	}
}
