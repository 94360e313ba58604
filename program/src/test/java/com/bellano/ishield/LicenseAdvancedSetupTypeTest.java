/*
 * Runs a small wizard file for each case through WizardFile.run and then reads the finished beans
 * to see what became of the advanced setup type on the "setupTypes" panel: whether it is visible
 * and enabled, its warning text, and which type is selected. The bean lines follow the order the
 * actions run in. The panel lines set the starting state, and the add/remove, set-enabled, select
 * and reset-licence actions that follow produce what the assertions read. Each run is given an
 * IS_HOME folder holding the GetEthernetJNI library.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The advanced (recorded) setup type is allowed by the licence: with a licence key that the
 * licence check refuses it is disabled with a warning; a commercial or trial choice, or no licence
 * choice at all, allows it.
 */
public class LicenseAdvancedSetupTypeTest
{
	/**
	 * The exact text the first test expects on the refused type. The second test puts it on the
	 * panel beforehand, so the empty warning it later asserts shows that the text was cleared
	 * during the run.
	 */
	private static final String WARNING = "Your license key does not allow the advanced (recorded) installation.";

	/**
	 * A new folder for each test; its root holds the wizard files and the IS_HOME folder.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aKeyTheCheckRefusesDisablesTheAdvancedSetupType() throws Exception
	{
		// The licence panel has "key" selected, and the key panel carries a user, a key and
		// licenseType 1. The advanced type starts hidden (visible = false). Then addadvanced (add
		// = true), setenabled, selecttypical (pointing at setupTypes/typical) and resetlicense run
		// in that order.
		Wizard wizard = WizardFile.run( temp.getRoot(), WizardFile.isHome( temp.getRoot(), "GetEthernetJNI" ),
			"licensesetuptypepanelgraphisoft = com.bellano.ishield.SetupTypePanelBellano",
			"licensesetuptypepanelgraphisoft.setupTypes[0].id = commercial",
			"licensesetuptypepanelgraphisoft.setupTypes[1].id = key",
			"licensesetuptypepanelgraphisoft.selectedSetupTypeId = key",
			"gslicensekeyinputpanel = com.bellano.ishield.GSLicenseKeyInputPanel",
			"gslicensekeyinputpanel.userName = Test User",
			"gslicensekeyinputpanel.licenseKey = SAAAAAAAAAAAAAAAAAAA",
			"gslicensekeyinputpanel.licenseType = 1",
			"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
			"setupTypes.setupTypes[0].id = typical",
			"setupTypes.setupTypes[1].id = advanced",
			"setupTypes.setupTypes[1].visible = false",
			"addadvanced = com.bellano.ishield.AddRemoveAdvancedSetupTypeWizardAction",
			"addadvanced.add = true",
			"setenabled = com.bellano.ishield.SetEnabledAdvancedSetupTypeWizardAction",
			"selecttypical = com.bellano.ishield.SelectSetupTypeWizardAction",
			"selecttypical.setupTypePanelBellanoID = setupTypes",
			"selecttypical.setupTypeID = typical",
			"resetlicense = com.bellano.ishield.ResetLicenseSetupTypeWizardAction" );

		// Looked up by the id on the left of its wizard line, "setupTypes = ...".
		SetupTypePanelBellano setupTypes = (SetupTypePanelBellano) wizard.getWizardTree().findWizardBean( "setupTypes" );
		SetupTypeBellano advanced = setupTypes.getSetupType( "advanced" );
		// The file hid this type, so being visible now means addadvanced with add = true ran
		// before the check.
		assertTrue( advanced.getVisible() );
		assertFalse( advanced.getEnabled() );
		assertEquals( WARNING, advanced.getWarningMessage() );
		// "typical" is the id handed to selecttypical, so the selection moved away from the
		// disabled type.
		assertEquals( "typical", setupTypes.getSelectedSetupTypeId() );
		// The file set licenseType to 1, so reading 0 shows that it was reset during the run.
		assertEquals( 0, ( (GSLicenseKeyInputPanel) wizard.getWizardTree().findWizardBean( "gslicensekeyinputpanel" ) ).getLicenseType() );
	}

	@Test
	public void aCommercialOrTrialChoiceOrNoLicenceChoiceAllowsIt() throws Exception
	{
		// Built once and shared by the three runs of the loop.
		String isHome = WizardFile.isHome( temp.getRoot(), "GetEthernetJNI" );
		// null means a wizard that has no licence panel at all.
		for( String choice : new String[] { "commercial", "trial", null } )
		{
			// For null, the two licence lines become "#" comment lines, so no licence bean exists.
			// The advanced type starts disabled and carries the warning. removeadvanced gets no
			// add setting, unlike addadvanced in the other test.
			Wizard wizard = WizardFile.run( temp.getRoot(), isHome,
				choice == null ? "# no licence choice" : "licensesetuptypepanelgraphisoft = com.bellano.ishield.SetupTypePanelBellano",
				choice == null ? "#" : "licensesetuptypepanelgraphisoft.selectedSetupTypeId = " + choice,
				"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
				"setupTypes.setupTypes[0].id = advanced",
				"setupTypes.setupTypes[0].enabled = false",
				"setupTypes.setupTypes[0].warningMessage = " + WARNING,
				"setenabled = com.bellano.ishield.SetEnabledAdvancedSetupTypeWizardAction",
				"removeadvanced = com.bellano.ishield.AddRemoveAdvancedSetupTypeWizardAction" );

			SetupTypeBellano advanced = ( (SetupTypePanelBellano) wizard.getWizardTree().findWizardBean( "setupTypes" ) ).getSetupType( "advanced" );
			// choice is the assertion message so that a failure names the pass; on the null pass
			// the message is null.
			assertTrue( choice, advanced.getEnabled() );
			assertEquals( choice, "", advanced.getWarningMessage() );
			// Hidden at the end, where removeadvanced ran without add = true.
			assertFalse( choice, advanced.getVisible() );
		}
	}
}
