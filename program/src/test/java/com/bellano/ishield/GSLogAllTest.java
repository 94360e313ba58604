/*
 * Runs a small wizard file silently to check that GSLogAll writes the lines of another bean into
 * the file it names, and calls GSLogFileFactory directly to see where a hotfix log goes. The
 * factory's version form is static state, so tearDown sets it back to "" after each test.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debug log: a bean of the wizard finds "gslogall" and its lines land in the file the log bean
 * names. Also where GSLogFileFactory's files go for a hotfix of a versioned product.
 */
public class GSLogAllTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		GSLogFileFactory.setVersionThousandForm("");
	}

	@Test
	public void beansLogIntoTheFileTheLogBeanNames() throws Exception {
		File log = new File(folder.getRoot(), "logs/debug.log");
		File wizardFile = folder.newFile("debug.wizard");
		// $J(gslogall.dir) resolves to the gslogall.dir system property that the command line
		// sets.
		Files.write(wizardFile.toPath(), Arrays.asList(
			"gslogall = com.bellano.ishield.GSLogAll",
			"gslogall.logFile = $J(gslogall.dir)/logs/debug.log",
			"startautohotfixlog = com.bellano.ishield.StartAutoHotfixLog"), StandardCharsets.UTF_8);

		WizardRunner.run(new String[] { "-silent", "-Dgslogall.dir=" + folder.getRoot(), wizardFile.getPath() },
			new PrintStream(new ByteArrayOutputStream()));

		// The log is UTF-16LE; the pattern wants a byte order mark, a dd/dd/dddd hh:mm:ss
		// timestamp, the bean name, and a single line end.
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_16LE);
		assertTrue(text, text.matches("\uFEFF\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d StartAutoHotfixLog\\r?\\n"));
	}

	@Test
	public void logOfAMissingACUninstallFolderGoesToTheVersionedUninstallFolder() throws Exception {
		// Apps/Server exists but Apps/Server/Uninstall.AC does not; with the version form "193",
		// the log must land in this Uninstall.BS.193 folder.
		File versioned = folder.newFolder("Uninstall", "Uninstall.BS.193");
		folder.newFolder("Apps", "Server");
		GSLogFileFactory.setVersionThousandForm("193");

		GSLogFile logFile = GSLogFileFactory.getLogFile(new File(folder.getRoot(), "Apps/Server/Uninstall.AC/Hotfix.log"));
		logFile.log("removed");

		// Canonical files are compared, so different spellings of the same path still match.
		assertEquals(new File(versioned, "Hotfix.log").getCanonicalFile(), logFile.getFile().getCanonicalFile());
		// The logged text ends with the platform line separator.
		assertTrue(new String(Files.readAllBytes(logFile.getFile().toPath()), StandardCharsets.UTF_16LE).endsWith("removed" + System.getProperty("line.separator")));
	}
}
