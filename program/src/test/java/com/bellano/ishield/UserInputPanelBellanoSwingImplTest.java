/*
 * Loads a wizard with one UserInputPanelBellano whose single field is of type 9 with one choice,
 * and turns its list off. It then drives the panel's Swing view through initialize and entering on
 * the event thread, and reads back the list and its frame. invokeAndWait makes the view's setup
 * finish before the checks run on the test thread.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The view of UserInputPanelBellano frames its fields and shows its list with the panel's row
 * count, enabled as the panel says, on every entry (needs a display).
 */
public class UserInputPanelBellanoSwingImplTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void theListTakesTheRowCountAndEnabledStateOfThePanel() throws Exception
	{
		Wizard wizard = WizardFile.run( temp.getRoot(),
			"libraries = com.bellano.ishield.UserInputPanelBellano",
			"libraries.visibleRowCount = 3",
			"libraries.fields[0].type = 9",
			"libraries.fields[0].choices[0].value = C:\\Libraries\\Company" );
		final UserInputPanelBellano panel = (UserInputPanelBellano) wizard.getWizardTree().findWizardBean( "libraries" );
		final UserInputPanelBellanoSwingImpl view = (UserInputPanelBellanoSwingImpl) panel.getSwingImpl();
		// The list is disabled before entering, so the check shows that entering applies the
		// panel's setting to the list.
		panel.setEnableList( false );

		SwingUtilities.invokeAndWait( new Runnable()
		{
			public void run()
			{
				view.initialize( new WizardBeanEvent( panel, null ) );
				view.entering( new WizardBeanEvent( panel, null ) );
			}
		} );

		// The view maps each panel field to its component, here the JList built for the type 9
		// field.
		JList list = (JList) view.getComponentForField( panel.getFields()[0] );
		assertEquals( 3, list.getVisibleRowCount() );
		assertFalse( list.isEnabled() );
		// The content pane's first component is the scroll pane around the fields, framed with an
		// etched border.
		assertTrue( ( (JScrollPane) view.getContentPane().getComponent( 0 ) ).getBorder() instanceof EtchedBorder );
	}
}
