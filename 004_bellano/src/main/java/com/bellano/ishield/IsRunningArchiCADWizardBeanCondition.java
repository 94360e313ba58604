/*
 * Wizard bean condition that is true when ArchiCAD at the install location appears to be running.
 * On Mac OS X it builds the app path from the product's major version, falls back to the first
 * "ArchiCAD SE <year>.app" folder with a year from 2010 on, and asks the Mac utilities service
 * whether that app runs. On other systems it checks ArchiCAD.exe and treats a failed read-write
 * open as running. A positive result also calls autoLogIfNecessary, which can append a message to
 * the automatic hotfix log.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacUtilsService;

public class IsRunningArchiCADWizardBeanCondition
        extends com.installshield.wizard.WizardBeanCondition {

    /**
     * Reads the root of the "/product.xml" tree and returns its bean id; a ServiceException yields
     * an empty string, which is then placed unchanged into the version property key below.
     */
    private String GetProductID() {
        try {
            com.installshield.product.service.product.ProductService ps = (com.installshield.product.service.product.ProductService)(getWizardBean().getServices().getService("productService"));
            com.installshield.product.ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            com.installshield.product.ProductBean root = t.getRoot();
            com.installshield.product.Product product = (com.installshield.product.Product)root;
            String productID = product.getBeanId();
            return productID;
        } catch (com.installshield.wizard.service.ServiceException ex) {
        }
        return "";
    }

    public boolean evaluateTrueCondition() {

        // log everything, if GSLogAll work package is available
        GSLogAll gsLogAll = null;
        com.installshield.wizard.WizardBean wizardBean = null;
        wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
        if ( wizardBean != null ) {
            gsLogAll = (GSLogAll)wizardBean;
        }

        String os = System.getProperty("os.name");
        if (os.startsWith("Mac OS X")) {
            String productID = GetProductID();
            // For example, a product id P whose P.key.version.major resolves to 25 gives
            // "<install>/ArchiCAD 25.app/Contents/MacOS/ArchiCAD".
            String productMajor = getWizardBean().getServices().resolveString(
                    "$P(" + productID + ".key.version.major)");
            String pathArchiCAD = getWizardBean().getServices().resolveString(
                    "$P(absoluteInstallLocation)/ArchiCAD " + productMajor + ".app/Contents/MacOS/ArchiCAD");
            java.io.File fileArchiCAD = new java.io.File(pathArchiCAD);
            // When the versioned app is missing, the install folder is scanned for a "ArchiCAD SE
            // <year>.app" folder; if none qualifies, pathArchiCAD keeps the missing versioned
            // path.
            if (!fileArchiCAD.exists()) {
                java.io.File folderInstall = new java.io.File(getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)"));
                if (folderInstall.exists()) {
                    java.io.File folderArray[] = folderInstall.listFiles();
                    for (int i = 0; i < folderArray.length; i++) {
                        String fileName = folderArray[i].getName();
                        if (fileName.startsWith("ArchiCAD SE ") && fileName.endsWith(".app")) {
                            // "ArchiCAD SE " is 12 characters and ".app" is 4, so "ArchiCAD SE
                            // 2011.app" gives "2011"; only a four-character year of 2010 or later
                            // is accepted, and the first such entry in listFiles order wins.
                            String strYear = fileName.substring(12, fileName.length() - 4);
                            if (strYear.length() == 4) {
                                int year = 0;
                                try {
                                    year = Integer.parseInt(strYear);
                                } catch (NumberFormatException ex) {
                                    year = 0;
                                }
                                if (year >= 2010) {
                                    pathArchiCAD = folderArray[i].getAbsolutePath() + "/Contents/MacOS/ArchiCAD";
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A service lookup failure or an IOException from isAppRunning leaves ret false, so
            // any error is reported as not running.
            GSMacUtilsService muService = null;
            try {
                muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService( GSMacUtilsService.NAME,
                getWizardBean() );
            } catch ( GSServiceException gsServiceException ) {
            }
            boolean ret = false;
            if ( muService != null ) {
                try {
                    ret = muService.isAppRunning(pathArchiCAD);
                } catch ( java.io.IOException ioEx ) {
                }
            }

            if ( gsLogAll != null )
                gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is " + (ret ? "" : "not ") + "running" );

            if (ret) {
                autoLogIfNecessary();
            }

            return ret;
        }

        // Non-Mac path: a missing ArchiCAD.exe returns false at once, without logging or calling
        // autoLogIfNecessary.
        String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)\\ArchiCAD.exe");
        java.io.File fileArchiCAD = new java.io.File(pathArchiCAD);
        if (!fileArchiCAD.exists()) {
            return false;
        }

        // a running ArchiCAD keeps its executable locked for writing
        java.io.RandomAccessFile f = null;
        try {
            // Each of the three catch clauses below returns true. FileNotFoundException is caught
            // before the broader IOException, and all three branches log the same running message.
            f = new java.io.RandomAccessFile(pathArchiCAD, "rw");
            f.close();
        } catch (java.lang.SecurityException ex) {
            autoLogIfNecessary();
            if ( gsLogAll != null )
                gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is running" );
            return true;
        } catch (java.io.FileNotFoundException ex) {
            autoLogIfNecessary();
            if ( gsLogAll != null )
                gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is running" );
            return true;
        } catch (java.io.IOException ex) {
            autoLogIfNecessary();
            if ( gsLogAll != null )
                gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is running" );
            return true;
        }

        if ( gsLogAll != null )
            gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is not running" );

        return false;
    }

    /**
     * Acts only when the "play" bean exists and its getAuto() equals exactly "YES"; it then
     * appends a newline and the localized running-ArchiCAD message, filled with the resolved
     * install location, to the "startautohotfixlog" bean's message.
     */
    public void autoLogIfNecessary() {
        com.installshield.wizard.WizardBean wizardBean = null;
        wizardBean = getWizardBean().getWizardTree().findWizardBean("play");
        if ( wizardBean != null ) {
            PlayHotfixWizardAction  playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
            if (playHotfixWizardAction.getAuto().equals("YES")) {

                wizardBean = getWizardBean().getWizardTree().findWizardBean("startautohotfixlog");
                StartAutoHotfixLog   startAutoHotfixLog    = (StartAutoHotfixLog)wizardBean;

                String message = startAutoHotfixLog.getMessage();
                message = message + "\n";
                message = message + getWizardBean().getServices().resolveString(
                        "$L(GR_Strings, HotfixAutoLogRunningArchiCAD.message, "
                        + getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)") + ")");
                startAutoHotfixLog.setMessage(message);
            }
        }
    }

    public java.lang.String defaultName() {

        return "Is Running ArchiCAD Wizard Bean Condition";

    }

    /**
     * The text has "not " inserted only when getEvaluate() returns 2.
     */
    public java.lang.String describe() {

        String msg = "Standard Wizard must ";
        if (getEvaluate() == 2)
            msg += "not ";
        msg += "be true.";
        return msg;

    }

    /**
     * Registers the Mac utilities service through the service manager; GSServiceException and
     * IOException are each logged and not rethrown.
     */
    public void build(com.installshield.wizard.WizardBuilderSupport support) {
        super.build(support);
        try  {
            try { GSServiceManager.getServiceManager().putService( GSMacUtilsService.class.getName(), support ); }
            catch ( GSServiceException gsServiceException ) {
                logEvent( this, "err", gsServiceException );
            }
        }  catch ( java.io.IOException ioex ) {
            logEvent( this, "err", ioex );
        }
    }



    
}
