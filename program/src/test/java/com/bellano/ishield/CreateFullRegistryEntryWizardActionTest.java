/*
 * Runs CreateFullRegistryEntryWizardAction silently, as Windows or as Mac OS X, over an install
 * folder whose ProductVersion.xml gives the postfix 22.0.0 INT R1 START. It then reads the
 * registry value file or the preferences plist that the action leaves. run rewrites
 * ProductVersion.xml each time and points the registry and home folders into the temporary root,
 * so a test can run the action repeatedly against state it prepared.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Registration repair: CreateFullRegistryEntryWizardAction registers the installed ArchiCAD under
 * the preferences postfix of its ProductVersion.xml, in the registry file store (Windows) or the
 * preferences plist (Mac), made here as a machine holds them.
 */
public class CreateFullRegistryEntryWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void registersTheInstalledProgramUnderItsPostfix() throws Exception {
		// The key name drops the trailing START of the postfix: 22.0.0 INT R1 START becomes
		// ArchiCAD 22.0.0 INT R1.
		File entry = new File(folder.getRoot(), "registry/HKEY_CURRENT_USER/Software/Bellano/ArchiCAD/ArchiCAD 22.0.0 INT R1/(default).val");
		// Only Software exists beforehand, and the action creates the keys below it.
		new File(folder.getRoot(), "registry/HKEY_CURRENT_USER/Software").mkdirs();
		run("Windows 10");
		// The value is the install folder joined to ArchiCAD.exe with a backslash, as the Windows
		// branch builds it.
		assertEquals(new File(folder.getRoot(), "inst") + "\\ArchiCAD.exe", JobRun.read(entry));
	}

	@Test
	public void aRegisteredProgramThatStillExistsStays() throws Exception {
		File entry = new File(folder.getRoot(), "registry/HKEY_CURRENT_USER/Software/Bellano/ArchiCAD/ArchiCAD 22.0.0 INT R1/(default).val");
		File other = folder.newFile("ArchiCAD.exe");
		// An entry that points at an existing file is kept, and one that points at a missing file
		// is rewritten.
		JobRun.write(entry, other.getPath());
		run("Windows 10");
		assertEquals(other.getPath(), JobRun.read(entry));

		JobRun.write(entry, new File(folder.getRoot(), "gone/ArchiCAD.exe").getPath());
		run("Windows 10");
		assertEquals(new File(folder.getRoot(), "inst") + "\\ArchiCAD.exe", JobRun.read(entry));
	}

	@Test
	public void macPreferencesComeFromTheStartTemplate() throws Exception {
		File preferences = new File(folder.getRoot(), "home/Library/Preferences/com.bellano.AC 22.0.0 INT R1.plist");
		// The START plist beside the preferences is the template, and it is copied to the same
		// name without START.
		JobRun.write(new File(preferences.getParent(), "com.bellano.AC 22.0.0 INT R1 START.plist"), "<plist version=\"1.0\"><dict/></plist>");
		run("Mac OS X");
		assertEquals("<plist version=\"1.0\"><dict/></plist>", JobRun.read(preferences));

		// Preferences that record no program are replaced by the template too.
		JobRun.write(preferences, "<plist version=\"1.0\"><dict><key>Other</key><string>x</string></dict></plist>");
		run("Mac OS X");
		assertEquals("<plist version=\"1.0\"><dict/></plist>", JobRun.read(preferences));
	}

	private void run(String os) throws Exception {
		File root = folder.getRoot();
		// The postfix ends in START, the suffix that the registry key and the preferences name
		// both drop.
		JobRun.write(new File(root, "inst/ProductVersion.xml"), "<productversion><prefspostfix>22.0.0 INT R1 START</prefspostfix></productversion>");
		JobRun.silent(root, new String[] { "os.name=" + os, "is.home=" + JobRun.isHome(root), "wizard.registry.dir=" + new File(root, "registry"),
			"wizard.dir.home=" + new File(root, "home") },
			"createfullregistryentry = com.bellano.ishield.CreateFullRegistryEntryWizardAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + new File(root, "inst"));
	}
}
