/*
 * Fakes a Windows registry as a folder tree of .val files. It runs a silent wizard whose two
 * feature gates and two component conditions read that tree, then reduces the printed bean states
 * to a short string of what is on. platform() builds a new wizard on each call, so a test can
 * change a value and call it again.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Windows platform gates: 64-bit Windows has CurrentVersion under Wow6432Node, Windows XP is
 * version 5.1 and CSDVersion names its service pack. The wizard gates switch features on, the
 * product gates decide which parts the install action installs.
 */
public class PlatformConditionsTest {

	/**
	 * Key path within the temporary folder; each registry value is a file named after the value
	 * with a .val suffix.
	 */
	private static final String NT = "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows NT/CurrentVersion/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void value(String path, String text) throws IOException {
		JobRun.write(new File(folder.getRoot(), path), text);
	}

	/** The features switched on and the parts installed. */
	private String platform() throws Exception {
		File root = folder.getRoot();
		SilentWizard wizard = new SilentWizard(root,
			"x64gate = com.bellano.ishield.SetFeatureActiveProperty",
			"x64gate.stringBeanId = x64",
			"x64gate.condition = com.bellano.ishield.Platformx64WizardBeanCondition",
			"xpgate = com.bellano.ishield.SetFeatureActiveProperty",
			"xpgate.stringBeanId = xp",
			"xpgate.condition = com.bellano.ishield.PlatformWXP32SPLT3WizardBeanCondition",
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC",
			"product:ac/x64 = com.installshield.product.ProductFeature",
			"product:x64.active = false",
			"product:ac/xp = com.installshield.product.ProductFeature",
			"product:xp.active = false",
			"product:ac/win32 = com.installshield.product.ProductComponent",
			"product:win32.condition = com.bellano.ishield.PlatformWIN32ProductBeanCondition",
			"product:ac/win64 = com.installshield.product.ProductComponent",
			"product:win64.condition = com.bellano.ishield.PlatformWIN64ProductBeanCondition");
		// wizard.registry.dir points registry reads at the fake tree, and each call gets a new,
		// empty VPD file, so one run's installs do not carry into the next.
		wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome(), "-Dwizard.registry.dir=" + root + "/registry",
			"-Dwizard.vpd.file=" + File.createTempFile("vpd", "", root));
		StringBuilder on = new StringBuilder();
		for (String line : wizard.out.split("\n")) {
			// Keeps only lines that say a feature is active or a component installed; for example
			// "x64.active = true" adds "x64" and "win64.installed = true" adds "win64", joined by
			// single spaces in output order.
			if (line.matches("(x64|xp)\\.active = true|win(32|64)\\.installed = true")) {
				on.append(on.length() > 0 ? " " : "").append(line.substring(0, line.indexOf('.')));
			}
		}
		return on.toString();
	}

	@Test
	public void sixtyFourBitWindows() throws Exception {
		value(NT + "CurrentVersion.val", "6.1");
		value("registry/HKEY_LOCAL_MACHINE/SOFTWARE/Wow6432Node/Microsoft/Windows NT/CurrentVersion/CurrentVersion.val", "6.1");
		// With CurrentVersion also present under Wow6432Node, the x64 feature turns on and only
		// the 64-bit component installs.
		assertEquals("x64 win64", platform());
	}

	@Test
	public void thirtyTwoBitWindowsXPBeforeServicePack3() throws Exception {
		value(NT + "CurrentVersion.val", "5.1");
		value(NT + "CSDVersion.val", "Service Pack 2");
		// Version 5.1 with Service Pack 2 turns the xp feature on; with Service Pack 3 that gate
		// no longer holds, but the 32-bit component still installs.
		assertEquals("xp win32", platform());
		value(NT + "CSDVersion.val", "Service Pack 3");
		assertEquals("win32", platform());
	}
}
