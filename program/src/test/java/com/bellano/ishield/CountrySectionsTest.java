/*
 * Runs silent wizards whose product has a German feature, an international feature and a
 * language-neutral feature, and whose install sequence has section actions whose ids start with a
 * language code. The tests then read which of these are active. product writes a
 * ProductVersion.xml of one language through the BIM server test's helper. wizard builds the bean
 * lines around a hotfix language and the id of the TurnOffOtherCountryActions bean. run starts a
 * SilentWizard in the temporary folder. features and actions turn the resulting active flags into
 * short strings for comparison.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A generic (GEN) hotfix carries the sections of every language: before it installs, only the
 * sections and section actions of the installed product's language stay on; turning the countries
 * on again brings all of them back.
 */
public class CountrySectionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aGenericHotfixKeepsOnlyTheSectionsOfTheInstalledLanguage() throws Exception {
		// An installed product of language INT at this location.
		File ac = product(new File(folder.getRoot(), "ArchiCAD 21"), "INT");

		Wizard wizard = run(wizard(ac, "GEN", "turnoffothercountryactions"));

		// The GEN hotfix turns off the GER feature, while INT and the language-neutral CODE stay
		// on.
		assertEquals("GER false, INT true, CODE true", features(wizard));
		// The actions starting with GER go off, and those starting with INT stay on.
		assertEquals("false true false true", actions(wizard, "GERREMOVESECTIONWizardAction", "INTREMOVESECTIONWizardAction",
			"GERRENAMESECTIONWizardAction", "INTRENAMESTARTMENUSECTIONWizardAction"));

		// The same product and hotfix again, now with TurnOnCountryActions and two plain sequence
		// beans added to the wizard.
		List<String> again = wizard(ac, "GEN", "turnoffothercountryactions");
		again.addAll(Arrays.asList("turnoncountryactions = com.bellano.ishield.TurnOnCountryActions",
			"bimserverupdatewizardsequence = com.installshield.wizard.WizardBean",
			"bimservermanagerupdatewizardsequence = com.installshield.wizard.WizardBean"));
		wizard = run(again);
		// Every feature and every GER action is active again.
		assertEquals("GER true, INT true, CODE true", features(wizard));
		assertEquals("true true true", actions(wizard, "GERREMOVESECTIONWizardAction", "GERRENAMESECTIONWizardAction", "GERRENAMESTARTMENUSECTIONWizardAction"));
	}

	@Test
	public void aHotfixOfOneLanguageChangesNoSection() throws Exception {
		File ac = product(new File(folder.getRoot(), "ArchiCAD 21"), "INT");

		// A GER hotfix over an INT product turns nothing off.
		Wizard wizard = run(wizard(ac, "GER", "turnoffothercountryactions"));

		assertEquals("GER true, INT true, CODE true", features(wizard));
		assertEquals("true", actions(wizard, "GERREMOVESECTIONWizardAction"));
	}

	@Test
	public void theServerSectionsFollowTheLanguageOfTheServerModule() throws Exception {
		File server = new File(folder.getRoot(), "BIM Server");
		// The language is read from a server module nested under Server Modules/2100, not from the
		// BIM Server folder itself.
		product(new File(server, "Server Modules/2100/TeamworkServer"), "GER");
		List<String> lines = wizard(server, "GEN", "turnoffothercountryactionsbimserver");
		// The finder bean goes first in the list, with major code 21 and minor code 00, matching
		// the module folder 2100 above.
		lines.addAll(0, Arrays.asList("gsinstalledbimserverfinderaction = com.bellano.ishield.GSInstalledBIMServerFinderAction",
			"gsinstalledbimserverfinderaction.active = false",
			"gsinstalledbimserverfinderaction.productVersionMajorCode = 21",
			"gsinstalledbimserverfinderaction.productVersionMinorCode = 00"));

		Wizard wizard = run(lines);

		// The module is GER, so the INT feature and the INT action go off.
		assertEquals("GER true, INT false, CODE true", features(wizard));
		assertEquals("true false", actions(wizard, "GERREMOVESECTIONWizardAction", "INTREMOVESECTIONWizardAction"));
	}

	/**
	 * A product folder with the ProductVersion.xml of the language.
	 */
	private static File product(File folder, String language) throws Exception {
		// Delegates to the BIM server test's helper and returns the folder so it can be passed
		// straight to wizard.
		GSInstalledBIMServerFinderActionTest.server(folder, 5010, language);
		return folder;
	}

	/**
	 * The hotfix's check panel with the hotfix's language, the product with a section of each
	 * language and one of none, the install sequence with section actions of two languages, and
	 * the bean that turns off the other countries.
	 */
	private static List<String> wizard(File location, String hotfixLanguage, String turnOffId) {
		// Returns a new ArrayList because the tests add lines to it, and the fixed-size list from
		// Arrays.asList rejects addAll. The inactive check panel only carries the hotfix language,
		// and the turn-off bean refers to it by id.
		return new ArrayList<String>(Arrays.asList(
			"gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel",
			"gsinstalledproductcheckpanel.active = false",
			"gsinstalledproductcheckpanel.hotfixProductVersion.language = " + hotfixLanguage,
			"installwizardsequence = com.installshield.wizard.WizardBean",
			"installwizardsequence/GERREMOVESECTIONWizardAction = com.bellano.ishield.DummyRealRunningWizardAction",
			"installwizardsequence/INTREMOVESECTIONWizardAction = com.bellano.ishield.DummyRealRunningWizardAction",
			"installwizardsequence/GERRENAMESECTIONWizardAction = com.bellano.ishield.DummyRealRunningWizardAction",
			"installwizardsequence/GERRENAMESTARTMENUSECTIONWizardAction = com.bellano.ishield.DummyRealRunningWizardAction",
			"installwizardsequence/INTRENAMESTARTMENUSECTIONWizardAction = com.bellano.ishield.DummyRealRunningWizardAction",
			turnOffId + " = com.bellano.ishield.TurnOffOtherCountryActions",
			turnOffId + ".GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + location,
			"product:ac/ger = com.installshield.product.ProductFeature",
			"product:ger.displayName = GER NEW SECTION",
			"product:ac/int = com.installshield.product.ProductFeature",
			"product:int.displayName = INT FILE REPLACE SECTION",
			"product:ac/code = com.installshield.product.ProductFeature",
			"product:code.displayName = CODE REPLACE SECTION"));
	}

	private Wizard run(List<String> lines) throws Exception {
		// The temporary root is the wizard's folder, and the list becomes the bean lines.
		return new SilentWizard(folder.getRoot(), lines.toArray(new String[lines.size()])).run();
	}

	/**
	 * Reads each feature's active property from /product.xml, giving a string such as "GER false,
	 * INT true, CODE true".
	 */
	private static String features(Wizard wizard) throws Exception {
		ProductService products = (ProductService)wizard.getServices().getService("productService");
		StringBuilder text = new StringBuilder();
		for (String id : new String[] { "ger", "int", "code" }) {
			// A separator is added only before the second and later entries.
			text.append(text.length() > 0 ? ", " : "").append(id.toUpperCase()).append(' ')
				.append(products.getProductBeanProperty("/product.xml", id, "active"));
		}
		return text.toString();
	}

	private static String actions(Wizard wizard, String... ids) {
		StringBuilder text = new StringBuilder();
		for (String id : ids) {
			// Joins the active flags with spaces, in argument order, giving a string such as
			// "false true".
			text.append(text.length() > 0 ? " " : "").append(wizard.getWizardTree().findWizardBean(id).isActive());
		}
		return text.toString();
	}
}
