package com.bellano.ishield;

import static org.junit.Assert.assertFalse;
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
 * Deleting the "Resources Disabled" folders below the install location, through the file list
 * cache and its filter on the part of each path below the install location.
 */
public class DeleteResourcesDisabledWizardActionTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void deletesOnlyOutsideTheLeftOutFoldersAndSeesFoldersMadeSinceTheLastSearch() throws Exception
	{
		// The install location's own path holds "Files", one of the names left out below it.
		File install = temp.newFolder("Program Files", "App");
		File inFiles = new File(install, "Files/Resources Disabled");
		File inBackup = new File(install, "_backup/Resources Disabled");
		File addOns = new File(install, "Add-Ons");
		inFiles.mkdirs();
		inBackup.mkdirs();
		addOns.mkdirs();
		// An old time, so that the folder made below changes it even within the same millisecond.
		addOns.setLastModified(System.currentTimeMillis() - 60000);

		Wizard wizard = new Wizard();
		File wizardFile = temp.newFile("wizard.txt");
		Files.write(wizardFile.toPath(), ("product:app = com.installshield.product.Product\n"
				+ "product:app.installLocation = " + install + "\n").getBytes(StandardCharsets.UTF_8));
		((ProductServiceImpl) wizard.getServices().getService("productService")).load(wizardFile);
		DeleteResourcesDisabledWizardAction action = new DeleteResourcesDisabledWizardAction();
		action.setWizard(wizard);

		action.execute(null);
		File inAddOns = new File(addOns, "Resources Disabled");
		inAddOns.mkdirs();
		action.execute(null);

		assertFalse(inAddOns.exists());
		assertTrue(inFiles.exists());
		assertTrue(inBackup.exists());
	}

	@Test
	public void deletesAFolderWithItsContents() throws Exception
	{
		File install = temp.newFolder("App");
		File disabled = new File(install, "Add-Ons/Resources Disabled");
		new File(disabled, "Sub").mkdirs();
		Files.write(new File(disabled, "Sub/a.rsrc").toPath(), "a".getBytes(StandardCharsets.UTF_8));

		JobRun.silent(temp.getRoot(), new String[0],
			"deleteresourcesdisabledwizardaction = com.bellano.ishield.DeleteResourcesDisabledWizardAction",
			"product:app = com.installshield.product.Product",
			"product:app.installLocation = " + install);

		assertFalse(disabled.exists());
		assertTrue(new File(install, "Add-Ons").exists());
	}
}
