/*
 * Restores each shortcut's checked state from a recorded play file. execute takes the shortcuts of
 * the "shortcutpanelgraphisoft" panel and looks up "shortcutId:<id>.selected" for each one.
 * getRecordedValue reads the play file of the "advancedlogcreatewizardaction" bean as UTF-8 again
 * on every call and returns the rest of the line after the key's first match.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetShortcutPanelBellanoByLogWizardAction extends WizardAction
{

	public void execute( WizardBeanEvent evt ) {
		WizardBean mywizard = this.getWizardTree().findWizardBean( "shortcutpanelgraphisoft" );
		ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) mywizard;
		ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts() ;
		String buffer = "";
		for( int i = 0, length = shortcuts.length; i < length; i++ ) {
			String selected = this.getRecordedValue( "shortcutId:" + shortcuts[ i ].getId() + ".selected" );
			// Only the exact, case-sensitive text "True" selects the shortcut; a missing key
			// returns "", which clears it.
			shortcuts[ i ].setSelected( selected.compareTo( "True" ) == 0 );
		}
	}

	private String getRecordedValue( String Key )
	{
		try {
			StringBuffer buffer = new StringBuffer();

			WizardBean mywizard = this.getWizardTree().findWizardBean( "advancedlogcreatewizardaction" );
			AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction)mywizard;
			String Path = logWizardAction.getPlay();

			FileInputStream fis = new FileInputStream( Path );
			try {
			InputStreamReader isr = new InputStreamReader( fis, "UTF8" );
			Reader in = new BufferedReader( isr );
			int ch;
			while( ( ch = in.read() ) > -1 ) {
				buffer.append( (char)ch );
			}
			in.close();
			} finally {
				fis.close();
			}

			String logFileBuffer = buffer.toString();
			int pos = logFileBuffer.indexOf( Key );
			if( pos == -1 ) {
				return( "" );
			}

			// Skips the key and one separator, so "shortcutId:a.selected=True" yields "True".
			pos += Key.length();
			pos++;

			int posend;
			for( posend = pos; 	posend < logFileBuffer.length() &&
							 	logFileBuffer.charAt( posend ) != '\n' &&
							 	logFileBuffer.charAt( posend ) != '\r'; posend++ );

			return( logFileBuffer.substring( pos, posend ) );

		}	catch (IOException ex ) {
			// An unreadable play file yields "", so every shortcut ends up unselected.
			return( "" );
		}

	}

}
