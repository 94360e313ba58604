/*
 * Runs a wizard from bean lines through WizardFile.run with a personalisation panel holding a
 * company and a user name, the arguments action and an exec action. It then reads the argument
 * list the exec action was left with.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PlotMaker personalisation: the user and company names of the personalisation panel go to the
 * personalising program as its arguments, after the program's path.
 */
public class PlotMakerPersonalizeTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void theNamesOnThePanelBecomeTheProgramsArguments() throws Exception
	{
		// The panel lists the company field first and the user field second, the reverse of the
		// order expected in the arguments.
		Wizard wizard = WizardFile.run( temp.getRoot(),
			"plotmakerpersonalizationuserpanel = com.installshield.wizardx.panels.UserInputPanel",
			"plotmakerpersonalizationuserpanel.fields[0].type = 2",
			"plotmakerpersonalizationuserpanel.fields[0].name = companyNameEdit",
			"plotmakerpersonalizationuserpanel.fields[0].value = Bellano Ltd",
			"plotmakerpersonalizationuserpanel.fields[0].validator = com.bellano.ishield.TestValidator",
			"plotmakerpersonalizationuserpanel.fields[1].type = 2",
			"plotmakerpersonalizationuserpanel.fields[1].name = userNameEdit",
			"plotmakerpersonalizationuserpanel.fields[1].value = Ann Smith",
			"plotmakerpersonalizationuserpanel.fields[1].validator = com.bellano.ishield.TestValidator",
			"arguments = com.bellano.ishield.SetPlotMakerPersonalizeArguments",
			"plotmakerpersonalizeexecwizardaction = com.installshield.wizardx.actions.ExecWizardAction",
			"plotmakerpersonalizeexecwizardaction.command = true",
			"product:pm = com.installshield.product.Product",
			"product:pm.installLocation = " + new File( temp.getRoot(), "PM" ) );

		ExecWizardAction exec = (ExecWizardAction) wizard.getWizardTree().findWizardBean( "plotmakerpersonalizeexecwizardaction" );
		// Expected: the install location joined by a backslash to PlotMaker.exe, then the user
		// name, then the company name; the backslash appears whatever the host's separator is.
		assertArrayEquals( new String[] { new File( temp.getRoot(), "PM" ) + "\\PlotMaker.exe", "Ann Smith", "Bellano Ltd" }, exec.getArguments() );
	}
}
