package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Restores the setup type chosen in a recorded run into the setup type panel bean named by
 * setupTypePanelBellanoID.
 */
public class SetSetupTypeWizardAction extends WizardAction
{
	private String setupTypePanelBellanoID = "";

	public void execute( WizardBeanEvent evt ) {
		String setupTypeValue = this.getRecordedValue( "beanId:" + this.setupTypePanelBellanoID + ".selectedSetupTypeId" );

		// Sets the recorded setup type in the setup type panel bean
		WizardBean mywizard = this.getWizardTree().findWizardBean( this.setupTypePanelBellanoID );
		SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano) mywizard;
		setupTypePanelBellano.setSelectedSetupTypeId( setupTypeValue );
	}

	/**
	 * Reads the whole play file of the "advancedlogcreatewizardaction" bean as UTF-8 and returns
	 * the rest of the line after the first match of Key, skipping one separator character. For the
	 * line "k=abc" and Key "k" it returns "abc". Returns "" when Key is absent or the file cannot be
	 * read.
	 */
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

			pos += Key.length();
			// Skips the single character between the key and its value.
			pos++;

			int posend;
			for( posend = pos; 	posend < logFileBuffer.length() &&
							 	logFileBuffer.charAt( posend ) != '\n' &&
							 	logFileBuffer.charAt( posend ) != '\r'; posend++ );

			return( logFileBuffer.substring( pos, posend ) );

		}	catch (IOException ex ) {
			return( "" );
		}

	}

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
    }

    public void setSetupTypePanelBellanoID(String setupTypePanelBellanoID){
    	this.setupTypePanelBellanoID = setupTypePanelBellanoID;
    }

    public String getSetupTypePanelBellanoID(){
            return setupTypePanelBellanoID;
    }



}
