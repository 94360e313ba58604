/*
 * Installs a GSAnchoredFiles bean through the product install of a wizard, then checks the files
 * on disk. setUp builds a source tree with a nested file and two relative symbolic links, and a
 * home tree with the anchor and an old plugin under app/bin plus a second anchor under _backup.
 * install returns the bean from the product service's software object tree, and the first test
 * calls uninstall on that same bean. The last test runs the install in its own process and counts
 * the GSFiles logs left in that process's temp folder.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.ProductActionSupport;
import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.service.MutableOperationState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The anchored files job: what build put into the installer goes beside the anchor file found
 * under the install location, and uninstall takes it away again.
 */
public class GSAnchoredFilesTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File source;
	private File home;
	private File bin;

	@Before
	public void setUp() throws Exception
	{
		source = temp.newFolder("source");
		write(new File(source, "plugin.dll"), "new plugin");
		write(new File(source, "data/sub/deep.txt"), "deep");
		// Both links are relative, so once copied they resolve against the folder they land in.
		Files.createSymbolicLink(new File(source, "anchor.lnk").toPath(), Paths.get("Anchor.exe"));
		// a link to a file the action installs itself
		Files.createSymbolicLink(new File(source, "current.dll").toPath(), Paths.get("plugin.dll"));

		home = temp.newFolder("home");
		bin = new File(home, "app/bin");
		write(new File(bin, "Anchor.exe"), "anchor");
		// plugin.dll already exists in bin, so the install has to overwrite it.
		write(new File(bin, "plugin.dll"), "old plugin");
		// A second anchor, in the backup folder, is left out of the search.
		write(new File(home, "_backup/bin/Anchor.exe"), "old anchor");
	}

	@Test
	public void installsBesideTheAnchorAndUninstallRemovesWhatItPut() throws Exception
	{
		GSAnchoredFiles files = install("Anchor.exe");

		assertEquals("new plugin", read(new File(bin, "plugin.dll")));
		assertEquals("deep", read(new File(bin, "data/sub/deep.txt")));
		// Reading follows the link, so "anchor" shows that the link was placed in bin and resolves
		// to the Anchor.exe there.
		assertEquals("anchor", read(new File(bin, "anchor.lnk")));
		assertEquals("new plugin", read(new File(bin, "current.dll")));

		files.uninstall(new ProductActionSupport(new MutableOperationState()));

		// The overwritten old plugin is not put back; after uninstall there is no plugin.dll at
		// all.
		assertFalse(new File(bin, "plugin.dll").exists());
		// NOFOLLOW_LINKS checks the link itself, so a link whose target is gone would still count
		// as present.
		assertFalse(Files.exists(new File(bin, "anchor.lnk").toPath(), LinkOption.NOFOLLOW_LINKS));
		// its target went first
		assertFalse(Files.exists(new File(bin, "current.dll").toPath(), LinkOption.NOFOLLOW_LINKS));
		// The folders the install filled go, deepest first; the one holding the anchor stays.
		assertFalse(new File(bin, "data").exists());
		assertEquals("anchor", read(new File(bin, "Anchor.exe")));
		assertTrue(new File(home, "_backup/bin/Anchor.exe").exists());
	}

	@Test
	public void withoutTheAnchorNothingIsInstalled() throws Exception
	{
		install("Missing.exe");

		assertEquals("old plugin", read(new File(bin, "plugin.dll")));
		// With the anchor missing, nothing is written at the install location root either.
		assertFalse(new File(home, "plugin.dll").exists());
		assertFalse(new File(bin, "data").exists());
	}

	@Test
	public void theLogsForTheUninstallerOutliveTheInstaller() throws Exception
	{
		File tmp = temp.newFolder("tmp");
		SilentWizard wizard = new SilentWizard(temp.getRoot(),
				"install = com.installshield.product.wizardbeans.InstallAction",
				"product:app = com.installshield.product.Product",
				"product:app.installLocation = " + home,
				"product:app/anchored = com.bellano.ishield.GSAnchoredFiles",
				"product:anchored.source = " + source,
				"product:anchored.anchor = Anchor.exe");
		// The child process's output is the failure message. java.io.tmpdir points into a fresh
		// folder so its logs can be counted there once the process has ended.
		assertEquals(wizard.out, 0, wizard.runInOwnProcess(null, "-Djava.io.tmpdir=" + tmp, "-Dis.home=" + wizard.isHome(),
				"-Dwizard.vpd.file=" + new File(temp.getRoot(), "vpd")));

		// The count is taken after the child process has exited, so these two files are left
		// behind and not merely open during the run.
		assertEquals(2, tmp.listFiles((dir, name) -> name.startsWith("GSFiles")).length);
	}

	/**
	 * Runs the product install of a wizard whose product holds the anchored files.
	 */
	private GSAnchoredFiles install(String anchor) throws Exception
	{
		Wizard wizard = new HotfixFixture(temp.getRoot()).run(Arrays.asList(
				"install = com.installshield.product.wizardbeans.InstallAction",
				"product:app = com.installshield.product.Product",
				"product:app.installLocation = " + home,
				"product:app/anchored = com.bellano.ishield.GSAnchoredFiles",
				"product:anchored.source = " + source,
				"product:anchored.anchor = " + anchor));
		// The cast to ProductServiceImpl gives access to getSoftwareObjectTree; the bean is looked
		// up by the name anchored from the product lines.
		ProductServiceImpl productService = (ProductServiceImpl) wizard.getServices().getService("productService");
		return (GSAnchoredFiles) productService.getSoftwareObjectTree(null, null).getBean("anchored");
	}

	private static void write(File file, String text) throws Exception
	{
		// Creates missing parent folders such as data/sub before the file is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
