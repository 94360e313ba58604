/*
 * Drives a personalisation panel whose two text fields are checked by TestValidator. Three spaces
 * in the user name must bring up the message that the User name field cannot be empty, and the
 * panel must stay. Once the message is dismissed and a real name typed, Next must let the wizard
 * end with exit code 0. The company field holds a value from the start, so only the user name is
 * reported.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The personalisation panel is not left while a name holds only spaces: TestValidator tells which
 * name is missing (needs a display).
 */
public class TestValidatorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aNameOfSpacesKeepsThePanel() throws Exception
	{
		FutureTask<Wizard> run = JobRun.start( temp.getRoot(), new String[0],
			"plotmakerpersonalizationuserpanel = com.installshield.wizardx.panels.UserInputPanel",
			"plotmakerpersonalizationuserpanel.fields[0].type = 2",
			"plotmakerpersonalizationuserpanel.fields[0].name = userNameEdit",
			"plotmakerpersonalizationuserpanel.fields[0].validator = com.bellano.ishield.TestValidator",
			"plotmakerpersonalizationuserpanel.fields[1].type = 2",
			"plotmakerpersonalizationuserpanel.fields[1].name = companyNameEdit",
			"plotmakerpersonalizationuserpanel.fields[1].value = Bellano Ltd",
			"plotmakerpersonalizationuserpanel.fields[1].validator = com.bellano.ishield.TestValidator" );

		JTextField user = JobRun.waitFor( JTextField.class, null );
		type( user, "   " );
		click( JobRun.waitFor( JButton.class, "Next >" ) );
		assertEquals( "The User name field cannot be empty.", JobRun.waitFor( JOptionPane.class, null ).getMessage() );
		click( JobRun.waitFor( JButton.class, "OK" ) );

		type( user, "Ann Smith" );
		click( JobRun.waitFor( JButton.class, "Next >" ) );
		assertEquals( 0, run.get( 20, TimeUnit.SECONDS ).getExitCode() );
	}

	/**
	 * setText runs through invokeAndWait so the field holds the text before Next is clicked.
	 */
	private static void type( final JTextField field, final String text ) throws Exception
	{
		SwingUtilities.invokeAndWait( new Runnable()
		{
			public void run()
			{
				field.setText( text );
			}
		} );
	}

	/**
	 * The click goes through invokeLater, not invokeAndWait, because it can open a modal message
	 * dialog that would block the caller until the dialog closed.
	 */
	private static void click( final JButton button )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		} );
	}
}
