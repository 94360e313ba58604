/*
 * Places an add-on's components by a reference file looked up inside a folder of the host program,
 * which is given as the secondary destination panel's value. run() puts that panel first, then the
 * placing beans, then the product with five components. The second test writes small files that
 * carry a version resource, so the placing bean can compare their build with a required one and
 * turn components on or off.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Components of an add-on placed by a reference file found in the ArchiCAD chosen as the secondary
 * destination, and turned off where they would not replace an older build.
 */
public class SetComponentLocationByReferenceFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test sets this before calling run(), which copies it into the panel's field 1.
	 */
	private File archiCAD;

	/**
	 * The ArchiCAD chosen on the secondary destination panel, the add-on's components and the
	 * lines of the beans that place them.
	 */
	private Wizard run(String... beans) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"gssecondarydestinationuserinputpanel = com.bellano.ishield.GSSecondaryDestinationUserInputPanel",
			"gssecondarydestinationuserinputpanel.active = false",
			"gssecondarydestinationuserinputpanel.fields[0].type = 1",
			"gssecondarydestinationuserinputpanel.fields[1].type = 5",
			"gssecondarydestinationuserinputpanel.fields[1].value = " + archiCAD));
		lines.addAll(Arrays.asList(beans));
		lines.addAll(Arrays.asList(
			"product:addon = com.installshield.product.Product",
			"product:addon.installLocation = " + folder.getRoot() + "/Addon",
			"product:addon/tools = com.installshield.product.ProductComponent",
			"product:addon/docs = com.installshield.product.ProductComponent",
			"product:addon/older = com.installshield.product.ProductComponent",
			"product:addon/newer = com.installshield.product.ProductComponent",
			"product:addon/none = com.installshield.product.ProductComponent"));
		return JobRun.silent(folder.getRoot(), new String[] { "os.name=Windows 10" }, lines.toArray(new String[lines.size()]));
	}

	/**
	 * Each bean's id is the component id plus "location". Every extra line becomes a property of
	 * that bean, for example "docslocation.defaultLocation = Documentation".
	 */
	private static String[] bean(String component, String referenceFile, String... more) {
		List<String> lines = new ArrayList<String>();
		lines.add(component + "location = com.bellano.ishield.SetComponentLocationByReferenceFile");
		lines.add(component + "location.componentId = " + component);
		lines.add(component + "location.referenceFile = " + referenceFile);
		lines.add(component + "location.intoSecondaryDestination = true");
		for (String line : more) {
			lines.add(component + "location." + line);
		}
		return lines.toArray(new String[lines.size()]);
	}

	private static String[] concat(String[]... parts) {
		List<String> all = new ArrayList<String>();
		for (String[] part : parts) {
			all.addAll(Arrays.asList(part));
		}
		return all.toArray(new String[all.size()]);
	}

	/**
	 * A file with the Windows version resource of version 25.0, build "build".
	 */
	private static void versioned(File file, int build) throws Exception {
		// Builds 24 little-endian bytes holding six ints. 25 << 16 is 1638400, which puts 25 in
		// the high 16 bits and 0 in the low ones, giving version 25.0. The int after it holds the
		// build.
		ByteBuffer info = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		info.putInt(0).putInt(0xFEEF04BD).putInt(0x10000).putInt(25 << 16).putInt(build).putInt(0);
		write(file, info.array());
	}

	@Test
	public void componentGoesBesideTheReferenceFileOrElseIntoItsDefaultFolder() throws Exception {
		archiCAD = folder.newFolder("ArchiCAD 25");
		// The same file also exists under "_backup". The expected Add-Ons folder shows that the
		// copy used is the one outside "_backup".
		write(new File(archiCAD, "Add-Ons/Tools/anchor.apx"), "");
		write(new File(archiCAD, "_backup/Add-Ons/Tools/anchor.apx"), "");

		// "..\anchor.apx" is found in "Add-Ons/Tools", and ".." goes up one level, so tools goes
		// to "Add-Ons". "manual.pdf" does not exist, so docs goes to its default folder inside the
		// chosen folder.
		Wizard wizard = run(concat(bean("tools", "..\\anchor.apx"), bean("docs", "manual.pdf", "defaultLocation = Documentation")));

		assertEquals(new File(archiCAD, "Add-Ons").getPath(), wizard.getServices().resolveString("$P(tools.installLocation)"));
		assertEquals(new File(archiCAD, "Documentation").getPath(), wizard.getServices().resolveString("$P(docs.installLocation)"));
	}

	@Test
	public void componentIsTurnedOffUnlessItReplacesAnOlderBuildOfTheSameVersion() throws Exception {
		archiCAD = folder.newFolder("ArchiCAD 25");
		versioned(new File(archiCAD, "Add-Ons/Older/Older.apx"), 3000);
		versioned(new File(archiCAD, "Add-Ons/Newer/Newer.apx"), 3200);

		// Both files are version 25, and the required build is 3100. Older.apx has build 3000, so
		// the component would replace an older build and stays active. Newer.apx has build 3200,
		// so that component is turned off. None.apx does not exist, and
		// turnOffComponentIfNoReference switches its component off as well.
		Wizard wizard = run(concat(
			bean("older", "Older.apx", "checkFile = Older.apx", "version = 25", "buildNumber = 3100"),
			bean("newer", "Newer.apx", "checkFile = Newer.apx", "version = 25", "buildNumber = 3100"),
			bean("none", "None.apx", "turnOffComponentIfNoReference = true")));

		assertEquals("true", wizard.getServices().resolveString("$P(older.active)"));
		assertEquals("false", wizard.getServices().resolveString("$P(newer.active)"));
		assertEquals("false", wizard.getServices().resolveString("$P(none.active)"));
	}
}
