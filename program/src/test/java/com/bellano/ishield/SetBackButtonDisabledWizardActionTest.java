/*
 * SetBackButtonDisabledWizardAction gives navigation options 6 to the first of four panels that
 * apply in the run, and 0 to the others. run() builds a wizard whose reboot step, update-info
 * panel, shortcut panel and log recording can each be switched on or off. A single test runs five
 * combinations and checks every panel in each.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Back (and Cancel) are turned off on the first panel after the install that applies: the update
 * information panel, the shortcut panel, the reboot panel when a reboot is due, the log location
 * panel when a log is recorded.
 */
public class SetBackButtonDisabledWizardActionTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The order of this array is the order of precedence the action follows.
	 */
	private static final String[] PANELS = { "WEUpdateInfoPanel", "shortcutpanelgraphisoft", "rebootPanel", "advancedlogfilelocationuserinputpanel" };

	private WizardTree run( String weUpdate, String shortcuts, String reboot, String record ) throws Exception
	{
		return WizardFile.run( temp.getRoot(),
			"reboot = com.bellano.ishield.SetRebootRequired",
			"reboot.active = " + reboot,
			"setbackbuttondisabled = com.bellano.ishield.SetBackButtonDisabledWizardAction",
			"WEUpdateInfoPanel = com.bellano.ishield.GSUserInputPanel",
			"WEUpdateInfoPanel.active = " + weUpdate,
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.active = " + shortcuts,
			"rebootPanel = com.installshield.wizardx.panels.RebootPanel",
			"rebootPanel.active = false",
			"advancedlogfilelocationuserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"advancedlogfilelocationuserinputpanel.active = false",
			"log = com.bellano.ishield.LogWizardAction",
			"log.active = false",
			"log.record = " + record ).getWizardTree();
	}

	@Test
	public void theFirstPanelThatAppliesLosesBack() throws Exception
	{
		// Each run switches off one more item than the one before. Run 0 has the update panel
		// active; run 1 drops it, so the shortcut panel applies; run 2 drops that, so the reboot
		// panel applies because a reboot is set; run 3 turns the reboot off, so the log panel
		// applies because record is "yes"; run 4 empties record, so no panel applies.
		WizardTree[] runs = { run( "true", "true", "true", "yes" ), run( "false", "true", "true", "yes" ),
			run( "false", "false", "true", "yes" ), run( "false", "false", "false", "yes" ), run( "false", "false", "false", "" ) };
		for( int r = 0; r < runs.length; r++ )
			for( int p = 0; p < PANELS.length; p++ )
				assertEquals( PANELS[p] + " in run " + r, r == p ? 6 : 0, ( (WizardPanel) runs[r].findWizardBean( PANELS[p] ) ).getNavigationOptions() );
	}
}
