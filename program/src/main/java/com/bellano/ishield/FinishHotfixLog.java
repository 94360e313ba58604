/*
 * Appends three lines to the log that GSLogFileFactory returns for the resolved logFile path: a
 * blank line, the localized end message and a dashed rule. The date (MM/dd/yyyy) and time (HH:mm)
 * both come from one Date, so they always agree.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the end banner to the hotfix log that StartHotfixLog opened.
 */
public class FinishHotfixLog extends WizardAction
{
	private	String		hotfixName = "";
	private	String		logFile = "";

	public void execute (WizardBeanEvent event)
	{
		Date date = new Date ();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("MM/dd/yyyy");
		String formatteddate = simpleDateFormat.format (date);
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat ("HH:mm");
		String formattedtime = simpleTimeFormat.format (date);

		// logFile is resolved first, so it may hold wizard variables rather than a literal path.
		GSLogFile	gsLogFile = GSLogFileFactory.getLogFile( new File( resolveString( logFile ) ) );

		gsLogFile.log( "" );
		// HotfixLogEnd.message from GR_Strings receives the hotfix name, the date and the time as
		// its arguments, in that order.
		gsLogFile.log( resolveString( "$L(GR_Strings, HotfixLogEnd.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")" ) );
		gsLogFile.log( "--------------------------------------------------------------------------------" );
	}

	public	void	build( WizardBuilderSupport support )
	{
		super.build( support );

		// A failing putClass is only logged, and the build goes on.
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
