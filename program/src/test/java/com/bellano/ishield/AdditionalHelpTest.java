/*
 * Each test writes a Windows-1252 help index into the product's install folder and runs one silent
 * wizard with add and remove help actions in the given order. It then compares the whole index,
 * decoded as Windows-1252, with the expected text. add and remove build the bean lines for one
 * action each, and run joins them and appends a product installed where the index lies.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The help index of the add-ons: installing an add-on puts a link to its help into the index
 * (in place of the "no add-ons" note, once for each add-on), uninstalling takes it out again; the
 * index keeps the encoding it declares.
 */
public class AdditionalHelpTest {

	private static final Charset CP1252 = Charset.forName("windows-1252");
	/**
	 * CRLF line endings and the declared encoding are part of the expected text, so the actions
	 * must keep both.
	 */
	private static final String INDEX = "<?xml version=\"1.0\" encoding=\"Windows-1252\"?>\r\n<html><body>\r\n"
		+ "      <div class=\"Body\">No add-ons are installed.</div>\r\n</body></html>\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachAddOnLinksItsHelpFromTheIndexUntilItIsRemoved() throws Exception {
		File index = new File(folder.getRoot(), "ArchiCAD 21/Help/Add-Ons/AddOns.htm");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), INDEX.getBytes(CP1252));

		// The third add repeats MEP with a new path, and its link replaces MEP's line in place, so
		// MEP stays above ECO. The note is commented out only once, and É must come back as the
		// same Windows-1252 byte.
		run(add("MEP", "MEP/Help.htm", "MEP Modeler"), add("ECO", "ECO/Help.htm", "Énergie"), add("MEP", "MEP/Help2.htm", "MEP Modeler 2"));

		assertEquals("<?xml version=\"1.0\" encoding=\"Windows-1252\"?>\r\n<html><body>\r\n"
			+ "      <!-- <div class=\"Body\">No add-ons are installed.</div> -->\r\n"
			+ "      <ADD name=MEP /><div class=\"ConditionalHeadings\"><a href=\"MEP/Help2.htm\">MEP Modeler 2</a></div>\r\n"
			+ "      <ADD name=ECO /><div class=\"ConditionalHeadings\"><a href=\"ECO/Help.htm\">Énergie</a></div>\r\n"
			+ "</body></html>\r\n", new String(Files.readAllBytes(index.toPath()), CP1252));

		// Removing both add-ons must restore the file exactly, with the note uncommented.
		run(remove("MEP"), remove("ECO"));

		assertEquals(INDEX, new String(Files.readAllBytes(index.toPath()), CP1252));
	}

	@Test
	public void anAddOnWhoseNameBeginsAnothersKeepsItsLink() throws Exception {
		File index = new File(folder.getRoot(), "ArchiCAD 21/Help/Add-Ons/AddOns.htm");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), INDEX.getBytes(CP1252));

		// Removing MEP must not touch the MEP2 line, even though that ADD name begins with MEP.
		run(add("MEP2", "MEP2/Help.htm", "MEP 2"), add("MEP", "MEP/Help.htm", "MEP"), remove("MEP"));

		assertEquals("<?xml version=\"1.0\" encoding=\"Windows-1252\"?>\r\n<html><body>\r\n"
			+ "      <!-- <div class=\"Body\">No add-ons are installed.</div> -->\r\n"
			+ "      <ADD name=MEP2 /><div class=\"ConditionalHeadings\"><a href=\"MEP2/Help.htm\">MEP 2</a></div>\r\n"
			+ "</body></html>\r\n", new String(Files.readAllBytes(index.toPath()), CP1252));
	}

	private static String[] add(String extension, String helpFile, String description) {
		// Appending the help path's length keeps bean ids apart for two adds of one extension,
		// since MEP/Help.htm has 12 characters and MEP/Help2.htm has 13. Two paths of equal length
		// would give the same id.
		String id = "addadditionalhelp" + extension + helpFile.length();
		return new String[] { id + " = com.bellano.ishield.AddAdditionalHelpWizardAction",
			id + ".additionalHelpFile = Help/Add-Ons/AddOns.htm",
			id + ".additionalAddonHelpFile = " + helpFile,
			id + ".additionalAddonHelpDescription = " + description,
			id + ".setupExtension = " + extension };
	}

	private static String[] remove(String extension) {
		String id = "removeadditionalhelp" + extension;
		return new String[] { id + " = com.bellano.ishield.RemoveAdditionalHelpWizardAction",
			id + ".additionalHelpFile = Help/Add-Ons/AddOns.htm",
			id + ".setupExtension = " + extension };
	}

	private void run(String[]... beans) throws Exception {
		java.util.List<String> lines = new java.util.ArrayList<String>();
		for (String[] bean : beans) {
			lines.addAll(java.util.Arrays.asList(bean));
		}
		lines.add("product:ac = com.installshield.product.Product");
		lines.add("product:ac.installLocation = " + new File(folder.getRoot(), "ArchiCAD 21"));
		new SilentWizard(folder.getRoot(), lines.toArray(new String[lines.size()])).run();
	}
}
