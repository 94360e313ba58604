/*
 * Decides whether the installed product's application is currently running. On Mac OS X it builds
 * the executable path inside the versioned .app bundle under the install location. If that bundle
 * is absent, it falls back to an SE bundle whose four-digit year is 2010 or later. It then asks
 * the GSMacUtilsService, which build registers with GSServiceManager, whether that path is
 * running. On other systems it tries to open the .exe for read-write and treats a failure to open
 * as the program being in use.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacUtilsService;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IsRunningArchiCADWizardBeanCondition extends WizardBeanCondition {
    /**
     * Holds the service class after its first lookup in build; loadClassByName runs only while
     * this field is null.
     */
    static Class gsMacUtilsServiceClass;

    /**
     * Reads the root bean of /product.xml through the productService and returns its bean id.
     * evaluateTrueCondition uses that id to form the property key for the major version. Returns
     * an empty string if the service call fails.
     */
    private String GetProductID() {
	    try {
	    ProductTree t;
	    ProductService ps = (ProductService) getWizardBean().getServices().getService("productService");
	    t = ps.getSoftwareObjectTree ("/product.xml", null);
	    ProductBean root = null;
	    root = t.getRoot ();
	    Product product = (Product)root;
	    String productID = product.getBeanId(); // Get product Bean id (product id)
	    return productID;
	    } catch (ServiceException e) {return "";}
    }

    public boolean evaluateTrueCondition() {

	    String os = System.getProperty("os.name");
	    if (os.startsWith("Mac OS X")) {
		    String productID = GetProductID();
		    String productMajor = getWizardBean().getServices().resolveString("$P("+productID+".key.version.major)");
		    // The resolved major version names the bundle: for example, major 24 gives a bundle
		    // name ending in " 24.app", and the path continues into Contents/MacOS.
		    String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)/ArchiCAD "+productMajor+".app/Contents/MacOS/ArchiCAD");
            // Fallback when the versioned bundle is missing: scan the install folder for a bundle
            // with the SE prefix and the .app suffix. The first match in listing order with a year
            // of 2010 or later is used.
            if (!(new File(pathArchiCAD)).exists ()) {
                File installLocationFile = new File(getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)"));
                if (installLocationFile.exists ()) {
                    File[] files = installLocationFile.listFiles();
                    for (int i=0; i < files.length; ++i) {
                        String name = files[i].getName();
                        if (name.startsWith("ArchiCAD SE ") && name.endsWith(".app")) {
                            // The 12 skipped characters are the prefix tested above and the last 4
                            // are ".app". Only a 4-character remainder is parsed, and a
                            // non-numeric one becomes 0 so it fails the 2010 check.
                            String yearString = name.substring(12, name.length()-4);
                            if (yearString.length() == 4) {
                                int year = 0;
                                try {
                                    year = Integer.parseInt(yearString);
                                } catch (NumberFormatException nfEx) {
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
		    GSMacUtilsService muService = null;
		    try{
		    	// A GSServiceException leaves muService null, so the method reports not running.
		    	muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getWizardBean());
		    } catch (GSServiceException gssex) {}
		    boolean ret = false;
		    if (muService != null) {
			    try{
				    // An IOException from the service also leaves ret false.
				    ret=(muService.isAppRunning(pathArchiCAD));
			    } catch (IOException ioex) {}
		    }
		    return ret;
	    }
	    else {
	    // Non-Mac branch: a missing executable is reported as not running.
	    String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)\\ArchiCAD.exe");
	    File fileArchiCAD = new File(pathArchiCAD);
	    if(!fileArchiCAD.exists())
		return false;

	    try {
		    // Opening for read-write fails while the executable is held open by its running
		    // process, so each failure path below returns true. A successful open is closed at
		    // once and reported as not running.
		    RandomAccessFile f = new RandomAccessFile(pathArchiCAD, "rw");
		    f.close(); 
		    return false;
	    } catch (SecurityException ex) {
		    return true;
	    } catch (FileNotFoundException ex) {
		    return true;
	    } catch (IOException ex) {
		    return true;
	    }
	    } 
    }

    public String defaultName() {
        return "Is Running ArchiCAD Wizard Bean Condition";
    }


    public String describe() {
        String msg = "Standard Wizard must ";
        if (getEvaluate() == 2)
            msg += "not ";
        msg += "be true.";
        return msg;
    }


    public void build(WizardBuilderSupport support) {
        super.build(support);
        try {
		    try {
        		// Registers the Mac utilities service under its class name at build time so
        		// evaluateTrueCondition can fetch it at install time. Errors are logged, not
        		// thrown.
        		GSServiceManager.getServiceManager().putService((gsMacUtilsServiceClass == null ? (gsMacUtilsServiceClass = loadClassByName("com.bellano.ishield.services.GSMacUtilsService")) : gsMacUtilsServiceClass).getName(), support);
		    } catch (GSServiceException gssex) {logEvent(this, "err", gssex);}
	    } catch (IOException ioex) {logEvent(this, "err", ioex);}
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the caller in build
     * needs no handler for it.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
