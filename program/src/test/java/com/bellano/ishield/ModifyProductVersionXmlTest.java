/*
 * Builds a product with its ProductVersion.xml and runs a hotfix wizard that ends with
 * ModifyProductVersionXml, which points at the check panel by id. The test then reads the XML file
 * back to see the new build number. HotfixFixture makes the product and its wizard lines in the
 * first test. In the second test the check panel is written by hand, and the server's only version
 * file sits in TeamworkServer.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix stamps its build number into the updated product's ProductVersion.xml, the one it
 * read: in the install location, else in its TeamworkServer folder.
 */
public class ModifyProductVersionXmlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theFoundProductGetsTheHotfixBuild() throws Exception {
		// The product is made with build 5010, so finding another build number in its file means
		// the file was rewritten.
		HotfixFixture hotfix = new HotfixFixture(folder.getRoot());
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		hotfix.installed(ac21, "030");
		List<String> lines = HotfixFixture.wizard("INT");
		lines.addAll(Arrays.asList(
			"modify = com.bellano.ishield.ModifyProductVersionXml",
			"modify.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel"));
		// Points the fixture's product at the new folder; indexOf gives -1 if the fixture's line
		// differs, and set then throws.
		lines.set(lines.indexOf("product:ac.installLocation = /nowhere"), "product:ac.installLocation = " + ac21);

		hotfix.run(lines);

		String xml = read(new File(ac21, "ProductVersion.xml"));
		// The check pins the two-space indentation and the gslanguage line that follows, not only
		// the number.
		assertTrue(xml, xml.contains("  <buildnumber>5500</buildnumber>\n  <gslanguage>INT</gslanguage>"));
	}

	@Test
	public void aServerVersionFileIsStampedWhereItStands() throws Exception {
		HotfixFixture hotfix = new HotfixFixture(folder.getRoot());
		File server = folder.newFolder("BIM Server 21");
		File xml = new File(server, "TeamworkServer/ProductVersion.xml");
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), "<productversion><buildnumber>4000</buildnumber></productversion>".getBytes(StandardCharsets.UTF_8));

		// The inactive check panel carries the hotfix build 4100, and modify names that panel.
		hotfix.run(Arrays.asList(
			"check = com.bellano.ishield.GSInstalledProductCheckPanel",
			"check.active = false",
			"check.hotfixProductVersion.buildNumber = 4100",
			"modify = com.bellano.ishield.ModifyProductVersionXml",
			"modify.GSInstalledProductCheckPanelId = check",
			"product:bs = com.installshield.product.Product",
			"product:bs.installLocation = " + server));

		// The whole file is compared: only 4000 became 4100, with no declaration or reformatting
		// added.
		assertEquals("<productversion><buildnumber>4100</buildnumber></productversion>", read(xml));
		// Stamping must not create a version file at the top of the install folder.
		assertFalse(new File(server, "ProductVersion.xml").exists());
	}

	/**
	 * CRLF is turned into LF, so the comparisons hold whichever line ends were written.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}
}
