/*
 * Runs one silent wizard on the Windows branch with four gate beans, each pairing
 * IsNewerGWCInstalledWizardBeanCondition with a check file name, version and build and turning its
 * own inactive feature on when the condition holds. The install location holds Server.exe and a
 * ProductVersion.xml in its TeamworkServer folder giving version 25 and build 3000. The printed
 * output is then filtered down to the features that became active.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A newer installed product stops the install: on Windows the check file must be in the install
 * folder, and ProductVersion.xml (there or in its TeamworkServer folder) gives the installed
 * version and build; the version decides, the build only between equal versions.
 */
public class IsNewerGWCInstalledWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The feature named by id starts inactive, so a printed "id.active = true" can only come from
	 * this gate's condition being true.
	 */
	private static String[] gate(String id, String checkPath, int version, int buildNumber) {
		return new String[] { id + "gate = com.bellano.ishield.SetFeatureActiveProperty",
			id + "gate.stringBeanId = " + id,
			id + "gate.condition = com.bellano.ishield.IsNewerGWCInstalledWizardBeanCondition",
			id + "gate.condition.checkPath = " + checkPath,
			id + "gate.condition.version = " + version,
			id + "gate.condition.buildNumber = " + buildNumber,
			"product:ac/" + id + " = com.installshield.product.ProductFeature",
			"product:" + id + ".active = false" };
	}

	@Test
	public void aNewerVersionOrBuildIsFound() throws Exception {
		File root = folder.getRoot();
		// An empty file is enough: only its presence in the install folder is checked.
		JobRun.write(new File(root, "AC/Server.exe"), "");
		JobRun.write(new File(root, "AC/TeamworkServer/ProductVersion.xml"),
			"<productversion><shortversionstring>25</shortversionstring><buildnumber>3000</buildnumber></productversion>");
		SilentWizard wizard = new SilentWizard(root, concat(new String[] { "product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + root + "/AC" },
			gate("olderversion", "Server.exe", 24, 5000), gate("same", "Server.exe", 25, 3000),
			gate("olderbuild", "Server.exe", 25, 2999), gate("nocheckfile", "Other.exe", 24, 0)));
		wizard.run("-Dos.name=Windows 10", "-Dis.home=" + wizard.isHome());

		StringBuilder on = new StringBuilder();
		for (String line : wizard.out.split("\n")) {
			// Keeps only "name.active = true" lines of the features, dropping the gate beans' own
			// properties and the product's lines starting "ac.".
			if (line.matches("\\w+\\.active = true") && !line.contains("gate.") && !line.startsWith("ac.")) {
				on.append(on.length() > 0 ? " " : "").append(line.substring(0, line.indexOf('.')));
			}
		}
		assertEquals("olderversion olderbuild", on.toString());
	}

	/**
	 * Joins the arrays in order: first counts the total length, then copies each part after the
	 * previous one.
	 */
	private static String[] concat(String[]... parts) {
		int n = 0;
		for (String[] part : parts) {
			n += part.length;
		}
		String[] all = new String[n];
		n = 0;
		for (String[] part : parts) {
			System.arraycopy(part, 0, all, n, part.length);
			n += part.length;
		}
		return all;
	}
}
