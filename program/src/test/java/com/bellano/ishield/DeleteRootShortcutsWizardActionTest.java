package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The listed shortcuts in the install folder are removed; on Mac OS X through the Mac file
 * service. (The Windows branch joins its paths with backslashes and moves each link to the
 * all-users desktop first, which names no folder on this machine.)
 */
public class DeleteRootShortcutsWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listedShortcutsAreRemovedFromTheInstallFolder() throws Exception {
		File ac = folder.newFolder("AC");
		for (String name : new String[] { "Viewer", "Help", "Keep" }) {
			JobRun.write(new File(ac, name), name);
		}
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"deleterootshortcuts = com.bellano.ishield.DeleteRootShortcutsWizardAction",
			"deleterootshortcuts.shortcuts[0] = Viewer",
			"deleterootshortcuts.shortcuts[1] = Help",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac);
		wizard.run("-Dos.name=Mac OS X", "-Dis.home=" + wizard.isHome());

		assertArrayEquals(new String[] { "Keep" }, ac.list());
	}
}
