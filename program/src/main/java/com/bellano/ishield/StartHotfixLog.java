/*
 * Appends a start-of-hotfix header to the log file named by the logFile property: two blank lines,
 * a dashed separator, a localized message with the hotfix name, date and time, then a blank line.
 * It then sets the shared version thousand form in GSLogFileFactory. For the bean id
 * "starthotfixlogbimserver", that value comes from the BIM Server finder's version codes; for any
 * other id it is cleared. hotfixName and logFile are bean properties and both default to "".
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartHotfixLog extends WizardAction
{
	private	String		hotfixName = "";
	private	String		logFile = "";

	public void execute (WizardBeanEvent event)
	{
		Date date = new Date ();
		// The date uses month/day/year with four-digit years, and the time uses a 24-hour clock,
		// so a quarter past two in the afternoon becomes "14:15".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("MM/dd/yyyy");
		String formatteddate = simpleDateFormat.format (date);
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat ("HH:mm");
		String formattedtime = simpleTimeFormat.format (date);

		// logFile may hold $-variables, which resolveString expands before the file is opened.
		GSLogFile	gsLogFile = GSLogFileFactory.getLogFile( new File( resolveString( logFile ) ) );

		gsLogFile.log( "" );
		gsLogFile.log( "" );
		gsLogFile.log( "--------------------------------------------------------------------------------" );
		gsLogFile.log( resolveString( "$L(GR_Strings, HotfixLogStart.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")" ) );

		gsLogFile.log( "" );

		if ( getBeanId().equals( "starthotfixlogbimserver" ) ) {

			WizardBean wizardBean = getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
			if ( wizardBean != null ) {
				GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;	
				// The leading "" makes + join the codes as text, so major 19 and minor 3 give
				// "193". If the finder bean is missing, the previous factory value stays.
				GSLogFileFactory.setVersionThousandForm( "" + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode() );
			}
		} else {
			GSLogFileFactory.setVersionThousandForm( "" );
		}
	}

	public	void	build( WizardBuilderSupport support )
	{
		// Calls the WizardAction build first, then packages the logger classes used in execute.
		super.build( support );

		try {
			support.putClass( GSLogFileFactory.class.getName() );
			support.putClass( GSLogFile.class.getName() );
			support.putClass( HotFixFilesLoggerFormatter.class.getName() );

		} catch (IOException ioex) {
			logEvent( this, "err", ioex );
		}
	}

	public	void	setHotfixName( String hotfixName )
	{
		this.hotfixName = hotfixName;
	}

	public	String	getHotfixName()
	{
		return	hotfixName;
	}

	public	void	setLogFile( String log )
	{
		logFile = log;
	}

	public	String	getLogFile()
	{
		return	logFile;
	}
}
