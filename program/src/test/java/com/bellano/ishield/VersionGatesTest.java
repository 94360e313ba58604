/*
 * Collects wizard lines in a list. Each gate adds a SetFeatureActiveProperty action with a
 * condition and a feature that starts inactive. on() puts the product first, runs everything
 * silently under Windows settings with a file-backed registry, and reads the dumped state back.
 * Registry values are plain .val files under registry/HKEY_LOCAL_MACHINE, and program() writes a
 * minimal executable with a fixed-version block. A test lists its gates and fixtures, then
 * compares the ids of the features that ended up active.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Prerequisite gates on Windows: each gate guards an action that switches a feature on, so the
 * features switched on name the gates that held. The registry is the file store under
 * wizard.registry.dir; the program file carries a version block as Windows programs do. Its
 * folder and name are joined with a backslash, so here the file's name holds it.
 */
public class VersionGatesTest {

	private static final String KEY = "SOFTWARE\\Bellano\\AC";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by gate() and on(); JUnit makes a fresh instance for each test, so the list starts
	 * empty.
	 */
	private final List<String> lines = new ArrayList<String>();

	/** A gate: when its condition holds, feature id is switched on. */
	private void gate(String id, String condition, String... properties) {
		// The action's id is the feature id plus "gate", and its condition properties are nested
		// under gate.condition, so on() can tell the action's lines from the feature's.
		lines.add(id + "gate = com.bellano.ishield.SetFeatureActiveProperty");
		lines.add(id + "gate.stringBeanId = " + id);
		lines.add(id + "gate.condition = com.bellano.ishield." + condition);
		for (String property : properties) {
			lines.add(id + "gate.condition." + property);
		}
		lines.add("product:ac/" + id + " = com.installshield.product.ProductFeature");
		lines.add("product:" + id + ".active = false");
	}

	private String on() throws Exception {
		File root = folder.getRoot();
		// The product line must come first so that the features declared after it can hang under
		// product:ac.
		lines.add(0, "product:ac = com.installshield.product.Product");
		SilentWizard wizard = new SilentWizard(root, lines.toArray(new String[lines.size()]));
		wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome(), "-Dwizard.registry.dir=" + root + "/registry");
		StringBuilder on = new StringBuilder();
		for (String line : wizard.out.split("\n")) {
			// Keeps only feature lines set to true, dropping the gate actions' lines and the
			// product's own. The text before the first dot is the feature id, so "same.active =
			// true" yields "same".
			if (line.endsWith(".active = true") && !line.contains("gate.") && !line.startsWith("ac.")) {
				on.append(on.length() > 0 ? " " : "").append(line.substring(0, line.indexOf('.')));
			}
		}
		return on.toString();
	}

	private void value(String name, String text) throws IOException {
		// The key's backslashes become folder separators, so SOFTWARE\Bellano\AC maps to
		// registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/AC/name.val.
		JobRun.write(new File(folder.getRoot(), "registry/HKEY_LOCAL_MACHINE/" + KEY.replace('\\', '/') + "/" + name + ".val"), text);
	}

	/** A program file whose version block holds the file version major.minor.build.revision. */
	private void program(File file, int major, int minor, int build, int revision) throws IOException {
		// Writes 48 bytes: the MZ mark at offset 0, then from offset 32 the fixed-file-info
		// signature 0xFEEF04BD, the structure version, and the file version as two ints. For
		// 22.1.3000.5 those ints are 22<<16|1 and 3000<<16|5.
		ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 'M', 'Z' }).position(32);
		b.putInt(0xFEEF04BD).putInt(0x10000).putInt(major << 16 | minor).putInt(build << 16 | revision);
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
	}

	private static String[] version(String... properties) {
		// Pairs the given values in order with the four bound names, overwriting the argument
		// array in place; with fewer than four values the later names are not used.
		String[] names = { "mostVersionMajor", "mostVersionMinor", "leastVersionMajor", "leastVersionMinor" };
		for (int i = 0; i < properties.length; i++) {
			properties[i] = names[i] + " = " + properties[i];
		}
		return properties;
	}

	private void installed(String id, String valueName, String... version) {
		List<String> properties = new ArrayList<String>(Arrays.asList("programFileName = ArchiCAD.exe",
			"installDirRegistryKey = " + KEY, "installDirRegistryValue = " + valueName));
		properties.addAll(Arrays.asList(version(version)));
		gate(id, "IsSuitableProgramVersionInstalledWizardBeanCondition", properties.toArray(new String[properties.size()]));
	}

	private void registered(String id, String... version) {
		List<String> properties = new ArrayList<String>(Arrays.asList("registryKeyVersion = " + KEY, "registryValueVersion = Version"));
		properties.addAll(Arrays.asList(version(version)));
		gate(id, "IsSuitableProgramVersionRegisteredWizardBeanCondition", properties.toArray(new String[properties.size()]));
	}

	@Test
	public void gatesHoldForAnInstalledProgramOfAtLeastTheVersionAndAnExistingKey() throws Exception {
		File ac = folder.newFolder("AC");
		// The folder and name are joined with a backslash by hand, so where slashes separate paths
		// this is one file with the backslash inside its name.
		program(new File(ac.getPath() + "\\ArchiCAD.exe"), 22, 1, 3000, 5);
		value("InstallDir", ac.getPath());
		value("Version", "22.1.3000");
		installed("same", "InstallDir", "22", "1", "3000", "5");
		installed("newerbuild", "InstallDir", "22", "1", "3000", "6");
		installed("oldermajor", "InstallDir", "21", "9", "9000", "0");
		registered("reg", "22", "1", "3000", "0");
		registered("regnewer", "22", "1", "3001", "0");
		gate("key", "IsSuitableRegistryKeyExistsWizardBeanCondition", "registryKey = " + KEY);
		gate("nokey", "IsSuitableRegistryKeyExistsWizardBeanCondition", "registryKey = SOFTWARE\\Bellano\\BC");

		// The installed program is 22.1.3000.5. "same" asks for that exact version and holds,
		// "newerbuild" asks for revision 6 and fails, and "oldermajor" asks for 21.9.9000.0, which
		// is lower, and holds. The registered 22.1.3000 meets 22.1.3000.0 but not build 3001. The
		// AC key exists and the BC key does not.
		assertEquals("same oldermajor reg key", on());
	}

	@Test
	public void withoutTheRegistryValueOrTheProgramFileNoVersionGateHolds() throws Exception {
		// InstallDir points at a folder that does not exist, so "nofile" finds no program.
		// "novalue" reads the value Other, which is never written. "noversion" finds no Version
		// value.
		value("InstallDir", folder.getRoot() + "/Missing");
		installed("nofile", "InstallDir", "1", "0", "0", "0");
		installed("novalue", "Other", "1", "0", "0", "0");
		registered("noversion", "1", "0", "0", "0");

		assertEquals("", on());
	}
}
