/*
 * Builds Mac uninstaller archives and a vpd.properties file whose records point at them, then runs
 * RepairUninstallersMacCMPerlScript silently with wizard.vpd.file and is.home set to those files.
 * Afterwards it reads entries back out of the archives. The three tests cover a repaired record
 * beside a skipped one, a same-named file already in the temp folder, and a build without the new
 * script.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Old Mac uninstallers get a new CMUninstaller.pl: the registered products of the listed codes in
 * versions 16 to 19 have the script in their uninstaller's archive.jar replaced by the one the
 * build put in from IS_HOME; other entries stay, other versions are left alone.
 */
public class RepairUninstallersMacCMPerlScriptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each archive lies at <name>/Uninstall.AC/archive.jar under the temporary root, which matches
	 * the folder named at the end of its vpd record together with the "Uninstall.AC" field. It
	 * always starts with two entries: readme.txt holding "kept" and scripts/CMUninstaller.pl
	 * holding "old script".
	 */
	private File uninstaller(String name) throws IOException {
		File jar = new File(folder.getRoot(), name + "/Uninstall.AC/archive.jar");
		jar.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.write("kept".getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry("scripts/CMUninstaller.pl"));
		out.write("old script".getBytes(StandardCharsets.UTF_8));
		out.close();
		return jar;
	}

	private static String entry(File jar, String name) throws IOException {
		ZipFile zip = new ZipFile(jar);
		try {
			InputStream in = zip.getInputStream(zip.getEntry(name));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads byte by byte until read returns -1. The entry stream itself is not closed;
			// closing the ZipFile in finally releases it.
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			return bytes.toString("UTF-8");
		} finally {
			zip.close();
		}
	}

	@Test
	public void scriptIsReplacedInUninstallersOfVersions16To19() throws Exception {
		File root = folder.getRoot();
		File repaired = uninstaller("AC19");
		File later = uninstaller("AC20");
		JobRun.write(new File(root, "vpd.properties"),
			"00100000001900000000000000000000|19|0|0|0|0|||AC 19|\"Uninstall.AC\" \"\"|||" + root + "/AC19\n"
			+ "00100000002000000000000000000000|20|0|0|0|0|||AC 20|\"Uninstall.AC\" \"\"|||" + root + "/AC20\n");
		// The replacement script goes under ishome/macperlscripts.X86, which the action reaches
		// through the is.home setting passed to the run.
		JobRun.write(new File(root, "ishome/macperlscripts.X86/CMUninstaller.pl"), "new script");

		JobRun.silent(root, new String[] { "wizard.vpd.file=" + root + "/vpd.properties", "is.home=" + root + "/ishome" },
			"repair = com.bellano.ishield.RepairUninstallersMacCMPerlScript");

		assertEquals("new script", entry(repaired, "scripts/CMUninstaller.pl"));
		assertEquals("kept", entry(repaired, "readme.txt"));
		// The AC20 record is left alone, so its archive still holds the old script.
		assertEquals("old script", entry(later, "scripts/CMUninstaller.pl"));
	}

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		File root = folder.getRoot();
		File jar = uninstaller("AC19");
		JobRun.write(new File(root, "vpd.properties"),
			"00100000001900000000000000000000|19|0|0|0|0|||AC 19|\"Uninstall.AC\" \"\"|||" + root + "/AC19\n");
		JobRun.write(new File(root, "ishome/macperlscripts.X86/CMUninstaller.pl"), "new script");
		File tmp = folder.newFolder("tmp");
		// A file named CMUninstaller.pl already sits in java.io.tmpdir, and the run must neither
		// overwrite nor remove it while still putting the new script into the archive.
		JobRun.write(new File(tmp, "CMUninstaller.pl"), "another script");

		JobRun.silent(root, new String[] { "wizard.vpd.file=" + root + "/vpd.properties", "is.home=" + root + "/ishome",
			"java.io.tmpdir=" + tmp }, "repair = com.bellano.ishield.RepairUninstallersMacCMPerlScript");

		assertEquals("new script", entry(jar, "scripts/CMUninstaller.pl"));
		assertEquals("another script", JobRun.read(new File(tmp, "CMUninstaller.pl")));
	}

	@Test
	public void aScriptMissingFromTheBuildLeavesTheArchiveWhole() throws Exception {
		// No script is written under ishome here. The action has nothing to put in, so both
		// entries must keep their original content.
		File root = folder.getRoot();
		File jar = uninstaller("AC19");
		JobRun.write(new File(root, "vpd.properties"),
			"00100000001900000000000000000000|19|0|0|0|0|||AC 19|\"Uninstall.AC\" \"\"|||" + root + "/AC19\n");

		JobRun.silent(root, new String[] { "wizard.vpd.file=" + root + "/vpd.properties", "is.home=" + root + "/ishome" },
			"repair = com.bellano.ishield.RepairUninstallersMacCMPerlScript");

		assertEquals("old script", entry(jar, "scripts/CMUninstaller.pl"));
		assertEquals("kept", entry(jar, "readme.txt"));
	}
}
