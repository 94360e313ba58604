package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.productVersion;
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
 * A hotfix keeps only the file sections of the installed product's subtype.
 */
public class HotfixSectionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyTheInstalledSubtypesFileSectionStaysOn() throws Exception {
		File product = folder.newFolder("Apps", "Studio 25");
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

		ProductTree tree = ((ProductServiceImpl) wizard.getServices().getService("productService")).getSoftwareObjectTree(null, null);
		assertEquals("full false, solo true, all true", "full " + tree.getBean("full").isActive() + ", solo "
			+ tree.getBean("solo").isActive() + ", all " + tree.getBean("all").isActive());
	}
}
