/*
 * Builds a product with tool.apx in two Add-Ons folders plus one copy under _backup, runs a rename
 * action listing that file and a missing one, and checks the renamed files, the untouched backup
 * and the log. The log is read as UTF-16LE, and its byte order mark is stripped from the first
 * line. The lines are then sorted, so the assertion holds in whatever order the matches are found.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix renames each match of a listed file in its own folder (backups aside) and writes each
 * entry to the hotfix log.
 */
public class RenameWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everyMatchIsRenamedInItsFolder() throws Exception {
		HotfixFixture hotfix = new HotfixFixture(folder.getRoot());
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		for (String file : new String[] { "Add-Ons/A/tool.apx", "Add-Ons/B/tool.apx", "_backup/Add-Ons/A/tool.apx" }) {
			new File(ac21, file).getParentFile().mkdirs();
			new File(ac21, file).createNewFile();
		}

		hotfix.run(Arrays.asList(
			"rename = com.bellano.ishield.RenameWizardAction",
			"rename.logFile = $P(absoluteInstallLocation)/hotfix.log",
			"rename.files[0] = tool.apx",
			"rename.filesNewNames[0] = tool.apx.old",
			"rename.files[1] = nothere.dll",
			"rename.filesNewNames[1] = nothere.old",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21));

		assertTrue(new File(ac21, "Add-Ons/A/tool.apx.old").exists());
		assertTrue(new File(ac21, "Add-Ons/B/tool.apx.old").exists());
		// Checking that the original in B is gone shows the file was renamed, not copied.
		assertFalse(new File(ac21, "Add-Ons/B/tool.apx").exists());
		// The copy under _backup keeps its old name, so matches below that folder are left out of
		// the renaming.
		assertTrue(new File(ac21, "_backup/Add-Ons/A/tool.apx").exists());
		List<String> log = Files.readAllLines(new File(ac21, "hotfix.log").toPath(), StandardCharsets.UTF_16LE);
		log.set(0, log.get(0).replace("\uFEFF", ""));
		Collections.sort(log);
		assertEquals(Arrays.asList(
			"Renamed " + new File(ac21, "Add-Ons/A/tool.apx") + " to tool.apx.old",
			"Renamed " + new File(ac21, "Add-Ons/B/tool.apx") + " to tool.apx.old",
			"Skipped renaming nothere.dll to nothere.old"),
			log);
	}
}
