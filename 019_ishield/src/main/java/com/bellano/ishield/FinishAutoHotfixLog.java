/*
 * Appends a hotfix completion record to AutoUpdate.log, which sits in the directory that a
 * relative path resolves against, normally the process's working directory. At execute, it reads
 * the text gathered by the bean with id "startautohotfixlog" and adds a localized success line
 * naming the product and location from the configured check panel. It writes every line of that
 * text as a separate log entry, then a blank line, an end line with the hotfix name, date and
 * time, and a separator. If no bean matches the panel id, nothing is logged.
 */
package com.bellano.ishield;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FinishAutoHotfixLog extends WizardAction {
    /**
     * Used only as an argument of the end-of-log message; empty unless set.
     */
    private String hotfixName = "";
    /**
     * Wizard bean id looked up in execute; it must name a GSInstalledProductCheckPanel, otherwise
     * the cast below fails.
     */
    private String GSInstalledProductCheckPanelId = "";

    public void execute( WizardBeanEvent evt ) {
        // Find the bean holding the log message
        WizardBean wizardBean = this.getWizardTree().findWizardBean("startautohotfixlog");
        StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog)wizardBean;

        // Find the installed product check panel
        WizardBean wizardBeanPanel = this.getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
        if ( wizardBeanPanel == null ) // just for safety
            return;
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;

        // Get time and date
        Date date = new Date();
        // Both formats use the default locale and time zone: two-digit month and day, a four-digit
        // year, and 24-hour time such as "14:05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String formatteddate = simpleDateFormat.format(date);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
        String formattedtime = simpleTimeFormat.format(date);

        // Gets the absolute file path in a dummy file object and logfilefactory requires a File object as parameter
        File dummyFile = new File( "dummy" );
        String logFile = dummyFile.getAbsolutePath();
        // The last backslash is tried first, then the last forward slash; e.g. "C:\inst\dummy"
        // cuts at the final '\' to give "C:\inst", which becomes "C:\inst/AutoUpdate.log". With no
        // separator at all, nothing is logged.
        int pos = logFile.lastIndexOf('\\');
        if ( pos == -1 )
            pos = logFile.lastIndexOf('/');
        if ( pos == -1 )
            return;
        logFile = logFile.substring(0,pos); // removes the last part of the path (the name of the dummy file)
        logFile += "/AutoUpdate.log";

        // Gets the log file object
        GSLogFile gsLogFile = GSLogFileFactory.getLogFile( new File(resolveString(logFile)) );

        // Write the successful hotfix message in the log file
        String message = startAutoHotfixLog.getMessage();
        // The success line takes two arguments in order: the product searched for and its
        // location, both read from the check panel.
        message += "\n" + LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSuccessful.message",
            new String[] {gsInstalledProductCheckPanel.getSearchProduct(),gsInstalledProductCheckPanel.getProductLocation()});
        
        String onemessage = "";
        // indexOf(10) finds the next newline character, so each line is logged on its own; e.g.
        // "a\nb" logs "a" inside the loop and "b" at the call after it.
        pos = message.indexOf(10);
        while ( pos != -1 ) {
            onemessage = message.substring(0,pos);
            gsLogFile.log( onemessage );
            message = message.substring(pos+1);
            pos = message.indexOf(10);
        }
        gsLogFile.log( message );
        gsLogFile.log( "" );
        // resolveString expands the $L placeholder into the localized HotfixLogEnd message, with
        // hotfix name, date and time passed as comma-separated arguments.
        gsLogFile.log( resolveString("$L(GR_Strings, HotfixLogEnd.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")" ) );
        gsLogFile.log( "--------------------------------------------------------------------------------" );
    }

    /** CacheBuilder. */
    static Class gsLogFileFactoryClass;
    /**
     * Classes are cached in these statics so each is loaded at most once per JVM.
     */
    static Class gsLogFileClass;
    static Class hotFixFilesLoggerFormatterClass;
	/**
	 * Registers the log factory, log file and formatter classes with the builder so they are
	 * packaged with this action; an IOException from putClass is logged as an error rather than
	 * thrown.
	 */
	public void build( WizardBuilderSupport support ) {
		super.build( support );
		try {
            support.putClass( ( (gsLogFileFactoryClass == null) ? ( gsLogFileFactoryClass = loadClass("com.bellano.ishield.GSLogFileFactory") ) : gsLogFileFactoryClass ).getName() );
            support.putClass( ( (gsLogFileClass == null) ? ( gsLogFileClass = loadClass("com.bellano.ishield.GSLogFile") ) : gsLogFileClass ).getName() );
            support.putClass( ( (hotFixFilesLoggerFormatterClass == null) ? ( hotFixFilesLoggerFormatterClass = loadClass("com.bellano.ishield.HotFixFilesLoggerFormatter") ) : hotFixFilesLoggerFormatterClass ).getName() );
		} catch ( IOException ioex ) {
            logEvent( this, "err", ioex );
		}
	}

    // setters and getters

    public void setHotfixName( String hotfixName ) { this.hotfixName = hotfixName; }
    public String getHotfixName() { return hotfixName; }
    
    public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId ) { this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId; }
    public String getGSInstalledProductCheckPanelId() { return GSInstalledProductCheckPanelId; }

    /** Utils: load classes. */
    static Class loadClass( String className ) {
        try {
            // ClassNotFoundException is turned into NoClassDefFoundError, an unchecked Error, so
            // the conditional expressions in build need no checked catch.
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
