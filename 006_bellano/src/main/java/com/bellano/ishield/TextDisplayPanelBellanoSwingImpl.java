/*
 * Shows a block of panel text in a wizard step and can hold the user on that step while a BIM
 * Server Manager or a Revit add-in file is in use. initialize builds the text component and takes
 * the back and next buttons from the navigation controller. entering loads the text and subscribes
 * to both buttons, and entered relabels the next button and routes hyperlinks to the browser. Each
 * button press runs the enabled checks in actionPerformed and stores the verdict on the panel bean
 * through setCanExit. Only an allowed exit unsubscribes the listeners and restores the next button
 * label, so a blocked press is checked again on the next one.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.BrowserLauncher;
import com.bellano.util.OS;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class TextDisplayPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener, HyperlinkListener {
    private AWTWizardUI ui;
    /**
     * Empty until the first entered call; it then holds the button's own label so it can be put
     * back after a custom label was shown.
     */
    private String          originalNextButtonText = "";
    private JButton         backButton;
    private JButton         nextButton;
    private SwingTextBellano text = null;

    public void entered(WizardBeanEvent e) {
        // Captured only once, because on a later entry the button would already carry the custom
        // label set just below and that would be recorded as the original.
        if (originalNextButtonText.length() == 0)
            originalNextButtonText = nextButton.getText();

        if (getTDP().getNextButtonText().length()!=0)
            nextButton.setText(resolveString(getTDP().getNextButtonText()));

        // set the accessible name of the text component
        text.getAccessibleContext().setAccessibleName(resolveString(getTDP().getDescription()));

        // Removing first keeps exactly one registration when the step is entered several times;
        // Swing ignores removal of a listener that is not registered.
        text.getEditorPane().removeHyperlinkListener(this);
        text.getEditorPane().addHyperlinkListener(this);
    }

    public void entering(WizardBeanEvent e) {
        // These subscriptions are undone in actionPerformed, and only when leaving the step is
        // allowed.
        backButton.addActionListener(this);
        nextButton.addActionListener(this);

        text.setText(getTDP().getTextImpl());

        GSLogAll gslogall = null;
        // Logging is optional: without a bean with id "gslogall" nothing is logged.
        WizardBean wb2 = getPanel().getWizardTree().findWizardBean("gslogall");
        if (wb2 != null)
             gslogall =  (GSLogAll) wb2;

        if (gslogall != null) gslogall.log("TextDisplayPanelBellanoSwingImpl entering (id:" + getPanel().getBeanId() + ")");
    }

    private TextDisplayPanelBellano getTDP() {
        return (TextDisplayPanelBellano) getPanel();
    }

    public void initialize(WizardBeanEvent e) {
        super.initialize(e);

        byte textType;

        // A content type of 2 selects text type 1; every other value selects 2.
        if(getTDP().getContentType()==2)
            textType = 1;
        else
            textType = 2;

        text = new SwingTextBellano(getTDP().getTextImpl(),textType, getTDP().isShowBorder());

        // set the accessible name of the text component
        text.getAccessibleContext().setAccessibleName(resolveString(getTDP().getDescription()));

        // add it to the content pane
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(text, BorderLayout.CENTER);

        // The navigation controller's back and next controls are cast to JButton, so this panel
        // expects Swing buttons from an AWTWizardUI.
        ui = (AWTWizardUI) e.getUserInterface();
// Getting the back and next button controllers.
        backButton = (JButton) ui.getNavigationController().back();
        nextButton = (JButton) ui.getNavigationController().next();
    }

    public void propertyChanged(String name) {
        super.propertyChanged(name);

        // The text is reloaded only for a change of the "text" property while the text source is
        // 1; other changes leave the shown text as it was built.
        if (name.equals("text") && getTDP().getTextSource()==1)
            text.setText(getTDP().getTextImpl());
    }

    /**
     * Receives the notification of the events from the navigation buttons.
     * Unsubscribes its action listener from the navigation buttons.
     */
    public void actionPerformed(ActionEvent e) {
        // Starts as allowed; each enabled check can only turn it to false, and only for a press of
        // the next button, so pressing back always leaves the step.
        boolean canExit = true;
        if (getTDP().isCheckRunningBIMServerManagerOfBIMServer()) {
            // The wait cursor is shown even for the back button, where no check runs; the
            // validators also reset it before opening a message so the dialog does not appear
            // under a busy cursor.
            startWaitCursor();
            if (e.getSource() == nextButton) {
                if (!validateBIMServerManagerRunning()) {
                    canExit = false;
                }
            }
            stopWaitCursor();
        }
        
        if (getTDP().isCheckRunningRevitAddIn()) {          
            startWaitCursor();
            if (e.getSource() == nextButton) {
                if (!validateRevitAddInRunning()) {
                    canExit = false;
                }
            }
            stopWaitCursor();
        }
        // The panel bean records the verdict, so whatever reads it decides whether the wizard
        // actually moves on.
        getTDP().setCanExit(canExit);

        if (canExit) {
            // The navigation buttons is only free if the exit is allowed
            backButton.removeActionListener(this);
            nextButton.removeActionListener(this);
            nextButton.setText(originalNextButtonText);
        }
    }

    /**
     * Returns false, after showing a message, when a BIM Server Manager of an affected module
     * seems to be running, and true in every other case, including when the needed wizard actions
     * or folders are missing. The module list comes from the repair/update action when that bean
     * exists, otherwise from the entries under "Server Modules" for an uninstall.
     */
    private boolean validateBIMServerManagerRunning() {
        String message = "";
        String[] modules = {};
                                                  
        WizardBean mywizard = getTDP().getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
        if (mywizard != null) {
            GetModuleBIMServerInformationWizardAction bimserverinfo = (GetModuleBIMServerInformationWizardAction)mywizard;
                    
            // no check needed unless repairing or updating
            if ((!bimserverinfo.getInstalledStatus().equals("installedRegistered"))&&
                (!bimserverinfo.getEarlierBuildFound().equals("suitable"))
                  )
                return true;
           
           // A repair or update concerns just one module, named by its version in thousand form.
           modules = new String[1];
           modules[0] = bimserverinfo.getVersionThousandForm();

           if (bimserverinfo.getInstalledStatus().equals("installedRegistered")) // repair
               message = resolveString("$L(GR_Strings, BIMServerManagerRunning.repairMessage)");
           else  // update
               message = resolveString("$L(GR_Strings, BIMServerManagerRunning.updateMessage)");
        } else {    // Uninstall
            mywizard = getTDP().getWizardTree().findWizardBean("getmodulebimserverinformationuninstallwizardaction");
            if (mywizard == null)
                return true;
                
            String ServerModulesLocation = resolveString("$P(absoluteInstallLocation)/Server Modules");
            File ServerModulesDir = new File(ServerModulesLocation);
            // listFiles returns null when the folder is missing or cannot be read, which counts as
            // nothing to check; each entry name is taken as a module folder whether or not it is a
            // directory.
            File[] currentModules = ServerModulesDir.listFiles();
            
            if (currentModules == null)
                return true;
                    
            modules = new String[currentModules.length];
            for (int i = 0; i < currentModules.length; i++) {
                modules[i] = currentModules[i].getName();
            }
            message = resolveString("$L(GR_Strings, BIMServerManagerRunning.uninstallMessage)");            
        }

        boolean showMessage = false;       
        // check if the bim server manager of one of the currently installed/uninstalled modules is running
        if (OS.isMacOSX()) {
           for (int i = 0; i < modules.length; i++) {
                String BIMServerManagerPath = resolveString("$P(absoluteInstallLocation)/Server Modules/"+modules[i]+"/TeamworkServer/BIM Server Manager.app/Contents/MacOS/BIM Server Manager");
                File managerFile = new File(BIMServerManagerPath);

                if (managerFile.exists()) {
                    com.bellano.ishield.services.GSMacUtilsService macUtilsService = null;               
                    // A failed service lookup is swallowed and leaves the service null, so that
                    // module is skipped rather than reported as running.
                    try {
                        macUtilsService = (GSMacUtilsService)com.bellano.ishield.GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getPanel());
                    } catch (GSServiceException gssex) {}
                    try {
                        if (macUtilsService != null && macUtilsService.isAppRunning(BIMServerManagerPath))
                            showMessage = true;
                    } catch (IOException ioex) {
                        // cannot determine the running
                    }
                }
            }        
        } else {
            for (int i = 0; i < modules.length; i++) {
                String BIMServerManagerPath = resolveString("$P(absoluteInstallLocation)\\Server Modules\\"+modules[i]+"\\TeamworkServer\\BIM Server Manager.exe");

                if ((new File(BIMServerManagerPath)).exists()) {
                    File file = new File(BIMServerManagerPath);
                    if (file.exists()) {
                        // Opening the executable for read-write fails while Windows holds it open
                        // for a running process, so any failure here, including a missing file or
                        // denied access, is read as the manager running.
                        try {
                            RandomAccessFile f = new RandomAccessFile(BIMServerManagerPath, "rw");
                            f.close();
                        } catch (SecurityException secex) {
                            showMessage = true;
                        } catch (FileNotFoundException fnfex) {
                            showMessage = true;
                        } catch (IOException ioex) {
                            showMessage = true;
                        }
                    }
                }
            }
        }

        if (showMessage){
            try {
                // The localized text uses <br> for line breaks, which the plain message dialog
                // needs as newlines.
                message = message.replaceAll("<br>","\n");
                stopWaitCursor();
                getWizard().getServices().displayUserMessage(resolveString(getWizard().getTitle()), message, 4);
            } catch (ServiceException sex){

            }
            // false is returned even when the dialog could not be shown.
            return false;
        }

        return true;
    }

    /**
     * Windows only: the probe file is the update check file of the Revit information action under
     * the install location, and it is handled like the BIM Server Manager executable, so if it
     * exists but cannot be opened read-write the message is shown and the step is held. Without
     * that action, or on macOS, it returns true.
     */
    private boolean validateRevitAddInRunning() {
        String message = resolveString("$L(GR_Strings, CannotUpdateAddIn.message, $P(displayName))");
        if (!OS.isMacOSX()) {
            WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("getrevitinformationwizardaction");
            if (wizardBean != null) {
                GetRevitInformationWizardAction getRevitInfoWizardAction = (GetRevitInformationWizardAction)wizardBean;
                String addInChecker = resolveString("$P(absoluteInstallLocation)") + File.separator + getRevitInfoWizardAction.getUpdateCheckFile();

                boolean showMessage = false;
                if ((new File(addInChecker)).exists()) {
                    File file = new File(addInChecker);
                    if (file.exists()) {
                        try {
                            RandomAccessFile f = new RandomAccessFile(addInChecker, "rw");
                            f.close();
                        } catch (SecurityException secex) {
                            showMessage = true;
                        } catch (FileNotFoundException fnfex) {
                            showMessage = true;
                        } catch (IOException ioex) {
                            showMessage = true;
                        }
                    }
                }
                
                if (showMessage) {                    
                    try {
                        stopWaitCursor();
                        getWizard().getServices().displayUserMessage(resolveString(getWizard().getTitle()), message, 4);
                    } catch (ServiceException sex){
                    }
                    return false;
                }
            }
        }
        return true;
    }
    
    private void startWaitCursor() {
        // Only a SwingWizardUI gets a cursor change; other user interfaces are left as they are.
        if (getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI ui = (SwingWizardUI) getWizard().getUI();
            ui.setWaitCursor();
        }
    }

    private void stopWaitCursor() {
        if (getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI ui = (SwingWizardUI) getWizard().getUI();
            ui.setDefaultCursor();
        }
    }
    
    
    
    /**
     * Declares what the built installer must carry: the registry service, the base panel class,
     * the BIM server information action and the Mac utilities service. A failure to add the Mac
     * service is only logged; an IOException from putClass also skips adding the Mac service.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);
        support.putRequiredService("win32RegistryService");

        try {
            support.putClass(com.bellano.ishield.GSDefaultSwingWizardPanelImpl.class.getName());
            support.putClass(GetModuleBIMServerInformationWizardAction.class.getName());
            
            try {
                com.bellano.ishield.GSServiceManager.getServiceManager().putService(GSMacUtilsService.class.getName(), support);

            } catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
            }
        } catch (IOException ioex) {
            support.logEvent(this, "err", ioex);
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only activation opens the URL; entering and leaving a link are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            BrowserLauncher.openURL(e.getURL().toString(), getPanel().getServices());
        }
    }

    /**
     * Closing the window ends the wizard with status 0; on macOS the authentication service is
     * detached first.
     */
    public void windowClosing(WindowEvent e) {
        if (OS.isMacOSX()) {            
            detachAuth();
        }
        
        getPanel().getWizard().exit(0);
    }
    
    private void detachAuth() {                      
        // The log bean also serves as the context for the service lookup, so without it the
        // authentication service is never detached.
        WizardBean wb = getWizard().getWizardTree().findWizardBean("gslogall");
        if (wb == null)
            return;
            
        GSLogAll gslogall = null;
        if (wb != null)
             gslogall =  (GSLogAll) wb;

        if (gslogall != null) gslogall.log("TextDisplayPanelBellanoSwingImpl detach (id:" + getPanel().getBeanId() + ")");
    
        GSMacAuthenticationService macAuthenticationService = null;
        try {
            macAuthenticationService = (GSMacAuthenticationService)com.bellano.ishield.GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wb);
        } catch (GSServiceException gssex) {}

        if (macAuthenticationService == null)
            return;
            
        macAuthenticationService.detach(true);
    }
}
