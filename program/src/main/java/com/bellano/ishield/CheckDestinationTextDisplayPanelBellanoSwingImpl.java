/*
 * Swing view of a text display panel that, on Next, checks the install destination before the
 * wizard may leave. initialize builds the text component and takes the Back and Next buttons from
 * the UI's navigation controller. entering attaches this object as their listener, and entered
 * swaps in the panel's Next label. actionPerformed runs its checks in a fixed order: first the
 * destination name and writability, then, when the panel asks, whether ArchiCAD is running, then
 * whether each listed file can be renamed. It reports the outcome through setCanExit and, only
 * when leaving is allowed, detaches the listeners and restores the label. build registers the
 * superclass and, on macOS, the Mac file-utilities service that toHfsStylePath looks up.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;

public class CheckDestinationTextDisplayPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener {
	/**
	 * Set in initialize from the event's user interface; the cast needs the wizard to run under an
	 * AWT-based UI.
	 */
	private AWTWizardUI ui;

    // Buttons.
    private String originalNextButtonText = "";
	/**
	 * Both buttons are null until initialize runs, so entering and entered rely on initialize
	 * having been called first.
	 */
	private JButton backButton;
	private JButton nextButton;

    // Text area.
    private SwingTextBellano text = null;

	/**
	 * The label is captured only while the stored text is empty, so it stays the button's own
	 * label even after later entries have replaced it. A custom label is applied only when the
	 * panel supplies a non-empty one.
	 */
	public void entered( WizardBeanEvent evt ) {
        if (originalNextButtonText.length() == 0)
            originalNextButtonText = nextButton.getText();
        if (getTDP().getNextButtonText().length() != 0)
            nextButton.setText( resolveString(getTDP().getNextButtonText()) );

		text.getAccessibleContext().setAccessibleName( resolveString(getTDP().getDescription()) );
	}
	
	public void entering( WizardBeanEvent evt ) {
		// Listeners are added on each entry and removed in actionPerformed only when leaving is
		// allowed, so after a refused Next they stay attached for the next try.
		backButton.addActionListener( this );
		nextButton.addActionListener( this );

        // Reloads the text on each entry, so changes to the panel's text since initialize are
        // shown.
        text.setText( getTDP().getTextImpl() );
	}
	
	private CheckDestinationTextDisplayPanelBellano getTDP() {
		return (CheckDestinationTextDisplayPanelBellano)getPanel();
	}
	
	public void initialize( WizardBeanEvent evt ) {
		super.initialize( evt );
		int textType;
		// HTML content is shown as HTML, everything else as plain text
		if (getTDP().getContentType() == CheckDestinationTextDisplayPanelBellano.HTML_CONTENT_TYPE)
			textType = SwingTextBellano.HTML;
		else
			textType = SwingTextBellano.PLAIN_TEXT;
		// The content type picks HTML or plain rendering, and the panel's border flag is passed
		// through.
		text = new SwingTextBellano( getTDP().getTextImpl(), textType,getTDP().isShowBorder() );
		text.getAccessibleContext().setAccessibleName( resolveString(getTDP().getDescription()) );
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( text, BorderLayout.CENTER );

		ui = (AWTWizardUI)evt.getUserInterface();
		backButton = (JButton)ui.getNavigationController().back();
		// These are the wizard's shared navigation buttons, not buttons owned by this panel.
		nextButton = (JButton)ui.getNavigationController().next();
	}
	
	public void propertyChanged( String propType ) {
		super.propertyChanged( propType );

		if( propType.equals( "text" ) ) {
			// A "text" change reloads the display only when the panel's text comes from its text
			// property; other sources are left as they were.
			if( getTDP().getTextSource() == CheckDestinationTextDisplayPanelBellano.TEXT_PROPERTY ) {
				text.setText( getTDP().getTextImpl() );
			}
		}
	}
	
    public void actionPerformed( ActionEvent evt ) {
        boolean allowExit = true;

        // start wait cursor
        startWaitCursor();

        // Any source other than Next, such as Back, leaves allowExit true, so no checks run and
        // stepping back is always allowed.
        if ( evt.getSource() == nextButton ) {
            // First validate location
            if ( validateDestination() ) {
                // If valid location then validate by file list
                if ( getTDP().isCheckArchiCADRunning() ) {
                    // if archicad is running.
                    if ( !validateArchiCADRunning() ) {
                        allowExit = false;
                    } else {
                        if ( !validateByCheckFilesToDelete() ) {
                            allowExit = false;
                        }
                    }
                } else {
                    if ( !validateByCheckFilesToDelete() ) {
                        allowExit = false;
                    }
                }
            } else {
                allowExit = false;
            }
        }

        // Stop wait cursor
        stopWaitCursor();

        // Tell the panel whether it may be left
        getTDP().setCanExit( allowExit );

        // While leaving is refused, the listeners and the custom Next label stay in place.
        if ( allowExit ) {
            // detach the listeners and restore the next button text
            backButton.removeActionListener( this );
            nextButton.removeActionListener( this );
            nextButton.setText( originalNextButtonText );
        }
    }

    /** ArchiCAD running check. */
    private boolean validateArchiCADRunning() {
        // Set to true when ArchiCAD is judged to be running from the install location; the method
        // returns its negation.
        boolean showMessage = false;

        if ( OS.isMacOSX() ) {
            // OS X
            String pathArchiCAD = resolveString( "$P(absoluteInstallLocation)/ArchiCAD.app/Contents/MacOS/ArchiCAD" );
            Process p = null;
            try {
                // "ps -x -w -w" lists the user's processes with unlimited line width, so long
                // paths are not cut. A line matches when it contains the executable path, compared
                // case-insensitively.
                p = Runtime.getRuntime().exec( "ps -x -w -w" );
                BufferedReader input = new BufferedReader( new InputStreamReader(p.getInputStream()) );
                String line;
                while ( ( line = input.readLine() ) != null ) {
                    if ( line.toUpperCase().indexOf( pathArchiCAD.toUpperCase() ) != -1 ) {
                        showMessage = true;
                        break;
                    }
                }
                input.close();
            } catch (IOException ioex) {
            }
            // waitFor runs after the output is read. An IOException from starting or reading ps
            // leaves showMessage false, so the check passes.
            if ( p != null ) {
                try {
                    p.waitFor();
                } catch (InterruptedException iex) {
                }
            }
        } else {
            // Windows
            String pathArchiCAD = resolveString( "$P(absoluteInstallLocation)\\ArchiCAD.exe" );
            File fileArchiCAD = new File( pathArchiCAD );

            // On Windows the check opens ArchiCAD.exe for read-write, and any exception while
            // opening or closing it counts as running. If the executable is missing, the check
            // passes.
            if ( fileArchiCAD.exists() ) {
                try {
                	RandomAccessFile f = new RandomAccessFile( pathArchiCAD, "rw" );
                	f.close();
                } catch ( SecurityException ex ) {
                    showMessage = true;
                } catch ( FileNotFoundException ex ) {
                    showMessage = true;
                } catch ( IOException ex ) {
                    showMessage = true;
                }
            }
        }

        // Display error message and let the user step back or cancel
        if ( showMessage ) {
            String message;
            if ( OS.isMacOSX() ) {
                // On macOS the install path in the message is shown in HFS style; it is left as it
                // is if the service is unavailable.
                String pathHfs = toHfsStylePath( resolveString("$P(absoluteInstallLocation)") );
                message = resolveString( "$L(GR_Strings, HotfixSummaryPanel.cannotUpdateRunningArchiCAD, " + pathHfs + ")" );
            } else {
                message = resolveString( "$L(GR_Strings, HotfixSummaryPanel.cannotUpdateRunningArchiCAD, $P(absoluteInstallLocation))" );
            }
            try {
                stopWaitCursor();
                // The wait cursor is stopped first so the message box isn't shown with a busy
                // cursor. A failure to show the box is ignored, and the check still fails.
                getWizard().getServices().displayUserMessage( resolveString(getWizard().getTitle()), message, 4 );
            } catch (ServiceException sex) {}
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each entry of getFilesToDelete is treated as relative to the install location and joined
     * with "/". An existing entry passes when it can be renamed to "<path>.trytodelete" and back;
     * e.g. "lib/a.dll" is tried as "lib/a.dll.trytodelete". Missing entries are skipped. The first
     * failure stops the loop and shows the not-writable message.
     */
    private boolean validateByCheckFilesToDelete() {
        // check all files for delete
        String installLocation = this.resolveString( "$P(absoluteInstallLocation)" );
        boolean allowed = true;
        int filesNum = getTDP().getFilesToDelete().length;

        for ( int i=0 ;  i < filesNum ; i++ ) {
            String path = installLocation + "/" + getTDP().getFilesToDelete()[i];

            // if file exists try to rename an temp name
            File fileorfolder = new File (path);
            if ( fileorfolder.exists() ) {
                // if can be renamed and back then allowed
                // else set false and break out
                String renamedPath = path+'.'+"trytodelete";
                File fileorfolderRenamed = new File( renamedPath );
                if ( fileorfolder.renameTo( fileorfolderRenamed ) ) {
                    fileorfolderRenamed.renameTo(fileorfolder);
                    //now if its a dir we should check subdirs
                    if ( fileorfolder.isDirectory() ) {
                        if ( !RenameSubSubDir( path ) ) {
                            allowed = false;
                            break;
                        }
                    }
                } else {
                    allowed = false;
                    break;
                }
            }
        }
        if ( !allowed ) {
            // Display error message and do not allow proceeding
            showLocalizedErrorMessage( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] { installLocation } );
        }
        return allowed;
    }
    /**
     * Depth-first: a subdirectory's contents are checked before the subdirectory itself is
     * renamed. Returns false at the first entry that cannot be renamed; an empty directory returns
     * true.
     */
    private boolean RenameSubSubDir( String path ) {
        File folder = new File( path );
        File[] files = folder.listFiles();
        // listFiles gives null when the contents cannot be listed; that counts as not deletable.
        if ( files == null )
            return false;
        int length = files.length;
        if ( length > 0 ) {
            for ( int i=0 ; i<length ; i++) {
                if ( files[i].isDirectory() ) {
                    if ( !RenameSubSubDir( path+"/"+files[i].getName() ) )
                        return false;
                }
                // if can be renamed and back then return true
                // else break out and return false
                String renamedPath = files[i].getAbsolutePath()+'.'+"trytodelete";
                File fileorfolderRenamed = new File( renamedPath );
                if ( files[i].renameTo( fileorfolderRenamed ) ) {
                    fileorfolderRenamed.renameTo( files[i] );
                } else {
                    return false;
                }
            }
        }
        return true;
    }
    
    /** Destination directory check. */
    private CheckDestinationTextDisplayPanelBellano getCheckDestinationPanel() {
        return (CheckDestinationTextDisplayPanelBellano)getPanel();
    }
    /**
     * Runs three checks: the name must pass the file service, the directory must be writable or
     * creatable, and, if it exists and the ArchiCAD check is on, every directory below it must be
     * writable. Any ServiceException ends up in the catch below and is shown with its own message.
     */
    private boolean validateDestination() {
        String absoluteInstallLocation = resolveString( "$P(absoluteInstallLocation)" );

        try {
            FileService fileService = (FileService)getCheckDestinationPanel().getServices().getService( "fileService" );
            // validateFileName signals an invalid location by throwing ServiceException.
            fileService.validateFileName( absoluteInstallLocation );

            if ( !isDirectoryWritable(fileService, absoluteInstallLocation) ) {
                // Displays the appropriate error message. The problem is that the directory exists
                // but the file service feels it cannot write to the directory.
                // This spawns a message box.
                stopWaitCursor();
                showLocalizedErrorMessage( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] { absoluteInstallLocation } );
                return false;
            }

            // The recursive scan runs only for an existing location and only when the panel
            // enables the ArchiCAD check.
            if (fileService.fileExists( absoluteInstallLocation ) && getTDP().isCheckArchiCADRunning()) {
                // Some files may be written but some not => use an absoluteInstallLocation test of recursive directories
                if ( !isDirectoryWritableRecursive(fileService, absoluteInstallLocation) ) {
                    // ah validation is on and some files cannot be written
                    String message;
                    if ( OS.isMacOSX() ) {
                        String pathHfs = toHfsStylePath( resolveString("$P(absoluteInstallLocation)") );
                        message = resolveString( "$L(GR_Strings, HotfixSummaryPanel.cannotAccessFolder, $P(displayName), " + pathHfs + ")" );
                    } else {
                        message = resolveString( "$L(GR_Strings, HotfixSummaryPanel.cannotAccessFolder, $P(displayName), $P(absoluteInstallLocation))" );
                    }
                    stopWaitCursor();
                    showErrorMessage( resolveString(getWizard().getTitle()), message );
                    return false;
                }
            }
            return true;
        } catch ( ServiceException sex ) {
            stopWaitCursor();
            showErrorMessage( LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory" ), sex.getMessage() );
            return false;
        }
    }
    /** Returns true if exists or if can be created and deleted (FileService). */
    private boolean isDirectoryWritable( FileService fileService, String directory ) {
        try {
            if ( fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory) ) {
                // The directory exists but is read-only => it is not writable
                throw new IOException("Directory exists and its read-only");
            }

            // Create the directory and its parents and then delete all the parents.
            ArrayList create = new ArrayList();
            ArrayList delete = new ArrayList();
            // The loop also stops at a null parent, which happens when no ancestor exists up to
            // the root.
            for ( String dir = directory; dir != null && !fileService.fileExists(dir); dir = fileService.getParent(dir) ) {
                create.add( dir );
            }

            Collections.reverse( create );
            for ( Iterator ci=create.iterator() ; ci.hasNext() ; ) {
                String dir = (String)ci.next();
                fileService.createDirectory( dir );
                delete.add( dir );
            }

            Collections.reverse( delete );
            for ( Iterator di=delete.iterator() ; di.hasNext() ; ) {
                fileService.deleteDirectory( (String)di.next() );
            }

            return true;
        } catch ( ServiceException sex ) {
            logEvent( this, "wrn", sex.getMessage() );
        } catch ( IOException ioex ) {
            logEvent( this, "wrn", ioex.getMessage() );
        }
        return false;
    }
    /** Returns true if recursive directories are writable (FileService). */
    private boolean isDirectoryWritableRecursive( FileService fileService, String directorypath ) {
        try {
            File directory = new File( directorypath );
            if ( !fileService.isDirectoryWritable( directory.getAbsolutePath() ) ) {
                // The directory exists but is read-only => it is not writable
                return false;
            }

            // check this direcory's subdirectories if anything not writable
            File[] files = directory.listFiles();
            if ( files == null ) {
                return false;
            }
            int length = files.length;
            if ( length > 0 ) {
                for ( int i=0 ; i<files.length ; i++ ) {
                    if ( files[i].isDirectory() ) {
                        if ( !isDirectoryWritableRecursive( fileService, files[i].getAbsolutePath()) )
                            return false; // not writable will return false
                    }
                }
                return true; // all subdirectories have been checked and every is writable
            }
        } catch ( ServiceException sex ) {
            return false;
        }
        return true;
    }

    /** Utils: path conversion to HFS path style. */
    private String toHfsStylePath( String path ) {
        GSMacFileUtilsService mfService = null;
        try {
            // The service is registered in build on macOS; if it is unavailable, the lookup error
            // is logged and the path is returned unchanged.
            mfService = ( GSMacFileUtilsService )GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, getPanel() );
        } catch ( GSServiceException gssex ) {
            logEvent( this, "err", gssex );
        }
        // Returns the path unconverted when the Mac file utilities service cannot be obtained.
        if ( mfService != null ) {
            return ( mfService.toHfsStylePath( path ) );
        }
        return path;
    }

    /** Utils: report error in a message box. */
    private void showErrorMessage( String title, String message ) {
        try{
            getWizard().getServices().displayUserMessage( title, message, 4 );
        } catch ( ServiceException sex ) {
            // A failure to display is raised as an Error instead of being ignored, unlike the
            // message in validateArchiCADRunning.
            throw new Error( "Failed to show error message." );
        }
    }
    /**
     * The title and the message are both keys in the same bundle, and the message is formatted
     * with messageArguments.
     */
    private void showLocalizedErrorMessage( String bundle, String title, String message, String[] messageArguments ) {
        try{
            getWizard().getServices().displayUserMessage( 
                LocalizedStringResolver.resolve(bundle, title),
                LocalizedStringResolver.resolve(bundle, message, messageArguments),
                4
            );
        } catch ( ServiceException sex ) {
            throw new Error( "Failed to show error message." );
        }
    }
    
    /** Utils: cursor handling. */
    private void startWaitCursor() {
        // Set busy cursor for all resources
        if ( getWizard().getUI() instanceof SwingWizardUI ) {
            // The cursor changes only under a Swing wizard UI; with any other UI both cursor
            // helpers do nothing.
            SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
            wizardUI.setWaitCursor();
        }
    }
    private void stopWaitCursor() {
        // End busy cursor
        if ( getWizard().getUI() instanceof SwingWizardUI ) {
            SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
            wizardUI.setDefaultCursor();
        }
    }

    /** CacheBuilder. */
    static Class gsDefaultSwingWizardPanelImplClass;
    static Class gsMacFileUtilsServiceClass;
	/**
	 * Registers the superclass for packaging and, only on macOS, the Mac file-utilities service so
	 * that toHfsStylePath can get it at run time. Errors from either step are logged rather than
	 * thrown.
	 */
	public void build( WizardBuilderSupport support ) {
		super.build( support );
		try {
            support.putClass( ( (gsDefaultSwingWizardPanelImplClass == null) ? ( gsDefaultSwingWizardPanelImplClass = loadClass("com.bellano.ishield.GSDefaultSwingWizardPanelImpl") ) : gsDefaultSwingWizardPanelImplClass ).getName() );
            if ( OS.isMacOSX() ) {
                try {
                    GSServiceManager.getServiceManager().putService( ( (gsMacFileUtilsServiceClass == null) ? ( gsMacFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService") ) : gsMacFileUtilsServiceClass ).getName(), support);
                } catch ( GSServiceException gssex ) {
                    logEvent( this, "err", gssex );
                }
            }
		} catch ( IOException ioex ) {
			support.logEvent( this, "err", ioex );
		}
	}
	
    /** Utils: load classes. */
    static Class loadClass( String className ) {
        try {
            // A missing class becomes NoClassDefFoundError, so build's conditional lookups need no
            // checked exception handling.
            return Class.forName( className );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
