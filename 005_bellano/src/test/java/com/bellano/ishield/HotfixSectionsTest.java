package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.run;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;

import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a hotfix does around its files: it keeps only the file sections of the installed
 * product's subtype, and records itself in the product's Updater.dat.
 */
public class HotfixSectionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File installed(String codeName, String type) throws Exception {
		File product = folder.newFolder("Apps", "Studio 25");
		write(new File(product, "ProductVersion.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<productversion>\n"
			+ "<codename>" + codeName + "</codename>\n<prefspostfix>25.0.0 INT R1</prefspostfix>\n<versionstring>25.0.0</versionstring>\n"
			+ "<shortversionstring>25</shortversionstring>\n<buildnumber>3100</buildnumber>\n<gslanguage>INT</gslanguage>\n"
			+ "<gsprodtype>" + type + "</gsprodtype>\n<platform>WIN64</platform>\n</productversion>\n");
		return product;
	}

	@Test
	public void onlyTheInstalledSubtypesFileSectionStaysOn() throws Exception {
		File product = installed("Studio", "SOLO");
		Wizard wizard = run(write(folder.newFile("sections.wizard"),
			"turnoff = com.bellano.ishield.TurnOffOtherSubTypeActions\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"
			+ "product:studio/full = com.installshield.product.ProductFeature\n"
			+ "product:full.displayName = FULL FILE REPLACE SECTION\n"
			+ "product:studio/solo = com.installshield.product.ProductFeature\n"
			+ "product:solo.displayName = SOLO FILE REPLACE SECTION\n"
			+ "product:studio/all = com.installshield.product.ProductFeature\n"
			+ "product:all.displayName = FILE REPLACE SECTION\n"));

		ProductTree tree = ((ProductServiceImpl) wizard.getServices().getService("productService")).getSoftwareObjectTree(null, null);
		assertEquals("full false, solo true, all true", "full " + tree.getBean("full").isActive() + ", solo "
			+ tree.getBean("solo").isActive() + ", all " + tree.getBean("all").isActive());
	}

	@Test
	public void hotfixNameIsAppendedToUpdaterDat() throws Exception {
		File product = installed("Studio", "FULL");
		File dat = write(new File(product, "Uninstall.AC/Updater.dat"), "<Update 25.1>");

		run(write(folder.newFile("dat.wizard"), "modifyupdaterdat = com.bellano.ishield.ModifyUpdaterDat\n"
			+ "modifyupdaterdat.hotfixName = Update 25.3\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		assertEquals("<Update 25.1><Update 25.3>", read(dat));
	}

	/**
	 * The explorer's hotfix writes into Uninstall.VBE, a library hotfix writes its name with "_"
	 * for "-", and names that are not plain ASCII stay whole.
	 */
	@Test
	public void updaterDatOfALibraryHotfixOfTheExplorer() throws Exception {
		File product = installed("VBE", "FULL");
		File dat = write(new File(product, "Uninstall.VBE/Updater.dat"), "<Überarbeitung-1>");

		run(write(folder.newFile("dat.wizard"), "hotfixlibrarywizardaction = com.bellano.ishield.HotfixLibraryWizardAction\n"
			+ "gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel\n"
			+ "gsinstalledproductcheckpanel.active = false\n"
			+ "gsinstalledproductcheckpanel.minimumProductVersion = VBE;;25.0.0;25\n"
			+ "modifyupdaterdat = com.bellano.ishield.ModifyUpdaterDat\n"
			+ "modifyupdaterdat.hotfixName = Bibliothek-25.3\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		assertEquals("<Überarbeitung-1><Bibliothek_25.3>", read(dat));
	}
}
