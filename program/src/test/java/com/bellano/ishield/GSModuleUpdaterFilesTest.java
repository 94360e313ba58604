/*
 * Builds a Mac product folder and a hotfix payload under an is home set through the HotfixTesting
 * rule, runs a wizard holding a GSModuleUpdaterFiles bean, and checks the installed files. The
 * first test then uninstalls that bean and checks that the old module and the link come back. The
 * second test runs a SilentWizard in a process of its own, so that no module updater service
 * loaded by earlier runs in this JVM is present, and checks that the module keeps its old content.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.run;
import static com.bellano.ishield.HotfixTesting.uninstall;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The code part hotfix on a Mac: an installed module is rewritten by the module updater service
 * with a backup, a link is replaced by the archived file, and uninstall puts both back.
 */
public class GSModuleUpdaterFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public HotfixTesting settings = new HotfixTesting();

	@Test
	public void updatesModulesAndLinksAndUninstallPutsThemBack() throws Exception {
		// Only with a Mac os.name does the module updater path run.
		settings.set("os.name", "Mac OS X");
		settings.isHome(folder.newFolder("home"));
		File product = folder.newFolder("Apps", "Studio 25");
		write(new File(folder.getRoot(), "home/payload/Studio.bundle"), "new code");
		write(new File(folder.getRoot(), "home/payload/libstudio.dylib"), "new library");
		write(new File(product, "Contents/Studio.bundle"), "old code");
		write(new File(product, "Contents/libstudio.1.dylib"), "old library");
		// A relative link, libstudio.dylib to libstudio.1.dylib, which the payload's
		// libstudio.dylib has to replace.
		Files.createSymbolicLink(new File(product, "Contents/libstudio.dylib").toPath(), Paths.get("libstudio.1.dylib"));

		// $A(IS_HOME)/payload resolves to the payload folder under the home set above.
		Wizard wizard = run(write(folder.newFile("hotfix.wizard"),
			"install = com.installshield.product.wizardbeans.InstallAction\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"
			+ "product:studio/filesCODEREPLACESECTION = com.bellano.ishield.GSModuleUpdaterFiles\n"
			+ "product:filesCODEREPLACESECTION.source = $A(IS_HOME)/payload\n"));

		assertEquals("new code", read(new File(product, "Contents/Studio.bundle")));
		// The replaced module's old content is kept beside it with a .backup suffix.
		assertEquals("old code", read(new File(product, "Contents/Studio.bundle.backup")));
		assertFalse(Files.isSymbolicLink(new File(product, "Contents/libstudio.dylib").toPath()));
		assertEquals("new library", read(new File(product, "Contents/libstudio.dylib")));

		// Uninstalling the bean must restore the module, delete the backup, and recreate the link
		// with its original relative target.
		uninstall(wizard, "filesCODEREPLACESECTION");

		assertEquals("old code", read(new File(product, "Contents/Studio.bundle")));
		assertFalse(new File(product, "Contents/Studio.bundle.backup").exists());
		assertEquals(Paths.get("libstudio.1.dylib"), Files.readSymbolicLink(new File(product, "Contents/libstudio.dylib").toPath()));
	}

	@Test
	public void withoutTheUpdaterServiceTheModuleStaysInPlace() throws Exception {
		File home = folder.newFolder("home");
		File product = folder.newFolder("Apps", "Studio 25");
		write(new File(home, "payload/Studio.bundle"), "new code");
		write(new File(product, "Contents/Studio.bundle"), "old code");

		// In a process of its own, where no earlier run has loaded the service; home has no lib.
		new SilentWizard(folder.getRoot(),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:studio = com.installshield.product.Product",
			"product:studio.installLocation = " + product,
			"product:studio/filesCODEREPLACESECTION = com.bellano.ishield.GSModuleUpdaterFiles",
			"product:filesCODEREPLACESECTION.source = $A(IS_HOME)/payload").runInOwnProcess(null, "-Dos.name=Mac OS X", "-Dis.home=" + home);

		// Without the service, the installed module keeps its old content.
		assertEquals("old code", read(new File(product, "Contents/Studio.bundle")));
	}
}
