/*
 * Writes a play file with two personalisation answers and a startMenuDestination line, then builds
 * a wizard whose inactive advanced-log action points at that file. It checks that
 * SetStartMenuDestinationInPlayWizardAction puts the folder into the start menu bean, and that
 * SetPlotMakerPersonalizePanelWizardAction fills the user input panel's two fields.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Replay of a recorded install: the Start menu folder and the personalisation names come back
 * from the play file of the advanced-log bean.
 */
public class ReplayTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void theRecordedStartMenuFolderAndNamesArePutBack() throws Exception
	{
		// Unlike the two panel lines, the startMenuDestination line carries no beanId prefix. Its
		// backslash must come back unchanged.
		File play = new File( temp.getRoot(), "install.play" );
		WizardFile.write( play, "/***** record file begin *****/\r\n"
			+ "beanId:plotmakerpersonalizationuserpanel.userName=Ann Smith\r\n"
			+ "beanId:plotmakerpersonalizationuserpanel.companyName=Bellano Ltd\r\n"
			+ "startMenuDestination=Bellano\\PlotMaker 9\r\n"
			+ "/***** record file end *****/\r\n" );
		Wizard wizard = WizardFile.run( temp.getRoot(),
			"advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"advancedlogcreatewizardaction.play = " + play,
			"startmenudestinationgraphisoft = com.bellano.ishield.StartMenuDestinationBellano",
			"startmenudestinationgraphisoft.active = false",
			"startmenu = com.bellano.ishield.SetStartMenuDestinationInPlayWizardAction",
			"names = com.bellano.ishield.SetPlotMakerPersonalizePanelWizardAction",
			"plotmakerpersonalizationuserpanel = com.installshield.wizardx.panels.UserInputPanel",
			"plotmakerpersonalizationuserpanel.fields[0].type = 2",
			"plotmakerpersonalizationuserpanel.fields[0].name = userNameEdit",
			"plotmakerpersonalizationuserpanel.fields[1].type = 2",
			"plotmakerpersonalizationuserpanel.fields[1].name = companyNameEdit" );

		assertEquals( "Bellano\\PlotMaker 9", ( (StartMenuDestinationBellano) wizard.getWizardTree().findWizardBean( "startmenudestinationgraphisoft" ) ).getStartMenuDestination() );
		UserInputPanel panel = (UserInputPanel) wizard.getWizardTree().findWizardBean( "plotmakerpersonalizationuserpanel" );
		assertEquals( "Ann Smith", panel.getFields()[0].getValue() );
		assertEquals( "Bellano Ltd", panel.getFields()[1].getValue() );
	}
}
