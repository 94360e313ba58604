/*
 * Builds a bare Wizard and loads a product whose install location is a temporary folder holding a
 * minimal ProductVersion.xml. The action then runs directly against that wizard. Afterwards the
 * file must hold one ID element with an uppercase GUID, on its own CRLF line and indented two
 * spaces. A second run must leave the file unchanged.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Giving the installed ProductVersion.xml its ID: a GUID (from the network card's address, else a
 * random one) goes in before the closing tag, once.
 */
public class SetProductVersionXmlIDWizardActionTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void insertsAGuidOnce() throws Exception
	{
		File install = temp.newFolder("install");
		File xml = new File(install, "ProductVersion.xml");
		// The file uses CRLF line endings, and the expected result keeps CRLF for the inserted
		// line too.
		Files.write(xml.toPath(), "<productversion>\r\n</productversion>".getBytes(StandardCharsets.UTF_8));

		Wizard wizard = new Wizard();
		File wizardFile = temp.newFile("wizard.txt");
		Files.write(wizardFile.toPath(), ("product:app = com.installshield.product.Product\n"
				+ "product:app.installLocation = " + install + "\n").getBytes(StandardCharsets.UTF_8));
		((ProductServiceImpl) wizard.getServices().getService("productService")).load(wizardFile);
		// The action is not part of a wizard tree here. setWizard gives it the services that hold
		// the loaded product, and execute then gets a null event.
		SetProductVersionXmlIDWizardAction action = new SetProductVersionXmlIDWizardAction();
		action.setWizard(wizard);

		action.execute(null);
		String withId = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// The fourth group must start with 8, 9, A or B, the variant digit of a standard GUID. The
		// file content serves as the failure message.
		assertTrue(withId, withId.matches("<productversion>\r\n  <ID>[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[89AB][0-9A-F]{3}-[0-9A-F]{12}</ID>\r\n</productversion>"));

		// The second run finds the ID already present and must not add another.
		action.execute(null);
		assertEquals(withId, new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
	}
}
