/*
 * Shows plain or HTML text in a wizard panel and, when Next is clicked, can hold the user on the
 * panel while certain applications or services are in a given state. initialize builds the text
 * component and takes the wizard's shared Back and Next buttons; entering attaches this object as
 * their action listener and loads the text; entered swaps the Next label and hooks up hyperlinks.
 * actionPerformed runs each enabled check only for a Next click, passes the combined result to the
 * panel bean through setCanExit, and on success detaches the listeners and restores the Next
 * label. The checks detect running software by trying to open executables for writing on Windows,
 * by reading ps, tasklist or sc output, or through a Mac utility service, and show a message
 * through the wizard services when they block.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.BrowserLauncher;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class TextDisplayPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener, HyperlinkListener
{

    /**
     * Wizard UI taken from the initialize event and cast to AWTWizardUI; its navigation controller
     * supplies the Back and Next buttons.
     */
    private AWTWizardUI ui;

    /**
     * Next label as it was before this panel changed it. The empty string means it has not been
     * captured yet, and actionPerformed writes it back once a click lets the panel go.
     */
    private String originalNextButtonText = "";
    /**
     * The navigation buttons belong to the wizard UI and are shared with other panels, so this
     * panel only adds and removes itself as a listener on them.
     */
    private JButton backButton;
    private JButton nextButton;

    /**
     * Created in initialize, so entering, entered and propertyChanged all need initialize to have
     * run first.
     */
    private SwingTextBellano text = null;

    /**
     * Runs after entering. The label is captured only while the field is still empty, so a custom
     * label set on an earlier visit is never mistaken for the original.
     */
    public void entered( WizardBeanEvent evt )
    {

    	if ( originalNextButtonText.length() == 0 ) {
            originalNextButtonText = nextButton.getText();
    	}

        // An empty custom label leaves the wizard's own Next text in place.
        if ( getTDP().getNextButtonText().length() != 0 ) {
            nextButton.setText( resolveString( getTDP().getNextButtonText() ) );
        }
    	text.getAccessibleContext().setAccessibleName( resolveString( getTDP().getDescription() ) );
        // Removing the listener before adding it keeps repeated visits from registering it twice,
        // which would open a clicked link once per registration.
        text.getEditorPane().removeHyperlinkListener( this );
        text.getEditorPane().addHyperlinkListener( this );
    }

    /**
     * Listeners attached here stay in place until a click in actionPerformed lets the panel be
     * left. The text is reloaded on every visit, so changes to its source since the last visit are
     * shown.
     */
    public void entering( WizardBeanEvent evt )
    {
        backButton.addActionListener( this );
    	nextButton.addActionListener( this );
        text.setText( getTDP().getTextImpl() );

        GSLogAll gsLogAll = null;
        // The "gslogall" bean is optional; when the tree has none, nothing is logged.
        WizardBean wizardBean = getPanel().getWizardTree().findWizardBean( "gslogall" );
        if(wizardBean != null) {
        	gsLogAll = (GSLogAll)wizardBean;
        }
        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl entering (id:" + getPanel().getBeanId() + ")" );
        }
    }

    /**
     * Assumes the panel bean behind this implementation is a TextDisplayPanelBellano; any other
     * bean type fails the cast.
     */
    private TextDisplayPanelBellano getTDP()
    {
        return( (TextDisplayPanelBellano)getPanel() );
    }

    /**
     * Any content type other than HTML_CONTENT_TYPE is shown as plain text. The component fills
     * the center of a BorderLayout.
     */
    public void initialize( WizardBeanEvent evt )
    {
        super.initialize( evt );
        byte contentKind;
        if ( getTDP().getContentType() == TextDisplayPanelBellano.HTML_CONTENT_TYPE ) {
            contentKind = SwingTextBellano.HTML;
        } else {
            contentKind = SwingTextBellano.PLAIN_TEXT;
        }
    	text = new SwingTextBellano( getTDP().getTextImpl(), contentKind, getTDP().isShowBorder() );
    	text.getAccessibleContext().setAccessibleName( resolveString( getTDP().getDescription() ) );
        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( text, "Center" );
        // The navigation buttons are cast to JButton, so this requires the navigation controller
        // to hand out Swing buttons.
        ui = (AWTWizardUI)evt.getUserInterface();
    	backButton = (JButton)ui.getNavigationController().back();
    	nextButton = (JButton)ui.getNavigationController().next();
    }

    public void propertyChanged( String propertyName )
    {

    	super.propertyChanged( propertyName );

    	// Only a change to "text" reloads the component, and only while the panel takes its text
    	// from that property; other text sources ignore the change.
    	if (propertyName.equals( "text" ) && getTDP().getTextSource() == TextDisplayPanelBellano.TEXT_PROPERTY ) {
            text.setText( getTDP().getTextImpl() );
        }

    }

	/**
	 * Each of the five checks is independent, brackets its work with the wait cursor and runs only
	 * for a Next click. A failing check does not stop the later ones, so more than one message can
	 * appear for one click. For a Back click the cursor still flickers, but toHandle stays true,
	 * so the panel is allowed to exit and the listeners are detached.
	 */
	public void actionPerformed( ActionEvent evt )
    {
   		boolean toHandle = true;

		if ( getTDP().isCheckRunningBIMServerManagerOfBIMServer() ) {

		    startWaitCursor();

	        if (evt.getSource() == nextButton) {
	            if ( validateBIMServerManagerRunning() == false ) {
	                toHandle = false;
	            }
	        }

		    stopWaitCursor();
		}

		if ( getTDP().isCheckRunningRevitAddIn() ) {

		    startWaitCursor();

	        if (evt.getSource() == nextButton) {
	            if ( validateRevitAddInRunning() == false ) {
	                toHandle = false;
	            }
	        }

		    stopWaitCursor();
	    }

		if ( getTDP().isCheckRunningConfigurator() ) {

		    startWaitCursor();

	        if (evt.getSource() == nextButton) {
	            if ( validateConfiguratorRunning() == false ) {
	                toHandle = false;
	            }
	        }

		    stopWaitCursor();
	    }

		if ( getTDP().isCheckNotRunningBCM() ) {
		    startWaitCursor();

	        if (evt.getSource() == nextButton) {
	            if ( validateBCMRunning() == false ) {
	                toHandle = false;
	            }
	        }

		    stopWaitCursor();
	    }

   		// if Archicad is running
		if ( getTDP().isCheckRunningARCHICAD() ) {

		    startWaitCursor();

	        if (evt.getSource() == nextButton) {
	            if ( validateARCHICADRunning() == false ) {
	                toHandle = false;
	            }
	        }

		    stopWaitCursor();
	    }

        // Hands the combined result to the panel bean so the wizard's exit decision can use it.
        getTDP().setCanExit( toHandle );

    	// On a blocked click the listeners stay attached, so the next Next click runs the checks
    	// again. Restoring the label keeps the custom text off the panels that follow.
    	if ( toHandle ) {
            backButton.removeActionListener( this );
        	nextButton.removeActionListener( this );
        	nextButton.setText( originalNextButtonText );
    	}
    }

	/**
	 * Works in two modes. When the install-information bean exists (install or repair), the only
	 * module checked is the one named by its thousand-form version, and only when the module is
	 * registered or a suitable earlier build was found; otherwise it returns true. When the
	 * uninstall bean exists instead, every entry of the "Server Modules" folder is treated as a
	 * module. When neither bean exists, it returns true.
	 */
	private boolean validateBIMServerManagerRunning()
	{
	    String message = "";
	    String[] modules = new String[0];

        WizardBean mywizard = getTDP().getWizardTree().findWizardBean( "getmodulebimserverinformationwizardaction" );

        if ( mywizard != null ) { // install or repair
            GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction)mywizard;

    		if ( getModuleBIMServerInformationWizardAction.getInstalledStatus().equals( "installedRegistered" ) || getModuleBIMServerInformationWizardAction.getEarlierBuildFound().equals( "suitable" ) ) {
    			modules = new String[1];
    			modules[0] = getModuleBIMServerInformationWizardAction.getVersionThousandForm();

                // A registered installation means a repair; otherwise it is the
                // suitable-earlier-build case, so the update message is used.
                if ( getModuleBIMServerInformationWizardAction.getInstalledStatus().equals( "installedRegistered" ) ) {
                    message = resolveString("$L(GR_Strings, BIMServerManagerRunning.repairMessage)");
                } else {
                    message = resolveString("$L(GR_Strings, BIMServerManagerRunning.updateMessage)");
                }
            } else {
    			return( true ); // new installation
            }
	    } else { // uninstall
	        mywizard = getTDP().getWizardTree().findWizardBean( "getmodulebimserverinformationuninstallwizardaction" );
	        if ( mywizard == null ) {
			    return( true );
	        }

		    String serverModulesFolderPath =  resolveString( "$P(absoluteInstallLocation)" + "/Server Modules" );

		    File serverModulesFolder = new File( serverModulesFolderPath );
		    // listFiles gives null when the folder is missing or cannot be read, and then nothing
		    // is checked.
		    File[] moduleFolders = serverModulesFolder.listFiles();
		    if(moduleFolders == null) {
				return( true );
		    } else {
		    	modules = new String[moduleFolders.length];
		        for(int i = 0; i < moduleFolders.length; i++) {
		        	modules[i] = moduleFolders[i].getName();
		        }
		    }

            message = resolveString("$L(GR_Strings, BIMServerManagerRunning.uninstallMessage)");
	    }

		boolean showMessage = false;

        String pathBIMServerManager;

        // On macOS each module's BIM Server Manager binary that exists is checked with the Mac
        // utility service. Failing to get the service, or an IOException from it, counts as not
        // running.
        if ( OS.isMacOSX() ) {
            for (int i = 0; i < modules.length; i++) {

    			pathBIMServerManager = resolveString( "$P(absoluteInstallLocation)" + "/Server Modules/" + modules[i] +
                                                      "/TeamworkServer/BIM Server Manager.app/Contents/MacOS/" +
                                                      "BIM Server Manager" );

                if ( new File( pathBIMServerManager ).exists() ) {

		            GSMacUtilsService muService = null;
					try {
						muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService( GSMacUtilsService.NAME, getPanel() );
					} catch (GSServiceException gssex) {
						// nothing to do
					}

		            try {
						if ( muService != null) {
						    if ( muService.isAppRunning( pathBIMServerManager ) ) {
						        showMessage = true;
						    }
						}
					} catch (IOException ioex) {
						// nothing to do
					}

		        }
            }
        } else { // not MACOSX
            // On Windows a module's executable counts as running when it cannot be opened for
            // read-write, which happens, among other cases, when it is in use.
            for (int i = 0; i < modules.length; i++) {

                pathBIMServerManager = resolveString( "$P(absoluteInstallLocation)" + "\\Server Modules\\" + modules[i] +
                                                      "\\TeamworkServer\\BIM Server Manager.exe" );

               if ( new File( pathBIMServerManager ).exists() ) {

            	    File fileBIMServerManager = new File( pathBIMServerManager );

	                if ( fileBIMServerManager.exists() ) {

		            	try {

		            	    // The file is only opened and closed again and is never written. Every
		            	    // failure, including a permission failure, sets showMessage.
		            	    RandomAccessFile f = new RandomAccessFile( pathBIMServerManager, "rw" );
		            	    f.close();

		            	} catch ( java.lang.SecurityException ex ) {
                            showMessage = true;
		            	} catch ( java.io.FileNotFoundException ex ) {
                            showMessage = true;
		                } catch ( IOException ex ) {
                            showMessage = true;
		                }
	                }
	            }
	        }
        } // not MACOSX

        if ( showMessage ) {

            try {
                // The dialog shows plain text, so each literal "<br>" in the localized string
                // becomes a newline; for example "A<br>B" becomes "A", a line break, then "B".
                message = message.replaceAll("[<]br[>]", "\n");
                // The wait cursor is cleared before the modal message so the user is not left
                // looking at it; actionPerformed clears it again afterwards with no further
                // effect.
                stopWaitCursor();
                getWizard().getServices().displayUserMessage( resolveString( getWizard().getTitle() ),
                                                              message,
                                                              4 );
            } catch ( ServiceException sex ) {
                // nothing to do
            }

           // Returning false makes actionPerformed keep the user on this panel.
           return( false );
        }
		return( true );
	}

	/**
	 * Windows-only check. When the Revit information bean exists and its update-check file is
	 * present under the install location, a file that cannot be opened for read-write is taken to
	 * be held open by Revit. On macOS, with no bean, or when the file is absent, it returns true.
	 */
	private boolean validateRevitAddInRunning()
	{
	    // The message names the product through the displayName property.
	    String message = resolveString("$L(GR_Strings, CannotUpdateAddIn.message, $P(displayName))");

		if ( !OS.isMacOSX() ) { // revit available only for Windows

	        WizardBean wizardBean = getPanel().getWizardTree().findWizardBean( "getrevitinformationwizardaction" );
	        if ( wizardBean != null ) {

			    GetRevitInformationWizardAction getRevitInformationWizardAction =
			                              (GetRevitInformationWizardAction)wizardBean;

	    	    String path = resolveString("$P(absoluteInstallLocation)") + File.separator +
	    	                  getRevitInformationWizardAction.getUpdateCheckFile();

    			File fileAddIn;

    			boolean showMessage = false;

	            // if Revit is open with the software to update then the update can not be completed
    	        if ( new File( path ).exists() ) {

    	            fileAddIn = new File( path );

    		        if ( fileAddIn.exists() ) {

		            	try {

		            	    RandomAccessFile f = new RandomAccessFile( path, "rw" );
		            	    f.close();

		            	} catch ( java.lang.SecurityException ex ) {
                            showMessage = true;
		            	} catch ( java.io.FileNotFoundException ex ) {
                            showMessage = true;
		                } catch ( IOException ex ) {
                            showMessage = true;
		                }
	                }

                    if ( showMessage ) {

                        try {
                            stopWaitCursor();
                            getWizard().getServices().displayUserMessage( resolveString( getWizard().getTitle() ),
                                                                          message,
                                                                          4 );
                        } catch ( ServiceException sex ) {
                            // nothing to do
                        }

                       return( false );
                    }

	            }
	        }
	    }

		return( true );
	}

	/*
	 * Checks whether a BIMcloud Configurator is running.
	 */
    private boolean validateConfiguratorRunning()
	{
		GSLogAll gsLogAll = null;

        WizardBean wizardBean = getPanel().getWizardTree().findWizardBean( "gslogall" );
        if(wizardBean != null) {
        	gsLogAll = (GSLogAll)wizardBean;
        }
        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + ")" );
        }

    	boolean showMessage = false;

    	// The match is case-insensitive because both the process line and the pattern are
    	// uppercased. For example, the ps line "/Applications/BIMcloud Server
    	// Configurator.app/Contents/MacOS/x" contains "/BIMCLOUD SERVER CONFIGURATOR.APP/". The
    	// surrounding slashes require the bundle name to appear as a whole path segment.
    	if ( OS.isMacOSX() ) {

    		String BCMConfigurator = "/BIMcloud Manager Configurator.app/";
    		BCMConfigurator = BCMConfigurator.toUpperCase();
    		String BCSConfigurator = "/BIMcloud Server Configurator.app/";
    		BCSConfigurator = BCSConfigurator.toUpperCase();
    		String BCPConfigurator = "/BIMcloud Proxy Configurator.app/";
    		BCPConfigurator = BCPConfigurator.toUpperCase();

    		Process p = null;

    		try {

    		    // Only standard output is read, and reading stops at the first matching line.
    		    p = Runtime.getRuntime().exec( "ps -e" );
    		    BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
    			String line;

    	        if(gsLogAll != null) {
    				gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + "): read process list." );
    	        }

    			while ( ( line = input.readLine() ) != null ) {
    			    if (
    			    	   ( line.toUpperCase().indexOf( BCMConfigurator ) != -1 )
    			    	|| ( line.toUpperCase().indexOf( BCSConfigurator ) != -1 )
    			    	|| ( line.toUpperCase().indexOf( BCPConfigurator ) != -1 ) ) {
                        showMessage = true;
            	        if(gsLogAll != null) {
            				gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + "): running configurator found: " + line );
            	        }
    			        break;
    			    }
    			}

    		    input.close();

    		} catch ( Exception err ) {
    		    err.printStackTrace();
	            if(gsLogAll != null) {
					gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + "): exception: " + err.getLocalizedMessage() );
	            }
    		}

            // Waits for the child process to end before the method goes on; an interruption is
            // ignored.
            if ( p != null ) {
        		try {
                    p.waitFor();
                } catch ( InterruptedException iex ) {
                // nothing to do
                }
            }

    	} else { // not MACOSX

    		String BCMConfigurator = "BIMcloud Manager Configurator.exe";
    		BCMConfigurator = BCMConfigurator.toUpperCase();
    		String BCSConfigurator = "BIMcloud Server Configurator.exe";
    		BCSConfigurator = BCSConfigurator.toUpperCase();
    		String BCPConfigurator = "BIMcloud Proxy Configurator.exe";
    		BCPConfigurator = BCPConfigurator.toUpperCase();

    		Process p = null;

    		try {

    		    // tasklist in LIST format puts each image name on its own line, so a line such as
    		    // "Image Name: BIMcloud Manager Configurator.exe" matches. If windir is unset, the
    		    // command string starts with "null", exec fails, and the catch below treats that
    		    // as nothing running.
    		    p = Runtime.getRuntime().exec( System.getenv( "windir" ) + "\\system32\\" + "tasklist.exe /FO LIST" );
    		    BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
    			String line;

    	        if(gsLogAll != null) {
    				gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + "): read process list." );
    	        }

    			while ( ( line = input.readLine() ) != null ) {
    			    if (
    			    	   ( line.toUpperCase().indexOf( BCMConfigurator ) != -1 )
    			    	|| ( line.toUpperCase().indexOf( BCSConfigurator ) != -1 )
    			    	|| ( line.toUpperCase().indexOf( BCPConfigurator ) != -1 ) ) {
                        showMessage = true;
            	        if(gsLogAll != null) {
            				gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + "): running configurator found: " + line );
            	        }
    			        break;
    			    }
    			}

    		    input.close();

    		} catch ( Exception err ) {
    		    err.printStackTrace();
	            if(gsLogAll != null) {
					gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateConfiguratorRunning (id:" + getPanel().getBeanId() + "): exception: " + err.getLocalizedMessage() );
	            }
    		}

            if ( p != null ) {
        		try {
                    p.waitFor();
                } catch ( InterruptedException iex ) {
                // nothing to do
                }
            }

    	} // not MACOSX

        // The message names the product through the displayName property and tells the user a
        // configurator is running.
        if ( showMessage ) {

            try {
                String message = resolveString("$L(GR_Strings, ConfiguratorRunning.message, $P(displayName))");
                stopWaitCursor();
                getWizard().getServices().displayUserMessage( resolveString( getWizard().getTitle() ),
                                                              message,
                                                              4 );
            } catch ( ServiceException sex ) {
                // nothing to do
            }

           return( false );
        }

		return( true );
	}

	/**
	 * Windows service check. "sc query" with no state filter lists active services. The search
	 * text ": " + name matches the "SERVICE_NAME: name" line, so a listed service counts as
	 * running. Because this is a substring match, the name "Foo" also matches a listed "FooBar".
	 */
	private boolean isBCMRunningImpl( GSLogAll gsLogAll )
	{
		String serviceNameToSearchBCM = ": " + getTDP().getServiceNameBCM(); //service name with a leading colon and space
		Process p = null;
		boolean ret = false;
		try {
		    p = Runtime.getRuntime().exec( "sc query" );
		    // The output is decoded as UTF-8.
		    BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream(), "UTF8" ) );
			String line;
			while((line = input.readLine()) != null) {
				System.out.println(">>>"+line.toUpperCase());
				System.out.println(">>>"+serviceNameToSearchBCM.toUpperCase());
				if(line.toUpperCase().indexOf(serviceNameToSearchBCM.toUpperCase()) != -1) {
					ret = true;
					break;
				}
			}
		    input.close();
		} catch (IOException ioex) {
			// nothing to do
		} // try

		if (p != null) {
			try {
				p.waitFor();
			} catch (InterruptedException iex) {
				// nothing to do
			}
		}
        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl: EBS service (" + getTDP().getServiceNameBCM() + ") is " + (ret ? "" : "not ") + "running" );
        }
		return ret;
	}

	/**
	 * The macOS counterpart searches the full process list; the doubled -w keeps ps from cutting
	 * long command lines short. With name "X", any process line that contains "/x" in any letter
	 * case matches.
	 */
	private boolean isBCMRunningImplMac( GSLogAll gsLogAll )
	{
		String serviceNameToSearchBCM = "/" + getTDP().getServiceNameBCM(); //service name with a leading slash
		Process p = null;
		boolean ret = false;
		try {
		    p = Runtime.getRuntime().exec( "ps -ax -w -w" );
		    BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream(), "UTF8" ) );
			String line;
			while((line = input.readLine()) != null) {
				if(line.toUpperCase().indexOf(serviceNameToSearchBCM.toUpperCase()) != -1) {
					ret = true;
					break;
				}
			}
		    input.close();
		} catch (IOException ioex) {
			// nothing to do
		} // try

		if (p != null) {
			try {
				p.waitFor();
			} catch (InterruptedException iex) {
				// nothing to do
			}
		}
        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl: EBS service (" + getTDP().getServiceNameBCM() + ") is " + (ret ? "" : "not ") + "running" );
        }
		return ret;
	}

	/*
	 * When BCM is installed and only BCS is selected to install, the BCM service must be running.
	 */
	private boolean validateBCMRunning()
	{
		GSLogAll gsLogAll = null;

        WizardBean wizardBean = getPanel().getWizardTree().findWizardBean( "gslogall" );
        if(wizardBean != null) {
        	gsLogAll = (GSLogAll)wizardBean;
        }
        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateBCMRunning (id:" + getPanel().getBeanId() + ")" );
        }

	    WizardBean mywizard;

		mywizard = getPanel().getWizardTree().findWizardBean( "selectedbcproductsactionswizardaction" );
		SelectedBCProductsActionsWizardAction selectedBCProductsActionsWizardAction =
				                              (SelectedBCProductsActionsWizardAction)mywizard;

		mywizard = getPanel().getWizardTree().findWizardBean( "getebsinformationwizardaction" );
		GetEBSInformationWizardAction getEBSInformationWizardAction =
				                              (GetEBSInformationWizardAction)mywizard;

        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateBCMRunning (id:" + getPanel().getBeanId() + "): is only BCS selected to install?" );
        }

		boolean BCMInstalled = false;

		// An empty installed version string means BCM is not installed.
		if ( !getEBSInformationWizardAction.getInstalledPortalServerVersion().equals( "" ) ) {
            BCMInstalled = true;
		}

		if ( BCMInstalled == false ) { // BCM is not installed

	        if(gsLogAll != null) {
				gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateBCMRunning (id:" + getPanel().getBeanId() + "): BCM is not installed." );
	        }

	        return( true );
		}

		// only BCS is selected to install

		if ( (    selectedBCProductsActionsWizardAction.getAction().equals( "install" )
			   && selectedBCProductsActionsWizardAction.getProductBCM().equals( "" )
			   && selectedBCProductsActionsWizardAction.getProductBCS().equals( "selected" )
			   && selectedBCProductsActionsWizardAction.getProductBCP().equals( "" ) ) ) {

			// check if BCM service is running

			boolean showMessage = false;

	        // The service is looked for in the process list on macOS and in the sc query output on
	        // Windows.
	        if ( OS.isMacOSX() ) {
		        if ( isBCMRunningImplMac( gsLogAll ) == false ) { //service is not running
					showMessage = true;
		        }

	        } else { // not MACOSX
		        if ( isBCMRunningImpl( gsLogAll ) == false ) { //service is not running
					showMessage = true;
		        }
	        }

	        if ( showMessage ) {

	            try {
	    	        String message = resolveString("$L(GR_Strings, BCMNotRunning.message, $P(displayName), $L(GR_Strings, BIMcloudManager.localizedName), $L(GR_Strings, BIMcloudServer.localizedName))");
	    	        // Products named "BIMcloud Studio" get the Studio variants of the manager and
	    	        // server names in the message.
	    	        if ( getEBSInformationWizardAction.getProduct().equals( "BIMcloud Studio" ) ) {
	    		        message = resolveString("$L(GR_Strings, BCMNotRunning.message, $P(displayName), $L(GR_Strings, BIMcloudManager.Studio.localizedName), $L(GR_Strings, BIMcloudServer.Studio.localizedName))");
	    	        }

	                stopWaitCursor();
	                getWizard().getServices().displayUserMessage( resolveString( getWizard().getTitle() ),
	                                                              message,
	                                                              4 );
	            } catch ( ServiceException sex ) {
	                // nothing to do
	            }

	           return( false );
	        }

	        return( true );
		}

        if(gsLogAll != null) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl validateBCMRunning (id:" + getPanel().getBeanId() + "): not only BCS selected to install" );
        }

  	    return( true );
	}

	/**
	 * Reads the product tree from "/product.xml" and returns the bean id of its root, which is
	 * assumed to be a Product. A ServiceException gives the empty string.
	 */
	private String GetProductID()
	{
        String productID;
        ProductService ps;

        try {
            ps = (ProductService)getPanel().getServices().getService( "productService" );
            ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
            ProductBean root = t.getRoot();
            Product product = (Product)root;
            productID = product.getBeanId();
        } catch ( ServiceException e ) {
        	productID = "";
        }

        return( productID );
	}

    // GSMacFileUtilsService

    private String toHfsStylePath( String path )
    {
	    GSMacFileUtilsService mfService = null;
			try {
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, getPanel() );
			} catch (GSServiceException gssex) {
		         logEvent( this, "err", gssex );
		    }

	    if ( mfService != null )
		{
		    return( mfService.toHfsStylePath( path ) );
		}

		return( null );
    }

    /**
     * On macOS the app path is built from the product's major and minor version, leaving the minor
     * out when it is "0": major "25" with minor "0" gives "ARCHICAD 25.app", and minor "1" gives
     * "ARCHICAD 25.1.app". On Windows, ARCHICAD.exe in the install location is probed for
     * read-write access. Either way a positive result shows a message naming the install location
     * and returns false.
     */
    private boolean validateARCHICADRunning()
	{
	    boolean showMessage = false;

	    if ( OS.isMacOSX() ) {

	        String productID = GetProductID();

	        // The product id from GetProductID picks the version properties to resolve, for
	        // example "$P(<id>.key.version.major)".
	        String productMajor = resolveString( "$P(" + productID + ".key.version.major)" );
	        String productMinor = resolveString( "$P(" + productID + ".key.version.minor)" );

	        String pathArchiCAD = resolveString( "$P(absoluteInstallLocation)" + "/ARCHICAD " +
	                                             productMajor +
	                                             (
	                                               productMinor.equals( "0" ) ?
	                                               ""
	                                               :
	                                               "." + productMinor
	                                             ) +
	                                             ".app/Contents/MacOS/ARCHICAD");

	        // if there is no archicad app with the expected version

	        if ( !new File( pathArchiCAD ).exists() ) {

	            // take a guess what version of ARCHICAD is running

	            File installLocationFile = new File( resolveString( "$P(absoluteInstallLocation)" ) );

	            // Fallback when the expected app is missing: the first entry named "ARCHICAD SE
	            // <four digits>.app" whose year is 2010 or later is used. For example, "ARCHICAD
	            // SE 2016.app" yields year 2016 and is chosen. Because listFiles gives no
	            // guaranteed order, the entry picked when several qualify depends on the file
	            // system.
	            if ( installLocationFile.exists() ) {

	                File[] files = installLocationFile.listFiles();

	                for ( int i = 0; i < files.length; i++ ) {

                        String name = files[i].getName();

                        if ( name.startsWith( "ARCHICAD SE " ) && name.endsWith( ".app" ) ) {

                            String yearString = name.substring( "ARCHICAD SE ".length(),
                                                                name.length() - ".app".length() );

                            if ( yearString.length() == 4 ) {

                                int year = 0;

                                // A four-character year that is not numeric becomes 0 and is
                                // skipped.
                                try {
                                    year = Integer.parseInt( yearString );
                                } catch ( NumberFormatException e ) {
                                    year = 0;
                                }

                                if ( year >= 2010 ) {
                                    pathArchiCAD = files[i].getAbsolutePath() + "/Contents/MacOS/ARCHICAD";
                                    break;
                                }
                            }
                        }
	                }
	            }
	        }

            // If the Mac utility service cannot be obtained or isAppRunning throws, ARCHICAD is
            // treated as not running.
            GSMacUtilsService muService = null;
			try {
				muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService( GSMacUtilsService.NAME, getPanel() );
			} catch (GSServiceException gssex) {
				// nothing to do
			}

            try {
				if ( muService != null) {
				    if ( muService.isAppRunning( pathArchiCAD ) ) {
				        showMessage = true;
				    }
				}
			} catch (IOException ioex) {
				// nothing to do
			}

	    } else { // not MACOSX

	        String pathArchiCAD = resolveString( "$P(absoluteInstallLocation)" + "\\ARCHICAD.exe" );

    	    File fileArchiCAD = new File( pathArchiCAD );

	        if ( fileArchiCAD.exists() ) {

            	try {

            	    RandomAccessFile f = new RandomAccessFile( pathArchiCAD, "rw" );
            	    f.close();

            	} catch ( java.lang.SecurityException ex ) {
                    showMessage = true;
            	} catch ( java.io.FileNotFoundException ex ) {
                    showMessage = true;
	            } catch ( IOException ex ) {
                    showMessage = true;
	            }

	        }
	    } // not MACOSX

        if ( showMessage ) {

            String message;

            // On macOS the install location is shown as an HFS-style path; on Windows the
            // placeholder is resolved inside the message.
            if ( OS.isMacOSX() ) {

                String pathHfs = toHfsStylePath( resolveString( "$P(absoluteInstallLocation)" ) );

                message = resolveString("$L(GR_Strings, " +
                                             "CheckRunningACSummaryPanel." +
                		                         "message" + ", " + pathHfs + ")");
            } else {
                message = resolveString("$L(GR_Strings, " +
                                             "CheckRunningACSummaryPanel." +
                		                         "message" + ", $P(absoluteInstallLocation))");
            }

            try {
                stopWaitCursor();
                getWizard().getServices().displayUserMessage( resolveString( getWizard().getTitle() ),
                                                              message,
                                                              4 );
            } catch ( ServiceException sex ) {
                // nothing to do
            }

           return( false );
        }

		return( true );
	}

	/**
	 * The wait cursor is only set when the wizard UI is a SwingWizardUI; with any other UI, this
	 * method and stopWaitCursor do nothing.
	 */
	private void startWaitCursor() {

	    if ( getWizard().getUI() instanceof SwingWizardUI ) {
	        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
	        wizardUI.setWaitCursor();
	    }
	}

	private void stopWaitCursor() {

	    if ( getWizard().getUI() instanceof SwingWizardUI ) {
	        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
	        wizardUI.setDefaultCursor();
	    }
	}

	// build

    public void build( WizardBuilderSupport support )
    {
        super.build( support );

        support.putRequiredService( "win32RegistryService" );

        try {
            support.putClass( GSDefaultSwingWizardPanelImpl.class.getName() );
            support.putClass( GetModuleBIMServerInformationWizardAction.class.getName() );

     		try {
    			GSServiceManager.getServiceManager().putService( GSMacUtilsService.class.getName(), support );
    		} catch (GSServiceException gssex) {
		         logEvent( this, "err", gssex );
    		}

        } catch ( IOException ioex ) {
            support.logEvent( this, "err", ioex );
        }
    }

    public void hyperlinkUpdate( HyperlinkEvent event ) {

        // Only activation, meaning a click, opens the link; entering or leaving a link does
        // nothing. The URL opens through BrowserLauncher using the panel's services.
        if ( event.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {

            BrowserLauncher.openURL( event.getURL().toString(), getPanel().getServices() );

        }

    }

    /**
     * Closing the window exits the wizard with status 0; on macOS the authentication service is
     * detached first.
     */
    public void windowClosing( WindowEvent e ) {

        if ( OS.isMacOSX() ) {
            detachAuth();
        }

        getPanel().getWizard().exit( 0 );
    }

    /**
     * The "gslogall" bean both gates this method and serves as the context for looking up the
     * authentication service, so without that bean nothing is detached. A missing service also
     * ends the method quietly.
     */
    private void detachAuth()
    {
        WizardBean wizardBean = getWizard().getWizardTree().findWizardBean( "gslogall" );
        if( wizardBean == null ) {
        	return;
        }

        GSLogAll gsLogAll = null;
        if( wizardBean != null ) {
        	gsLogAll = (GSLogAll)wizardBean;
        }

        if( gsLogAll != null ) {
			gsLogAll.log( "TextDisplayPanelBellanoSwingImpl detach (id:" + getPanel().getBeanId() + ")" );
        }

        GSMacAuthenticationService maService = null;
        try {
            maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService( GSMacAuthenticationService.NAME, wizardBean );
        } catch ( GSServiceException gssex ) {
            // nothing to do
        }

        if ( maService == null ) {
        	return;
        }

        maService.detach( true );
    }
}
