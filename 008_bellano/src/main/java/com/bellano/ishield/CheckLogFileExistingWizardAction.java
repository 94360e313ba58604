/*
 * Checks a recorded silent-install log before it is replayed and, when something in it cannot be
 * honoured on this machine, fills and activates a text panel that lists each problem. execute
 * first registers the log with the "log" bean, and each later check reads values back from that
 * same file through getRecordedValue, so setPlay must come first. Destination checks go through
 * validateDestination and isDirectoryWritable, the disk space check through getAvailableSpace and
 * getPartitionName2, and the CompanyDefaults checks through the path getters of the matching
 * setter beans. Problems build up in one string: a header message followed by one list item per
 * failed check.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.StringUtils;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.TextDisplayPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class CheckLogFileExistingWizardAction extends WizardAction
{
	public void execute( WizardBeanEvent event )
	{		
		// The checks run only when the localized log file name names an existing file; otherwise
		// nothing changes and no panel is shown.
		String AdvancedLogFile = resolveString ("$L(GR_Strings, AdvancedLogFile.name)");
        File filePlay = new File(AdvancedLogFile);
        if (filePlay.exists()) {
        	// The bean under "log" must be a LogWizardAction or the cast throws
        	// ClassCastException, and if the bean is missing the setPlay call throws
        	// NullPointerException.
        	WizardBean mywizard = getWizardTree().findWizardBean("log");
        	LogWizardAction myLogWizardAction = (LogWizardAction)mywizard;
        	myLogWizardAction.setPlay(AdvancedLogFile);
        	
        	// Stays empty while every check passes; the first failure sets the header, and later
        	// failures only append list items.
        	String result = "";
        	
        	// install location
       		String installLocation = getRecordedValue("absoluteInstallLocation");
       		// A missing key gives "", which counts as blank and fails validation, so an invalid
       		// destination is reported and the disk space check is skipped.
       		if (validateDestination(installLocation))
       		{
       			String strTotalSize = getRecordedValue("totalSize");
       			
       			// Set install location to target folder
       			SetInstallLocation(installLocation);
       			
       			// Disk space
       			long totalSize = 0;
       			// A missing or non-numeric recorded size makes new Long throw, so totalSize stays
       			// 0 and no shortage can be reported.
       			try {
       				Long temp = new Long(strTotalSize);
       				totalSize = temp.longValue();
       			}
       			catch (NumberFormatException nfe) {
       				// No usable recorded size, so the disk space check is skipped.
       			}
       			// This is 0 when the file service is unavailable, so any positive recorded size is
       			// then reported as lacking space.
       			long diskSpace = getAvailableSpace();
       			if (diskSpace < totalSize) {
       				if (result.length() == 0) {
	       				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
       				}
       				// The shortfall is in whole megabytes and truncated: with totalSize 524288000
       				// and diskSpace 314572800, the gap of 209715200 bytes gives 200 MB.
       				int notEnoughSpace = (int)((totalSize - diskSpace) / 1024 / 1024);
       				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.notEnoughDiskSpaceMessage, " + getPartitionName2() + ", " + notEnoughSpace + " MB)</ul>";
       			}
       		}
       		else {
				if (result.length() == 0) {
       				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				}
				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.invalidDestinationMessage)</ul>";
       		}
        	
       		// ArchiCAD work environment
        	String WorkEnvironmentArchiCADUserInputPanelActiveStr = getRecordedValue("beanId:workenvironmentarchicaduserinputpanel.active");
			// Each of the five blocks below applies only when its panel was recorded as active
			// with exactly "True" and its choice is exactly "factory". The comparison is
			// case-sensitive, and a missing key reads as "", so the block is skipped.
			if (WorkEnvironmentArchiCADUserInputPanelActiveStr.compareTo("True") == 0) {
				String WorkEnvironmentArchiCADUserInputPanelSelectedStr = getRecordedValue("beanId:workenvironmentarchicaduserinputpanel.comboWorkEnvironments");
				if (WorkEnvironmentArchiCADUserInputPanelSelectedStr.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setworkenvironmentarchicaduserinputpanel");
					// If the setter bean is absent, this check is skipped without a message.
					if (mywizard != null) {
			    		SetWorkEnvironmentUserInputPanel mySetWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel)mywizard;
						// These paths are relative, so java.io.File resolves CompanyDefaults
						// against the installer process's working directory; a missing default
						// profile or a missing profiles folder counts as one failure.
						File defaultProfile = new File("CompanyDefaults/" + mySetWorkEnvironmentUserInputPanel.getDefaultProfilePath());
						File profilesFolder = new File("CompanyDefaults/" + mySetWorkEnvironmentUserInputPanel.getProfilesFolderPath());
						if (!defaultProfile.exists() || !profilesFolder.exists()) {
		      				if (result.length() == 0) {
			      				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
		      				}
		      				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingWorkEnvironmentMessage, ArchiCAD)</ul>";
						}
					}
				}
			}

        	// PlotMaker work environment
        	String WorkEnvironmentPlotMakerUserInputPanelActiveStr = getRecordedValue("beanId:workenvironmentplotmakeruserinputpanel.active");
			if (WorkEnvironmentPlotMakerUserInputPanelActiveStr.compareTo("True") == 0) {
				String WorkEnvironmentPlotMakerUserInputPanelSelectedStr = getRecordedValue("beanId:workenvironmentplotmakeruserinputpanel.comboWorkEnvironments");
				if (WorkEnvironmentPlotMakerUserInputPanelSelectedStr.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setworkenvironmentplotmakeruserinputpanel");
					if (mywizard != null) {
			    		SetWorkEnvironmentUserInputPanel mySetWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel)mywizard;
						File defaultProfile = new File("CompanyDefaults/" + mySetWorkEnvironmentUserInputPanel.getDefaultProfilePath());
						File profilesFolder = new File("CompanyDefaults/" + mySetWorkEnvironmentUserInputPanel.getProfilesFolderPath());
						if (!defaultProfile.exists() || !profilesFolder.exists()) {
		      				if (result.length() == 0) {
			      				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
		      				}
		      				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingWorkEnvironmentMessage, PlotMaker)</ul>";
						}
					}
				}
			}

        	// Default library
        	String DefaultLibraryUserInputPanelActiveStr = getRecordedValue("beanId:defaultlibraryuserinputpanel.active");
			if (DefaultLibraryUserInputPanelActiveStr.compareTo("True") == 0) {
				String DefaultLibraryUserInputPanelSelectedStr = getRecordedValue("beanId:defaultlibraryuserinputpanel.checkDefaultLibrary");
				if (DefaultLibraryUserInputPanelSelectedStr.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setdefaultlibraryuserinputpanel");
					if (mywizard != null) {
			    		SetDefaultLibraryUserInputPanel mySetDefaultLibraryUserInputPanel = (SetDefaultLibraryUserInputPanel)mywizard;
						File defaultLibraries = new File("CompanyDefaults/" + mySetDefaultLibraryUserInputPanel.getDefaultLibrariesPath());
						if (!defaultLibraries.exists()) {
		      				if (result.length() == 0) {
			      				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
		      				}
		      				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingDefaultLibrariesMessage)</ul>";
						}
					}
				}
			}

        	// TranslatorListXml
        	String TranslatorListXmlUserInputPanelActiveStr = getRecordedValue("beanId:translatorlistxmluserinputpanel.active");
			if (TranslatorListXmlUserInputPanelActiveStr.compareTo("True") == 0) {
				String TranslatorListXmlUserInputPanelSelectedStr = getRecordedValue("beanId:translatorlistxmluserinputpanel.checkDXFTranslatorLocations");
				if (TranslatorListXmlUserInputPanelSelectedStr.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("settranslatorlistxmluserinputpanel");
					if (mywizard != null) {
			    		SetTranslatorListXmlUserInputPanel mySetTranslatorListXmlUserInputPanel = (SetTranslatorListXmlUserInputPanel)mywizard;
						File translatorListXml = new File("CompanyDefaults/" + mySetTranslatorListXmlUserInputPanel.getTranslatorListXmlPath());
						if (!translatorListXml.exists()) {
		      				if (result.length() == 0) {
			      				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
		      				}
		      				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTranslatorListXmlMessage)</ul>";
						}
					}
				}
			}

        	// Translators
        	String TranslatorsUserInputPanelActiveStr = getRecordedValue("beanId:translatorsuserinputpanel.active");
			if (TranslatorsUserInputPanelActiveStr.compareTo("True") == 0) {
				String TranslatorsUserInputPanelSelectedStr = getRecordedValue("beanId:translatorsuserinputpanel.checkDXFTranslators");
				if (TranslatorsUserInputPanelSelectedStr.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("settranslatorsuserinputpanel");
					if (mywizard != null) {
			    		SetTranslatorsUserInputPanel mySetTranslatorsUserInputPanel = (SetTranslatorsUserInputPanel)mywizard;
						File translatorsFolder = new File("CompanyDefaults/" + mySetTranslatorsUserInputPanel.getTranslatorsPath());
						if (!translatorsFolder.exists()) {
		      				if (result.length() == 0) {
			      				result = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
		      				}
		      				result += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTranslatorsMessage)</ul>";
						}
					}
				}
			}
					
			// Only a non-empty result activates the panel, so a log that passes every check leaves
			// the panel inactive.
			if (result.length() > 0) {
    		    mywizard = getWizardTree().findWizardBean("installbyadvancedlogfilecannotbeprocessedtextdisplaypanel");
				TextDisplayPanel textDisplayPanel = (TextDisplayPanel)mywizard;
				textDisplayPanel.setText(result);
				textDisplayPanel.setActive(true);
			}
		}
	}
	
	/**
	 * Returns true only when the name is not blank, passes the file service's name validation,
	 * passes the macOS volume check, and a trial creation of the directory succeeds; any
	 * ServiceException gives false.
	 */
	public boolean validateDestination(String destination) {
		boolean result = false;
		if (!StringUtils.isWhitespace(destination)) {
			try {
				FileService fileService = (FileService)getService("fileService");
				fileService.validateFileName(destination);
				// Reject a destination on another volume whose name matches the startup volume's
				if (OS.isMacOSX() && destination.startsWith("/Volumes")) {
					String dstHfsStylePath = toHfsStylePath(destination);
					if (dstHfsStylePath == null) {
						return false;
					}
					String applicationHfsStylePath = toHfsStylePath("/Application");
					if (applicationHfsStylePath == null) {
						return false;
					}
					int index = dstHfsStylePath.indexOf(':');
					if (index == -1) {
						return false;
					}
					int index2 = applicationHfsStylePath.indexOf(':');
					if (index2 == -1) {
						return false;
					}
					if (dstHfsStylePath.substring(0, index).compareTo(applicationHfsStylePath.substring(0, index2)) == 0) {
						return false;
					}
				}
				if (isDirectoryWritable(fileService, destination)) {
					result = true;
				}
			}
			catch (ServiceException sex) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Proves writability by actually creating the missing directories and removing them again. An
	 * existing read-only target fails at once, while an existing writable target has nothing to
	 * create and returns true. Failures are logged as warnings and return false.
	 */
	private boolean isDirectoryWritable(FileService fileService, String directory) {
		try {
			if (fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory)) {
				throw new IOException("Directory exists and its read-only");
			}
			ArrayList create = new ArrayList();
			ArrayList delete = new ArrayList();
			// Walks up the parents until one exists or the parent is null; for /a/b/c with only /a
			// present, it collects /a/b/c and then /a/b.
			for (String dir = directory;dir!=null && !fileService.fileExists(dir); dir=fileService.getParent(dir)) {
				create.add(dir);
			}
			// Reversed so parents are created before children: /a/b, then /a/b/c.
			Collections.reverse(create);
			Iterator ci = create.iterator();
			try {
				while (ci.hasNext()) {
					String dir = (String)ci.next();
					fileService.createDirectory(dir);
					// Only directories this loop created are recorded, so the cleanup never
					// removes one that existed before.
					delete.add(dir);
				}
			}
			finally {
				// Reversed again so children are deleted before their parents. This leaves the
				// disk as it was, also when a create fails.
				Collections.reverse(delete);
				Iterator di = delete.iterator();
				while (di.hasNext()) {
					fileService.deleteDirectory((String)di.next());
				}
			}
		}
		catch (ServiceException sex) {
			logEvent(this, "wrn", sex.getMessage());
			return false;
		}
		catch (IOException ioex) {
			logEvent(this, "wrn", ioex.getMessage());
			return false;
		}

		return true;
	}


	/**
	 * Returns the free bytes on the partition chosen by getPartitionName, or 0 on a service
	 * failure.
	 */
	public long getAvailableSpace() {
		try {
			FileService fileservice = (FileService)getService("fileService");
			return fileservice.getPartitionFreeSpace(getPartitionName());
		}
		catch (ServiceException e) {
			return 0L;
		}
	}

    /**
     * Maps the product's absoluteInstallLocation onto one of the file service's partition names,
     * returning "" on any service failure.
     */
    public String getPartitionName() {
		try {
			FileService fileservice = (FileService)getService("fileService");
			String partitions[] = fileservice.getPartitionNames();

			ProductService productservice = (ProductService)getService("productService");
			String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
			String partitionName = fileservice.getPartitionName(absoluteInstallLocation, partitions);
			return partitionName;
		}
		catch (ServiceException e) {
			return "";
		}
	}

	/**
	 * Gives the name shown in the disk space message. On macOS it is the HFS text before the first
	 * ':', or the whole HFS path when there is no ':', or the raw location when conversion fails;
	 * on other systems it comes from getPartitionName.
	 */
	public String getPartitionName2() {
		if (OS.isMacOSX()) {
			String absoluteInstallLocationHfsStylePath = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			if (absoluteInstallLocationHfsStylePath != null) {
				int index = absoluteInstallLocationHfsStylePath.indexOf(':');
				if (index != -1) {
					return absoluteInstallLocationHfsStylePath.substring(0, index);
				}
				else {
					return absoluteInstallLocationHfsStylePath;
				}
			}
			else {
				return resolveString("$P(absoluteInstallLocation)");
			}
		}
		return getPartitionName();
	}
	
	/**
	 * Returns null when the Mac file utils service cannot be obtained, and every caller treats
	 * null as a failed conversion.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try {
			// The Class object is loaded once and cached in the static field; a lookup error is
			// logged and leaves the service null.
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService((gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), this);
		}
		catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		}
		return null;
	}
	
	// Finds Key in the recorded log file and returns the rest of that line after one separator character
    private String getRecordedValue(String Key)
    {
        try
        {
		   	// Rereads the whole log on every call, so each lookup sees the file that setPlay
		   	// registered.
		   	StringBuffer Buffer = new StringBuffer();

		    WizardBean mywizard = getWizardTree().findWizardBean("log");
		    LogWizardAction myLogWizardAction = (LogWizardAction)mywizard;
		    String Path = myLogWizardAction.getPlay();
	        FileInputStream fis = new FileInputStream(Path);
	        InputStreamReader isr = new InputStreamReader(fis);
	        Reader in = new BufferedReader(isr);
	        try {
	        	int ch;
	        	while ((ch = in.read()) > -1) {
	        	  Buffer.append((char)ch);
	        	}
	        }
	        finally {
	        	in.close();
	        }
	        String LogFileBuffer = Buffer.toString();
        	// indexOf finds the first occurrence anywhere in the text, not only at the start of a
        	// line.
        	int pos = LogFileBuffer.indexOf(Key);
        	if (pos == -1)
        		return "";
        	pos += Key.length();
        	// Skips exactly one separator character after the key, so a line "totalSize=1024"
        	// yields "1024"; a missing key or an I/O error yields "".
        	pos++;
        	// The value ends at the first CR or LF, or at the end of the file.
        	int posend = pos;
	        while ((posend < LogFileBuffer.length()) &&
	        		((LogFileBuffer.charAt(posend) != '\n') && (LogFileBuffer.charAt(posend) != '\r'))) {
	        	posend++;
	        }
	        return LogFileBuffer.substring(pos, posend);
        }
        catch(IOException ex)
        {
			return "";
        }
	}

	/**
	 * Sets installLocation on the root product bean of /product.xml; service errors are ignored
	 * and leave the earlier value in place.
	 */
	private void SetInstallLocation(String installLocation)
	{
		try
		{
		   	ProductService ps = (ProductService)getService ("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);

			ProductBean root = t.getRoot();
			Product p =(Product) root;
	    	String productID = p.getBeanId(); 

	    	ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
		}
		catch(ServiceException e)
		{
		}
	}

	/**
	 * Declares the services, resource bundles and classes the action needs at run time, and
	 * registers the Mac file utils service only when OS.isMacOSX is true at build time. Errors are
	 * logged, not thrown.
	 */
	public void build( WizardBuilderSupport support )
	{
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
        try {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses(support);
            support.putClass((osClass == null ? (osClass = loadClass("com.bellano.util.OS")) : osClass).getName());
            if (OS.isMacOSX()) {
                try {
                    GSServiceManager.getServiceManager().putService((gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), this, support);
                }
                catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        }
        catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
	}

	static Class osClass;
	static Class gsMacFileUtilsServiceClass;

	/**
	 * Wraps Class.forName so that a missing class surfaces as NoClassDefFoundError instead of a
	 * checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
