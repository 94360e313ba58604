/*
 * Decides whether the application at the install location is currently running, with a different
 * test per platform. On Mac OS X it builds the executable path inside the app bundle from the
 * product's major and minor version, falls back to scanning the install folder for a year-named
 * bundle, and asks the Mac utilities service whether that path is running. On other systems it
 * opens the .exe for read-write and treats any failure as running. A true result also makes
 * autoLogIfNecessary append a note to the automatic hotfix log, and build registers the Mac
 * service with the wizard.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacUtilsService;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/* This condition should check whether ArchiCAD is running
 * and should return with true if the ArchiCAD is running
*/
public class IsRunningArchiCADWizardBeanCondition extends WizardBeanCondition
{

	/**
	 * Reads the root bean of /product.xml through the product service and returns its bean id,
	 * which prefixes the $P version properties below; a ServiceException yields an empty string.
	 */
	private String GetProductID()
{
			try
			{
				ProductService ps = (ProductService) getWizardBean().getServices().getService( "productService" );
				ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
				ProductBean root = t.getRoot();
				Product product = (Product)root;
				String productID = product.getBeanId();
				return productID;
			}
			catch (ServiceException e)
			{
			}
			return "";
	}


	public boolean evaluateTrueCondition()
	{
		GSLogAll gsLogAll = null;

		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}

		// os.name is matched by prefix, so every Mac OS X version takes the bundle branch and all
		// other systems take the .exe branch.
		String os = System.getProperty("os.name");
		if (os.startsWith("Mac OS X")) {
			//ArchiCAD Mac
			
			String productID = GetProductID();
			String productMajor = getWizardBean().getServices().resolveString( "$P(" + productID + ".key.version.major)" ); 
			String productMinor = getWizardBean().getServices().resolveString( "$P(" + productID + ".key.version.minor)" ); 
			// A minor version of "0" is left out of the bundle name: major 17 with minor 0 gives a
			// bundle ending in "17.app", while minor 1 gives "17.1.app".
			String pathArchiCAD = getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)/ArchiCAD " + productMajor + (productMinor.equals("0") ? "" : "." + productMinor) + ".app/Contents/MacOS/ArchiCAD" ); 
			File fileArchiCAD = new File(pathArchiCAD);
			// Fallback: scans the install folder for a bundle whose name starts with the
			// 12-character prefix tested below, ends in ".app" and has exactly four characters in
			// between.
			if ( !fileArchiCAD.exists() ) {
				File installLocationFile = new File(getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" ));
				if ( installLocationFile.exists() ) {
					File[] files = installLocationFile.listFiles();
					for (int i = 0; i < files.length; i++) {
						String name = files[i].getName();
						if ( name.startsWith("ArchiCAD SE ") && name.endsWith(".app") ) {
							// Strips the 12-character prefix and the 4-character ".app" suffix, so
							// "<prefix>2012.app" leaves "2012". Text that does not parse becomes 0
							// and fails the 2010 check.
							String yearString = name.substring(12, name.length()-4);
							if ( yearString.length() == 4 ) {
								int year = 0;
								try {
									year = Integer.parseInt(yearString);
								} catch (NumberFormatException ex) {
									year = 0;
								}
								// The first qualifying entry in listing order is used and the scan
								// stops there.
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
			try {
				// If the service cannot be obtained, or isAppRunning throws IOException, ret stays
				// false and the application is reported as not running.
				muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService( GSMacUtilsService.NAME, getWizardBean() );
			} catch (GSServiceException gssex) {
			}
			
			boolean ret = false;
			if (muService != null) {
				try {
					ret = muService.isAppRunning(pathArchiCAD);
				} catch (IOException ioex) {
				}
			}
			
			if (gsLogAll != null) {
				gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is " + (ret ? "" : "not ") + "running");
			}

			if (ret)
				autoLogIfNecessary();
			
			return ret;
		}
		else
		{
			String pathArchiCAD = getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)\\ArchiCAD.exe" ); 
			File fileArchiCAD = new File(pathArchiCAD);
			// A missing executable means nothing to check, so the result is false with no log
			// entry.
			if ( !fileArchiCAD.exists() )
			{	
				return false;
			}

			try{
				// Any exception from opening the executable in "rw" mode is taken to mean the file
				// is in use, so it is reported as running; a successful open is closed at once.
				// The existence check above keeps "rw" from creating a new file.
				RandomAccessFile f = new RandomAccessFile(pathArchiCAD, "rw");
				f.close();
			}
			catch(SecurityException ex){
				autoLogIfNecessary();
				if (gsLogAll != null) {
					gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is running");
				}
				return true;
			}
			catch(FileNotFoundException ex){
				autoLogIfNecessary();
				if (gsLogAll != null) {
					gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is running");
				}
				return true;
			}
			catch(IOException ex){
				autoLogIfNecessary();
				if (gsLogAll != null) {
					gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is running");
				}
				return true;
			}
			// A successful open falls through to the final return false.
			if (gsLogAll != null) {
				gsLogAll.log("IsRunningArchiCADWizardBeanCondition: ArchiCAD is not running");
			}
		}
		
		return false;
	}

	/**
	 * Acts only when a "play" bean exists and its getAuto() is "YES". It then appends a newline
	 * and a localized message, with the install location substituted, to the "startautohotfixlog"
	 * bean's message. Each call appends again, so repeated evaluations add repeated lines.
	 */
	public void autoLogIfNecessary() {
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("play");
		if ( wizardBean != null )
		{
			PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
			if ( playHotfixWizardAction.getAuto().equals("YES") ) {
				wizardBean = getWizardBean().getWizardTree().findWizardBean("startautohotfixlog");
				StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;
				String message = startAutoHotfixLog.getMessage();
				message = message + "\n";
				message = message + getWizardBean().getServices().resolveString( "$L(GR_Strings, HotfixAutoLogRunningArchiCAD.message, " + getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" ) + ")" ); 
				startAutoHotfixLog.setMessage(message);
			}
		}
	}

	public String defaultName() {
		return "Is Running ArchiCAD Wizard Bean Condition";
	}


	public String describe()
	{
		String msg = "Standard Wizard must ";
		// When getEvaluate() returns 2, "not " is inserted into the description.
		if ( getEvaluate() == 2 )
			msg += "not ";
		msg += "be true.";
		return msg;
	}

	public void build( WizardBuilderSupport support )
	{
		// Registers the Mac utilities service under its class name; service-manager and I/O
		// failures are logged and do not stop the build.
		super.build(support);

		try
		{
			try {
				GSServiceManager.getServiceManager().putService( GSMacUtilsService.class.getName(), support );
			} catch (GSServiceException gssex) {
				logEvent( this, "err", gssex );
			}
		} catch ( IOException ioex ) {
			logEvent( this, "err", ioex );
		}
	}
}
