/*
 * A Swing text panel that lets the wizard leave by Next only when the destination folder is
 * writable and the installed application is not running. initialize creates the text view and
 * takes the back and next buttons from the navigation controller. entering registers this object
 * as a listener on both buttons, and entered replaces the next label when the panel supplies one.
 * actionPerformed runs the destination check and then the running check only for Next, and tells
 * the panel whether it may exit. Once exit is allowed, it removes the listeners and restores the
 * saved label. On Mac OS X a service asks whether the application bundle is running; elsewhere the
 * executable is tested by opening it for read and write.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;

public class CheckRunningArchiCADTextDisplayPanelBellanoSwingImpl 
    extends GSDefaultSwingWizardPanelImpl 
    implements ActionListener {
    
    private AWTWizardUI ui = null;
    private JButton backButton = null;
    private JButton nextButton = null;
    
    /**
     * An empty value means the default label has not been saved yet; actionPerformed puts it back
     * when the panel is left.
     */
    private String originalNextButtonText = "";
    
    /* Our rich text display */
    private SwingTextBellano text = null;
    
    public void entered(WizardBeanEvent evt) {
	    // Captured only once, so a replaced label left on the button after a blocked Next is never
	    // saved as the original.
	    if (originalNextButtonText.length() == 0)
	    	originalNextButtonText = nextButton.getText();

    	// An empty next-button text keeps the wizard's default label.
    	if (getTDP().getNextButtonText().length() != 0)
	    	nextButton.setText(resolveString(getTDP().getNextButtonText()));
    	
        text.getAccessibleContext().setAccessibleName(resolveString(getTDP().getDescription()));
    }
    
    public void entering(WizardBeanEvent evt) {
        // Listeners are added on every entry and removed only when exit is allowed; Back always
        // allows exit, so each visit leaves no extra registration behind.
        backButton.addActionListener(this);
        nextButton.addActionListener(this);
		text.setText(getTDP().getTextImpl());

		GSLogAll gslog = null;
		WizardBean wizardbean = getPanel().getWizardTree().findWizardBean("gslogall");
        if (wizardbean != null)
        	gslog = (GSLogAll) wizardbean;

        if (gslog != null)
        	gslog.log("CheckRunningArchiCADTextDisplayPanelBellano entering (id:" + getPanel().getBeanId() + ")");
    }
    
    private CheckRunningArchiCADTextDisplayPanelBellano getTDP() {
        return (CheckRunningArchiCADTextDisplayPanelBellano)getPanel();
    }
    
    public void initialize(WizardBeanEvent evt) {
        super.initialize(evt);
        
        byte textType;
        // HTML content is shown as HTML. Every other content type is shown as plain text.
        if (getTDP().getContentType() == CheckDestinationTextDisplayPanelBellano.HTML_CONTENT_TYPE)
            textType = SwingTextBellano.HTML;
        else
            textType = SwingTextBellano.PLAIN_TEXT;
        
        // The text view is built here; entering, entered and propertyChanged all use it, so
        // initialize must run first.
        text = new SwingTextBellano(getTDP().getTextImpl(), textType, getTDP().isShowBorder());
        text.getAccessibleContext().setAccessibleName(resolveString(getTDP().getDescription()));
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(text, BorderLayout.CENTER);
        
        ui = (AWTWizardUI) evt.getUserInterface();
        // Both buttons are stored so actionPerformed can compare the event source and entered can
        // relabel Next.
        backButton = (JButton) ui.getNavigationController().back();
        nextButton = (JButton) ui.getNavigationController().next();
    }
    
    public void propertyChanged(String name) {
        super.propertyChanged(name);
        // The text is reloaded only for the "text" property and only for the TEXT_PROPERTY source.
        if (name.equals("text") && getTDP().getTextSource() == CheckDestinationTextDisplayPanelBellano.TEXT_PROPERTY)
            text.setText(getTDP().getTextImpl());
    }

    // ActionListener
	public void actionPerformed(ActionEvent e) {
		// Stays true for Back or any source other than Next, so those leave without validation.
		boolean canExit = true;
        
        // Enable wait cursor
        startWaitCursor();
        // Perform validation checks
        if (e.getSource() == nextButton) {
            // The running check runs only after the destination passes, so one press shows at most
            // one message.
            if (validateDestination() == false)
            	canExit = false;
            else if (validateArchiCADRunning() == false)
        		canExit = false;
        }
        // Restore normal cursor
        stopWaitCursor();
        
        // Allow / Prevent to leave the panel
        getTDP().setCanExit(canExit);
        if (canExit) {
            backButton.removeActionListener(this);
            nextButton.removeActionListener(this);
            nextButton.setText(originalNextButtonText);
        }
	}

    /**
     * Returns the bean id of the product tree's root; on a service error it returns an empty id,
     * which then goes into the version property keys below.
     */
    private String GetProductID() {
    	try {
			ProductService ps = (ProductService) getCheckRunningArchiCADPanel().getServices().getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product) root;
			String productID = product.getBeanId();
			
	    	return productID;
		} catch (ServiceException e) {
			return "";
		}

    }

	private boolean validateArchiCADRunning() {
		boolean   showMessage = false;

		if (OS.isMacOSX()) {
			String   productID = GetProductID();
			String   productMajor = resolveString("$P(" + productID + ".key.version.major)");
			String   productMinor = resolveString("$P(" + productID + ".key.version.minor)");

			// The minor part is added only when it is not "0"; major 14 with minor 0 gives a
			// bundle ending " 14.app", and minor 1 gives " 14.1.app".
			String   pathArchiCAD = resolveString("$P(absoluteInstallLocation)/ArchiCAD " + productMajor + (productMinor.equals("0") ? "" : "." + productMinor) + ".app/Contents/MacOS/ArchiCAD");
			
			// When the versioned bundle is absent, the install folder is scanned and the first
			// bundle in listing order that has the SE prefix and a year from 2010 on is used.
			if (!new File(pathArchiCAD).exists()) {
				File   installLocationFile = new File(resolveString("$P(absoluteInstallLocation)"));

				if (installLocationFile.exists()) {
					File[]   files = installLocationFile.listFiles();
					for (int i=0; i<files.length; i++) {
						String   name = files[i].getName();
						
						if (name.startsWith("ArchiCAD SE ") && name.endsWith(".app")) {
							// 12 is the length of the checked prefix and 4 the length of ".app";
							// "<prefix>2011.app" yields "2011", and a non-numeric year becomes 0
							// and fails the 2010 test.
							String   yearString = name.substring(12, name.length() - 4);
							if (yearString.length() == 4) {
								int   year = 0;
								try {
									year = Integer.parseInt(yearString);
								} catch (NumberFormatException ex) {
									year = 0;
								}

								if (year >= 2010) {
									pathArchiCAD = files[i].getAbsolutePath() + "/Contents/MacOS/ArchiCAD";
									break;
								}
							}
						}
					}
				}
			}

			// If the service cannot be obtained or the query throws, showMessage stays false and
			// the application counts as not running.
			GSMacUtilsService muService = null;
			try {
				muService = (GSMacUtilsService) GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getPanel());
			} catch (GSServiceException gssex) {
			}

			try {
				if (muService != null && muService.isAppRunning(pathArchiCAD))
					showMessage = true;
			} catch (java.io.IOException ioex) {
			}
		} else {
			// A missing executable counts as not running; any failure to open an existing one for
			// reading and writing counts as running.
			String   pathArchiCAD = resolveString("$P(absoluteInstallLocation)\\ArchiCAD.exe");
			
			File   fileArchiCAD = new File(pathArchiCAD);
			if (fileArchiCAD.exists()) {
				try {
					RandomAccessFile   f = new RandomAccessFile(pathArchiCAD, "rw");
					f.close();
				} catch (SecurityException ex) {
					showMessage = true;
				} catch (FileNotFoundException ex) {
					showMessage = true;
				} catch (IOException ex) {
					showMessage = true;
				}
			}
		}

		if (showMessage) {
			String message;
			
			if (OS.isMacOSX()) {
				// On Mac OS X the install path in the message is converted to HFS style first.
				String pathHfs = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
				message = resolveString("$L(GR_Strings, CheckRunningACSummaryPanel.message, " + pathHfs + ")");
			} else {
				message = resolveString("$L(GR_Strings, CheckRunningACSummaryPanel.message, $P(absoluteInstallLocation))");
			}
			
			try {
				// The wait cursor is cleared before the dialog; false is returned even when the
				// message cannot be displayed.
				this.stopWaitCursor();
				getWizard().getServices().displayUserMessage(resolveString(getWizard().getTitle()), message, 4);
			} catch (ServiceException sex) {
				// Error message was not displayed.  Ignore this exception and allow validation check to fail.
			}
			return false;
		}
		
		return true;
	}

	private CheckRunningArchiCADTextDisplayPanelBellano getCheckRunningArchiCADPanel() {
        return (CheckRunningArchiCADTextDisplayPanelBellano)getPanel();
    }

    /**
     * The file service first validates the name, then a trial create tests writability. A folder
     * that does not exist passes without a tree scan, and an existing folder is then checked
     * recursively.
     */
    private boolean validateDestination() {
        String absoluteInstallLocation =  resolveString("$P(absoluteInstallLocation)");
        try {
            FileService fileService = (FileService) getCheckRunningArchiCADPanel().getServices().getService("fileService");
            fileService.validateFileName(absoluteInstallLocation);
            
            if (!isDirectoryWritable(fileService, absoluteInstallLocation)) {
                this.stopWaitCursor();
                showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources",
	            	"DestinationPanel.destinationDirectory", 
                    	"notWritable",
	                new String[] { absoluteInstallLocation });
                return false;
            }
            
            // isDirectoryWritable has already deleted the folders it created, so a missing
            // destination has no tree to scan.
            if (!fileService.fileExists(absoluteInstallLocation))
                return true;
            
            if (!isDirectoryWritableRecursive(fileService, absoluteInstallLocation)) {
            	String message;
            	
				if (OS.isMacOSX()) {
					String pathHfs = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
					message = resolveString("$L(GR_Strings, HotfixSummaryPanel.cannotAccessFolder, $P(displayName), " + pathHfs + ")");
				} else {
					message = resolveString("$L(GR_Strings, HotfixSummaryPanel.cannotAccessFolder, $P(displayName), $P(absoluteInstallLocation))");
				}
				
                this.stopWaitCursor();
                showErrorMessage(resolveString(getWizard().getTitle()), message);
                return false;
            } else {
            	return true;
            }
            
        } catch (ServiceException sex) {
            // A service error shows the destination-directory title from the product resources
            // with the exception text.
            this.stopWaitCursor();
            showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory"),
            	sex.getMessage());
            return false;
        }
    }
    
    /**
     * A missing directory is tested by creating it. For /a/b/c with only /a present, the list
     * [/a/b/c, /a/b] is reversed and created in order, then deleted as /a/b/c and /a/b. The climb
     * stops when getParent returns null, and any failure is logged as a warning and returns false.
     */
    private boolean isDirectoryWritable(FileService fileService, String directory) {
        try {
            if (fileService.fileExists(directory)) {
                if (!fileService.isDirectoryWritable(directory)) 
                    throw new IOException( "Directory exists and its read-only");
            } else {
                ArrayList create = new ArrayList();
                ArrayList delete = new ArrayList();
                String dir = directory;
                while (dir != null && !fileService.fileExists(dir)) {
                    create.add(dir);
                    dir = fileService.getParent(dir);	
                }
                
                Collections.reverse(create);
                Iterator createIterator = create.iterator();
                while (createIterator.hasNext()) {
                    dir = (String) createIterator.next();
                    fileService.createDirectory(dir);
                    delete.add(dir);
                }
                
                Collections.reverse(delete);
                Iterator deleteIterator = delete.iterator();
                while (deleteIterator.hasNext())
                    fileService.deleteDirectory((String) deleteIterator.next());
            }
            return true;
            
        } catch (ServiceException sex) {
            logEvent(this, "wrn", sex.getMessage());	
        } catch (IOException ioex) {
            logEvent(this, "wrn", ioex.getMessage());	
        }	
        return false;
    }
    
    /**
     * Only directories are tested, not files. It returns false when a directory is not writable,
     * when listFiles returns null, or when any subdirectory that is not a symbolic link fails.
     */
    private boolean isDirectoryWritableRecursive(FileService fileService, String directorypath) {
        try {
            File directory = new File(directorypath);
            
            if (!fileService.isDirectoryWritable(directory.getAbsolutePath())) 
                return false;
            
            File[] files = directory.listFiles();
            if (files == null) 
                return false;
            
            int length = files.length;
            if (length > 0) {
                for (int i = 0; i < files.length; i++) {
					    if (files[i].isDirectory() && !isSymbolicLinkFile(files[i])) {
			            if (!isDirectoryWritableRecursive(fileService, files[i].getAbsolutePath()))
		                	return false;
				    }
                }
            	return true;
            } else {
            	return true;
            }
            
        } catch (ServiceException sex) {}
        
        return false;
    }

    /**
     * Outside Mac OS X every directory counts as a non-link, so links are followed there.
     */
    private boolean isSymbolicLinkFile(File file) {
    	if (OS.isMacOSX()) {
	    	return isSymbolicLinkFileMac(file);
    	} else {
    		return false;
    	}
    }
    
    /**
     * If the service is unavailable or cannot be obtained, the file is treated as a normal
     * directory.
     */
    private boolean isSymbolicLinkFileMac(File file) {
    	try {
		    GSMacFileUtilsService mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
		    if (mfService == null)
		    	return false;

    		return mfService.isSymbolicLink(file.getAbsolutePath());
    	} catch (GSServiceException gssex) {
    		return false;
    	}
    }
	
	/**
	 * Returns the path unconverted when the Mac file service cannot be obtained.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
	    try {
	    	mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
	    } catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
	    }

	    if (mfService != null)
	    	return mfService.toHfsStylePath(path);
	    else
	    	return path;
	}

    /**
     * A failure to display the message is raised as an Error; the running check's dialog ignores
     * the same failure.
     */
    private void showErrorMessage(String title, String message) {
        try {
            getWizard().getServices().displayUserMessage(title, message, 4);
        } catch (ServiceException e) {
            throw new Error("Failed to show error message.");
        }
    }
    
    private void showLocalizedErrorMessage(String bundle, String title, String message, String[] messageArguments) {
        try {
            getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle,title), LocalizedStringResolver.resolve(bundle,message, messageArguments), 4);
        } catch (ServiceException e) {
            throw new Error("Failed to show error message.");
        }
    }
   
    /**
     * Only a Swing wizard UI has its cursor changed; any other UI is left as it is.
     */
    private void startWaitCursor() {
        if (getWizard().getUI() instanceof SwingWizardUI) {
        		SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
                wizardUI.setWaitCursor();
            }
    }
    
    private void stopWaitCursor() {
        if (getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
            wizardUI.setDefaultCursor();
        }
    }
    
    /**
     * Adds the base panel class and both Mac service classes to the built installer; a service
     * registration failure is logged and the build goes on.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);
        
        try {
        	support.putClass(GSDefaultSwingWizardPanelImpl.class.getName());

        	try {
	        	GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
	        	GSServiceManager.getServiceManager().putService(GSMacUtilsService.class.getName(), support);
	        } catch (GSServiceException gssex) {
	        	logEvent(this, "err", gssex);
	        }
        } catch (IOException ioex) {
            support.logEvent(this, "err", ioex);
        }
    }
    
}
