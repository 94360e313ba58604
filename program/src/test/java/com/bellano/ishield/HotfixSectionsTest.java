/*
 * Runs small wizard files silently against a product folder made in a temporary root, and checks
 * two effects of hotfix actions: which file-replace features stay active for the installed
 * subtype, and what is appended to the product's Updater.dat. Each test first writes a
 * ProductVersion.xml with productVersion, so the install location named in the wizard holds a
 * product of a known code name, language, subtype and build. It then runs the wizard and inspects
 * the product tree or the file afterwards.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.productVersion;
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

	/**
	 * Each test gets a fresh root, so both tests can create the same "Apps/Studio 25" folder
	 * without clashing.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyTheInstalledSubtypesFileSectionStaysOn() throws Exception {
		File product = folder.newFolder("Apps", "Studio 25");
		// The installed product's subtype is SOLO; the wizard below declares three features whose
		// display names mark a FULL section, a SOLO section and a general section.
		productVersion(product, "Studio", "INT", "SOLO", 3100);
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

		// The tree is read from the product service after the run, so the isActive flags show what
		// the turnoff action left.
		ProductTree tree = ((ProductServiceImpl) wizard.getServices().getService("productService")).getSoftwareObjectTree(null, null);
		// Joining the three flags into one string shows all of them when the test fails. The FULL
		// section, which belongs to another subtype, is expected off; the SOLO and general
		// sections stay on.
		assertEquals("full false, solo true, all true", "full " + tree.getBean("full").isActive() + ", solo "
			+ tree.getBean("solo").isActive() + ", all " + tree.getBean("all").isActive());
	}

	@Test
	public void hotfixNameIsAppendedToUpdaterDat() throws Exception {
		File product = folder.newFolder("Apps", "Studio 25");
		productVersion(product, "Studio", "INT", "FULL", 3100);
		// Updater.dat already holds one entry. The wizard gives ModifyUpdaterDat only a hotfix
		// name and the product's install location.
		File dat = write(new File(product, "Uninstall.AC/Updater.dat"), "<Update 25.1>");

		run(write(folder.newFile("dat.wizard"), "modifyupdaterdat = com.bellano.ishield.ModifyUpdaterDat\n"
			+ "modifyupdaterdat.hotfixName = Update 25.3\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		// The new name is added in angle brackets right after the existing entry, with no
		// separator.
		assertEquals("<Update 25.1><Update 25.3>", read(dat));
	}

	/**
	 * The explorer's hotfix writes into Uninstall.VBE, a library hotfix writes its name with "_"
	 * for "-", and names that are not plain ASCII stay whole.
	 */
	@Test
	public void updaterDatOfALibraryHotfixOfTheExplorer() throws Exception {
		File product = folder.newFolder("Apps", "Explorer");
		productVersion(product, "VBE", "INT", "FULL", 3100);
		// Both write and read use UTF-8, so the assertion also checks that the bytes of the old
		// non-ASCII entry come back unchanged.
		File dat = write(new File(product, "Uninstall.VBE/Updater.dat"), "<\u00dcberarbeitung-1>");

		run(write(folder.newFile("dat.wizard"), "hotfixlibrarywizardaction = com.bellano.ishield.HotfixLibraryWizardAction\n"
			+ "gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel\n"
			+ "gsinstalledproductcheckpanel.active = false\n"
			+ "gsinstalledproductcheckpanel.minimumProductVersion = VBE;;25.0.0;25\n"
			+ "modifyupdaterdat = com.bellano.ishield.ModifyUpdaterDat\n"
			+ "modifyupdaterdat.hotfixName = Bibliothek-25.3\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		// The "-" in Bibliothek-25.3 comes out as "_", while the existing entry, umlaut and hyphen
		// included, is kept as it was.
		assertEquals("<\u00dcberarbeitung-1><Bibliothek_25.3>", read(dat));
	}
}
