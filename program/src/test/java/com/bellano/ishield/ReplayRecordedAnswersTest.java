/*
 * Builds a wizard with WizardFile.run, using an is.home prepared by WizardFile.isHome with
 * GetEthernetJNI. It checks that the two Set...ByLogWizardAction beans copy answers from a play
 * file into the licence panel and the work environment question's user input panel. replay gives
 * the panels typed starting values and hands the play path to the inactive advanced log action.
 * Each test then reads the panels' values back from the wizard tree.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Replay of a recorded install: the licence panel's name and key and the answer of the work
 * environment update question come from the play file of the advanced log bean, written as
 * AdvancedLogCreateWizardAction writes it (UTF-8, "beanId:<bean>.<property>=<value>" lines).
 */
public class ReplayRecordedAnswersTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Wizard replay( String play ) throws Exception
	{
		return WizardFile.run( temp.getRoot(), WizardFile.isHome( temp.getRoot(), "GetEthernetJNI" ),
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"advancedlogcreatewizardaction.play = " + play,
			"gslicensekeyinputpanel = com.bellano.ishield.GSLicenseKeyInputPanel",
			"gslicensekeyinputpanel.userName = typed",
			"gslicensekeyinputpanel.licenseKey = typed",
			"WEUpdateInfoPanel = com.bellano.ishield.GSUserInputPanel",
			"WEUpdateInfoPanel.fields[0].type = 1",
			"WEUpdateInfoPanel.fields[1].type = 6",
			"WEUpdateInfoPanel.fields[1].value = yes",
			"setlicensebylog = com.bellano.ishield.SetGSLicenseKeyInputPanelByLogWizardAction",
			"setweupdatebylog = com.bellano.ishield.SetWEUpdateInfoPanelByLogWizardAction" );
	}

	@Test
	public void theRecordedAnswersFillThePanels() throws Exception
	{
		File play = temp.newFile( "AdvancedLog.txt" );
		// The record has begin and end markers, CRLF line ends, non-ASCII characters in the user
		// name and an extra licenseType line. The assertions below check that the non-ASCII name
		// comes through unchanged.
		WizardFile.write( play, "/***** record file begin *****/\r\n\r\n"
			+ "beanId:WEUpdateInfoPanel.selectedAnswer=no\r\n"
			+ "beanId:gslicensekeyinputpanel.userName=J\u00fcrgen M\u00fcller\r\n"
			+ "beanId:gslicensekeyinputpanel.licenseKey=SAAAAAAAAAAAAAAAAAAA\r\n"
			+ "beanId:gslicensekeyinputpanel.licenseType=1\r\n\r\n"
			+ "/***** record file end *****/\r\n" );

		Wizard wizard = replay( play.getPath() );

		GSLicenseKeyInputPanel licence = (GSLicenseKeyInputPanel) wizard.getWizardTree().findWizardBean( "gslicensekeyinputpanel" );
		assertEquals( "J\u00fcrgen M\u00fcller", licence.getUserName() );
		assertEquals( "SAAAAAAAAAAAAAAAAAAA", licence.getLicenseKey() );
		// The replayed key goes through the licence check like a typed one.
		assertFalse( licence.getLicenseKeyAllowsRecordedInstallation() );
		assertEquals( "no", ( (GSUserInputPanel) wizard.getWizardTree().findWizardBean( "WEUpdateInfoPanel" ) ).getFields()[1].getValue() );
	}

	@Test
	public void aMissingKeyOrPlayFileGivesEmptyAnswers() throws Exception
	{
		File play = temp.newFile( "AdvancedLog.txt" );
		// This play file holds only a user name, with no key, no work environment answer and no
		// final line end. The loop's second pass uses a path that does not exist.
		WizardFile.write( play, "beanId:gslicensekeyinputpanel.userName=Test User" );
		for( String path : new String[] { play.getPath(), new File( temp.getRoot(), "missing.txt" ).getPath() } )
		{
			Wizard wizard = replay( path );

			GSLicenseKeyInputPanel licence = (GSLicenseKeyInputPanel) wizard.getWizardTree().findWizardBean( "gslicensekeyinputpanel" );
			// The == comparison works because in the first pass path is the very string returned
			// by play.getPath(). Only that pass expects the recorded name; the missing file leaves
			// every answer empty.
			assertEquals( path == play.getPath() ? "Test User" : "", licence.getUserName() );
			assertEquals( "", licence.getLicenseKey() );
			assertEquals( "", ( (GSUserInputPanel) wizard.getWizardTree().findWizardBean( "WEUpdateInfoPanel" ) ).getFields()[1].getValue() );
		}
	}
}
