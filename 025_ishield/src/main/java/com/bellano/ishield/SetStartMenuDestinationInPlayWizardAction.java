/*
 * Reads one value from a recorded play file and gives it to the start menu destination bean.
 * execute asks getRecordedValue for the "startMenuDestination" entry and passes the result to the
 * bean found under "startmenudestinationgraphisoft". getRecordedValue loads the file named by the
 * "log" bean's getPlay into memory with the platform default charset, finds the key's first match
 * and returns the rest of that line.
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

public class SetStartMenuDestinationInPlayWizardAction extends WizardAction
{
	public void execute( WizardBeanEvent evt ) {
		String startMenuDestination = this.getRecordedValue( "startMenuDestination" );

		// Setups the startmenu subfolder name in the wizard bean
		WizardBean mywizard = (WizardBean)this.getWizardTree().findWizardBean( "startmenudestinationgraphisoft" );
		// Casting through Object compiles whatever the declared types are, but the bean must still
		// be a StartMenuDestinationBellano at run time or a ClassCastException is thrown.
		StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) (Object) mywizard;
		startMenuDestinationBellano.setStartMenuDestination( startMenuDestination );
	}

	private String getRecordedValue( String Key )
	{
		try {
			StringBuffer buffer = new StringBuffer();

			WizardBean mywizard = (WizardBean)this.getWizardTree().findWizardBean( "log" );
			LogWizardAction logWizardAction = (LogWizardAction)mywizard;
			String Path = logWizardAction.getPlay();

			FileInputStream fis = new FileInputStream( Path );
			try {
				InputStreamReader isr = new InputStreamReader( fis );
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

			// Skips the key plus one separator character, so the line "startMenuDestination=Apps"
			// yields "Apps".
			pos += Key.length();
			pos++;
			// A key at the very end of the text puts pos one past the length, which would make
			// substring throw.
			if( pos > logFileBuffer.length() ) {
				return( "" );
			}

			// Stops at the end of the line, or at the end of the text if no line break follows.
			int posend;
			for( posend = pos; 	posend < logFileBuffer.length() &&
							 	logFileBuffer.charAt( posend ) != '\n' &&
							 	logFileBuffer.charAt( posend ) != '\r'; posend++ );

			return( logFileBuffer.substring( pos, posend ) );

		}	catch (IOException ex ) {
			// A missing or unreadable file yields "", and that empty value is still set as the
			// destination.
			return( "" );
		}

	}
}
