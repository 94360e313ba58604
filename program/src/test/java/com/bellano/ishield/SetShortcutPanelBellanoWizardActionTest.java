/*
 * The run helper builds a wizard with a setup type panel set to typical or custom, a
 * SetShortcutPanelBellanoWizardAction and a shortcut panel with three shortcuts. The product's
 * Main component is active or not, as the caller asks. Its Extra component is marked installed
 * already. The tests read back which shortcuts the action left visible and whether the panel is
 * still active.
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
 * The shortcut panel offers only the shortcuts of components that are going to be installed
 * ("shortcut_Bellano&lt;name&gt;_&lt;n&gt;" belongs to component "component&lt;name&gt;"), and is
 * left out when none remains.
 */
public class SetShortcutPanelBellanoWizardActionTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * mainActive becomes componentMain's active flag. componentExtra is always installed = true,
	 * so the Extra shortcut never qualifies.
	 */
	private ShortcutPanelBellano run( String setupType, String mainActive ) throws Exception
	{
		Wizard wizard = WizardFile.run( temp.getRoot(),
			"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
			"setupTypes.active = false",
			"setupTypes.setupTypes[0].id = typical",
			"setupTypes.setupTypes[1].id = custom",
			"setupTypes.selectedSetupTypeId = " + setupType,
			"setshortcutpanel = com.bellano.ishield.SetShortcutPanelBellanoWizardAction",
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcut_BellanoMain_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Main",
			"shortcutpanelgraphisoft.shortcuts[1].id = shortcut_BellanoExtra_1",
			"shortcutpanelgraphisoft.shortcuts[1].displayName = Extra",
			"shortcutpanelgraphisoft.shortcuts[2].id = shortcut_BellanoMain_2",
			"shortcutpanelgraphisoft.shortcuts[2].displayName = Main, custom setup only",
			"shortcutpanelgraphisoft.shortcuts[2].condition = CUSTOM",
			"product:ac = com.installshield.product.Product",
			"product:ac/main = com.installshield.product.ProductFeature",
			"product:ac/main/componentMain = com.installshield.product.ProductComponent",
			"product:componentMain.active = " + mainActive,
			"product:ac/extra = com.installshield.product.ProductFeature",
			"product:ac/extra/componentExtra = com.installshield.product.ProductComponent",
			"product:componentExtra.installed = true" );
		return (ShortcutPanelBellano) wizard.getWizardTree().findWizardBean( "shortcutpanelgraphisoft" );
	}

	@Test
	public void onlyTheShortcutsOfComponentsToInstallAreOffered() throws Exception
	{
		for( String setupType : new String[] { "typical", "custom" } )
		{
			ShortcutPanelBellano panel = run( setupType, "true" );
			assertTrue( panel.isActive() );
			// shortcut_BellanoMain_1 belongs to componentMain, which is active here, so it stays
			// visible in both setup types.
			assertTrue( panel.getShortcuts()[0].isVisible() );
			// Its component is installed already.
			assertFalse( panel.getShortcuts()[1].isVisible() );
			// The third shortcut also belongs to componentMain but has the condition CUSTOM, so it
			// must be visible only for the custom setup type.
			assertEquals( setupType.equals( "custom" ), panel.getShortcuts()[2].isVisible() );
		}
	}

	@Test
	public void thePanelIsLeftOutWhenNoShortcutRemains() throws Exception
	{
		// With componentMain inactive, neither Main shortcut qualifies, even in custom. Extra's
		// component is already installed. No shortcut is left, so the panel must be inactive.
		assertFalse( run( "custom", "false" ).isActive() );
	}
}
