/*
 * Checks whether an install can be replayed from an advanced log file of recorded answers, and
 * reports every reason it cannot. When the log file exists, execute hands its path to the
 * advancedlogcreatewizardaction bean, then reads recorded answers back through getRecordedValue.
 * It checks the destination, free space and the factory content each active option needs. Each
 * failed check adds an item to one message, and a text panel is switched on to show it. The
 * helpers get the install location from the product service, and on Mac OS X they use a
 * GSMacFileUtilsService for volume names, HFS paths and free space.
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A wizard action run in the wizard tree. It finds its sibling beans by their ids, so those ids
 * must match the beans declared in the wizard.
 */
public class CheckLogFileExistingWizardAction extends WizardAction {

    /**
     * Does nothing unless the log file exists. All checks run even after one fails, so the message
     * lists every problem at once.
     */
    public void execute(WizardBeanEvent event) {
        GSLogAll lg = null;
        // The GSLogAll bean is optional, so each log call is guarded by lg != null and the checks
        // run the same without it.
        WizardBean wizard = getWizardTree().findWizardBean("gslogall");
        if (wizard != null)
            lg = (GSLogAll)wizard;
        if (lg != null) lg.log("CheckLogFileExistingWizardAction");
		// Collected messages about why the advanced log file cannot be processed
		String values = "";
		// Get the name of the log file
		String advancedLogFile = resolveString("$L(GR_Strings, AdvancedLogFile.name)");
		// Derive absolute path
		java.io.File filePlay;
		// On Mac OS X the log file is looked up relative to the code location. Elsewhere the bare
		// name is resolved against the working directory.
		if (OS.isMacOSX()) {
			String JARPath = "";
			try {
				JARPath = CheckLogFileExistingWizardAction.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			} catch (java.net.URISyntaxException ex) {
			}
			// If the code location cannot be turned into a path, the action returns before any
			// check runs and leaves the wizard unchanged.
			if(JARPath.equals(""))
				return;
			File codeFile = new File(JARPath);
			// Climbs five parent folders up from the code location and looks for the log file name
			// there.
			filePlay = new File(codeFile.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath() + "/" + advancedLogFile);
		} else
			filePlay = new java.io.File(advancedLogFile);
		// Check that the log file exists or not
		if (filePlay.exists()) {
			if (lg != null) lg.log("CheckLogFileExistingWizardAction: file exists: " + advancedLogFile);
			// Set install by advanced log file into the AdvancedLogCreateWizardAction
			WizardBean mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction advancedLogCreateWizardAction = (AdvancedLogCreateWizardAction)mywizard;
			// This must come before any getRecordedValue call, because getRecordedValue reads the
			// file named by getPlay on this same bean.
			advancedLogCreateWizardAction.setPlay(filePlay.getAbsolutePath());
			// Check if destination is valid
			String absoluteInstallLocation = getRecordedValue("absoluteInstallLocation");
			// A failed destination check skips the install-location update and the disk-space
			// check, but the content checks below still run.
			if (validateDestination(absoluteInstallLocation)) {
				if (lg != null) lg.log("CheckLogFileExistingWizardAction: valid destination: " + absoluteInstallLocation);
				String totalSizeString = getRecordedValue("totalSize");
				// Set absoluteInstallLocation
				SetInstallLocation(absoluteInstallLocation);
				// Check disk space. A missing totalSize comes back as "" and needs no space.
				long totalSize = 0;
				try {
					// A value that is not numeric also leaves totalSize at 0, so the space check
					// below cannot fail.
					totalSize = new Long(totalSizeString).longValue();
				} catch (NumberFormatException nfex) {
				}
				// getAvailableSpace returns 0 when it cannot find the space, so any positive
				// totalSize is then reported as not enough space.
				long availableSpace = getAvailableSpace();
				if (availableSpace < totalSize) {
					// The heading message is added only by the first failing check. Each failure
					// after that only appends its own <ul><li> item, so two failures give one
					// heading and two items.
					if (values.length() == 0)
						values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
					String partitionName2 = getPartitionName2();
					// Gives the shortfall in whole MB, rounded down (1048576 bytes per MB). For
					// example, totalSize 314572800 and available 104857600 differ by 209715200
					// bytes, which is reported as 200 MB.
					int needSpace = (int) ((totalSize - availableSpace) / 1048576);
					values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.notEnoughDiskSpaceMessage, "+partitionName2+", "+needSpace+" MB)</ul>";
					if (lg != null) lg.log("CheckLogFileExistingWizardAction: not enough space: ");
				}
			} else {
				if (values.length() == 0)
					values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
				values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.invalidDestinationMessage)</ul>";
				if (lg != null) lg.log("CheckLogFileExistingWizardAction: invalid destination: " + absoluteInstallLocation);
			}
			// Test archicad
			String archicadEnabled = getRecordedValue("beanId:workenvironmentarchicaduserinputpanel.active");
			// A check runs only when its panel was recorded as active with the exact text "True".
			// A missing key comes back as "", so the check is skipped.
			if (archicadEnabled.compareTo("True") == 0) {
				String archicadValue = getRecordedValue("beanId:workenvironmentarchicaduserinputpanel.comboWorkEnvironments");
				// Only the "factory" choice needs content to come with the installer, so only that
				// choice is checked here.
				if (archicadValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setworkenvironmentarchicaduserinputpanel");
					if (mywizard != null) {
						SetWorkEnvironmentUserInputPanel setWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel)mywizard;
						// These paths are relative, so they resolve under CompanyDefaults in the
						// working directory (see getSourceLocation).
						java.io.File defaultProfile = new java.io.File(getSourceLocation() + "/" + setWorkEnvironmentUserInputPanel.getDefaultProfilePath());
						java.io.File profilesFolder = new java.io.File(getSourceLocation() + "/" + setWorkEnvironmentUserInputPanel.getProfilesFolderPath());
						// It fails if either the default profile or the profiles folder is
						// missing. Each missing one is then logged on its own.
						if (!(defaultProfile.exists() && profilesFolder.exists())) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingWorkEnvironmentMessage, ArchiCAD)</ul>";
							if (!defaultProfile.exists())
								if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + defaultProfile.getAbsolutePath());
							if (!profilesFolder.exists())
								if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + profilesFolder.getAbsolutePath());
						}
					}
				}
			}
			// Test PlotMaker
			String plotMakerEnabled = getRecordedValue("beanId:workenvironmentplotmakeruserinputpanel.active");
			if (plotMakerEnabled.compareTo("True") == 0) {
				String plotMakerValue = getRecordedValue("beanId:workenvironmentplotmakeruserinputpanel.comboWorkEnvironments");
				if (plotMakerValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setworkenvironmentplotmakeruserinputpanel");
					if (mywizard != null) {
						SetWorkEnvironmentUserInputPanel setWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel)mywizard;
						java.io.File defaultProfile = new java.io.File(getSourceLocation() + "/" + setWorkEnvironmentUserInputPanel.getDefaultProfilePath());
						java.io.File profilesFolder = new java.io.File(getSourceLocation() + "/" + setWorkEnvironmentUserInputPanel.getProfilesFolderPath());
						if (!(defaultProfile.exists() && profilesFolder.exists())) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingWorkEnvironmentMessage, PlotMaker)</ul>";
						}
					}
				}
			}
			// Test default library
			String checkDefaultLibraryEnabled = getRecordedValue("beanId:defaultlibraryuserinputpanel.active");
			if (checkDefaultLibraryEnabled.compareTo("True") == 0) {
				String checkDefaultLibrarytValue = getRecordedValue("beanId:defaultlibraryuserinputpanel.checkDefaultLibrary");
				if (checkDefaultLibrarytValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setdefaultlibraryuserinputpanel");
					if (mywizard != null) {
						SetDefaultLibraryUserInputPanel setDefaultLibraryUserInputPanel = (SetDefaultLibraryUserInputPanel)mywizard;
						java.io.File defaultLibraries = new java.io.File(getSourceLocation() + "/" + setDefaultLibraryUserInputPanel.getDefaultLibrariesPath());
						if (!defaultLibraries.exists()) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingDefaultLibrariesMessage)</ul>";
							if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + defaultLibraries.getAbsolutePath());
						}
					}
				}
			}
			// Test translator list
			String checkTranslatorListEnabled = getRecordedValue("beanId:translatorlistxmluserinputpanel.active");
			if (checkTranslatorListEnabled.compareTo("True") == 0) {
				String checkTranslatorListValue = getRecordedValue("beanId:translatorlistxmluserinputpanel.checkDXFTranslatorLocations");
				if (checkTranslatorListValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("settranslatorlistxmluserinputpanel");
					if (mywizard != null) {
						SetTranslatorListXmlUserInputPanel setTranslatorListXmlUserInputPanel = (SetTranslatorListXmlUserInputPanel)mywizard;
						java.io.File translatorListXml = new java.io.File(getSourceLocation() + "/" + setTranslatorListXmlUserInputPanel.getTranslatorListXmlPath());
						if (!translatorListXml.exists()) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTranslatorListXmlMessage)</ul>";
							if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + translatorListXml.getAbsolutePath());
						}
					}
				}
			}
			// Test translators
			String checkTranslatorsEnabled = getRecordedValue("beanId:translatorsuserinputpanel.active");
			if (checkTranslatorsEnabled.compareTo("True") == 0) {
				String checkTranslatorsValue = getRecordedValue("beanId:translatorsuserinputpanel.checkDXFTranslators");
				if (checkTranslatorsValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("settranslatorsuserinputpanel");
					if (mywizard != null) {
						SetTranslatorsUserInputPanel setTranslatorsUserInputPanel = (SetTranslatorsUserInputPanel)mywizard;
						java.io.File translatorsFolder = new java.io.File(getSourceLocation() + "/" + setTranslatorsUserInputPanel.getTranslatorsPath());
						if (!translatorsFolder.exists()) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTranslatorsMessage)</ul>";
							if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + translatorsFolder.getAbsolutePath());
						}
					}
				}
			}
			// Test IFC translators
			String checkIFCTranslatorsEnabled = getRecordedValue("beanId:ifctranslatorsuserinputpanel.active");
			if (checkIFCTranslatorsEnabled.compareTo("True") == 0) {
				String checkIFCTranslatorsValue = getRecordedValue("beanId:ifctranslatorsuserinputpanel.checkIFCTranslators");
				if (checkIFCTranslatorsValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("setifctranslatorsuserinputpanel");
					if (mywizard != null) {
						SetIFCTranslatorsUserInputPanel setIFCTranslatorsUserInputPanel = (SetIFCTranslatorsUserInputPanel)mywizard;
						java.io.File ifcTranslatorsFolder = new java.io.File(getSourceLocation() + "/" + setIFCTranslatorsUserInputPanel.getIfcTranslatorsPath());
						if (!ifcTranslatorsFolder.exists()) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingIFCTranslatorsMessage)</ul>";
							if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + ifcTranslatorsFolder.getAbsolutePath());
						}
					}
				}
			}
			// Test templates
			String checkTemplatesEnabled = getRecordedValue("beanId:templatesuserinputpanel.active");
			if (checkTemplatesEnabled.compareTo("True") == 0) {
				String checkTemplatesValue = getRecordedValue("beanId:templatesuserinputpanel.checkTemplates");
				if (checkTemplatesValue.compareTo("factory") == 0) {
					mywizard = getWizardTree().findWizardBean("settemplatesuserinputpanel");
					if (mywizard != null) {
						SetTemplatesUserInputPanel setTemplatesUserInputPanel = (SetTemplatesUserInputPanel)mywizard;
						java.io.File templatesFolder = new java.io.File(getSourceLocation() + "/" + setTemplatesUserInputPanel.getTemplatesPath());
						if (!templatesFolder.exists()) {
							if (values.length() == 0)
								values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
							values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTemplatesMessage)</ul>";
							if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: " + templatesFolder.getAbsolutePath());
						} else {
							/* check at least one file */
							FilenameFilter filenameFilter = new FilenameFilter() {
								@Override
								public boolean accept(java.io.File dir, String name) {
									// Upper-casing the name makes the match ignore case, so
									// "a.tpl" and "B.Tpl" both count as template files.
									return name.toUpperCase().endsWith(".TPL");
								}
							};
							java.io.File[] files = templatesFolder.listFiles(filenameFilter);
							// An existing templates folder with no .TPL files gets the same
							// message as a missing folder.
							if (files.length == 0) {
								if (values.length() == 0)
									values = "$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.message, $P(displayName))";
								values += "<ul><li>$L(GR_Strings, InstallByAdvancedLogFileCannotBeProcessed.missingTemplatesMessage)</ul>";
								if (lg != null) lg.log("CheckLogFileExistingWizardAction: missing: no any template file");
							}
						}
					}
				}
			}
			// If the values string is not empty, let's activate the "Install by advanced log file cannot be processed" panel and collect the information what the advanced log file needs
			if (values.length() > 0) {
				// Activate panel "Install by advanced log file cannot be processed"
				mywizard = getWizardTree().findWizardBean("installbyadvancedlogfilecannotbeprocessedtextdisplaypanel");
				TextDisplayPanel textDisplayPanel = (TextDisplayPanel)mywizard;
				// The text still holds the $L(...) references unresolved. The GR_Strings bundle
				// they point to is registered in build.
				textDisplayPanel.setText(values);
				textDisplayPanel.setActive(true);
				if (lg != null) lg.log("CheckLogFileExistingWizardAction: install by advanced log file cannot be processed panel activated");
			}
		}
    }

	/**
	 * Gives the folder that factory content paths are resolved against: CompanyDefaults in the
	 * working directory, on every system, where the Set*UserInputPanel beans read the content.
	 */
	private String getSourceLocation(){
		return "CompanyDefaults";
	}
	
    /**
     * Returns false for an empty or whitespace-only location, a name the file service rejects, a
     * Mac volume path ruled out by the device check below, or a folder that cannot be written. Any
     * ServiceException also gives false.
     */
    public boolean validateDestination(String installLocation) {
        if(StringUtils.isWhitespace(installLocation))
            return false;

        try {
            FileService fileService = (FileService)getService("fileService");

            fileService.validateFileName(installLocation);

            /*
             * on Mac OSX a location under /Volumes is rejected when it is
             * on the same device as /Application
             */
             
			if (OS.isMacOSX() && installLocation.startsWith( "/Volumes" ) == true) {
				// The device name is the part of an HFS style path before the first ':'. If either
				// path cannot be converted, or has no ':', the location is rejected.
				String HfsStyleInstallLocation = toHfsStylePath(installLocation);
				if (HfsStyleInstallLocation == null)
					return false;
				String HfsStyleApplication = toHfsStylePath("/Application");
				if (HfsStyleApplication == null)
					return false;
				//parse out device names from pathes
				int posCommaInstallLocation = HfsStyleInstallLocation.indexOf(':');
				if (posCommaInstallLocation == -1)
					return false;
				int posCommaApplication = HfsStyleApplication.indexOf(':');
				if (posCommaApplication == -1)
					return false;
				//compare device names
				if (HfsStyleInstallLocation.substring(0, posCommaInstallLocation).compareTo(HfsStyleApplication.substring(0, posCommaApplication)) == 0)
					return false;
			}

            if (!isDirectoryWritable(fileService, installLocation)) {
				return false;
            }
		} catch (ServiceException sex) {
			return false;
		}
		return true;
	}
	
    /** check if given directory is writable
     *
     * Checking writable status is system and platform dependant.
     * This function creates all the parent directories of the given
     * directory and try to create it. If directory creation fails,
     * or the directory is an existing file then the function returns
     * with false; otherwise returns with true.
     * 
     * After the check all the intermediate directories will be deleted.
     *
     * @param fileService FileService to use throughout the check
     * @param directory to be checked
     *
     * @return true if the directory is writable, false otherweise
     *
     */
	private boolean isDirectoryWritable(FileService fileService, String directory) {
		try	{
			// An existing path is only tested with the service's writable check. Nothing is
			// created or removed for it.
			if (fileService.fileExists(directory)) {
				if (!fileService.isDirectoryWritable(directory))
					throw new IOException("Directory exists and its read-only");
			}
			else {
				ArrayList create = new ArrayList();
				ArrayList delete = new ArrayList();
				// Walks up from the target, collecting each path that does not exist yet, until it
				// reaches one that does, or until getParent gives null. For /a/b/c with only /a
				// present, create holds [/a/b/c, /a/b].
				for(String dir=directory; dir != null && !fileService.fileExists(dir); dir=fileService.getParent(dir)) {
					create.add(dir);
				}
				//create directories in the correct order
				Collections.reverse(create);
				try {
					for(Iterator ci=create.iterator();ci.hasNext();) {
						String dir = (String)ci.next();
						fileService.createDirectory(dir);
						// Only folders actually created are recorded, so the cleanup never removes
						// a folder that was there before.
						delete.add(dir);
					}
				} finally {
					//and then delete in reverse
					Collections.reverse(delete);
					for(Iterator di=delete.iterator();di.hasNext();) {
						fileService.deleteDirectory((String)di.next());
					}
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
     * Gives the free bytes on the volume or partition of the install location, or 0 when it cannot
     * be found.
     */
    public long getAvailableSpace() {
        if (OS.isMacOSX())
            return getAvailableSpaceImplMac();
        else
            return getAvailableSpaceImpl();
    }

    /**
     * Reads absoluteInstallLocation from the product bean. An empty value, or a missing
     * GSMacFileUtilsService, gives 0.
     */
    private long getAvailableSpaceImplMac() {
        String absoluteInstallLocation = "";
        try {
            ProductService productservice = (ProductService)getService("productService");
            absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
        } catch (ServiceException e) {
        }
        if (absoluteInstallLocation.equals(""))
            return 0;

        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }

        if (mfService != null) {
            String[] volumes = mfService.listVolumes();
            String[] volumesNormalized = mfService.listVolumesNormalized();
            // Entry i of volumes and entry i of volumesNormalized are read together, so both lists
            // must be in the same order and the same length. The first normalized name that
            // appears as "/name/" inside the location wins.
            for (int i=0; i<volumes.length; i++) {
                if (absoluteInstallLocation.indexOf("/"+volumesNormalized[i]+"/") != -1)
                    return mfService.getVolumeFreeBytes(volumes[i]);
            }
            // When no volume name matches, the free space of the root volume (named by the HFS
            // path of "/") is used.
            return mfService.getVolumeFreeBytes(mfService.getVolumeFromHfsPath(mfService.toHfsStylePath("/")));
        }
        return 0;
    }

    /**
     * Asks the file service for the free space of the partition chosen by getPartitionName. A
     * ServiceException gives 0.
     */
    public long getAvailableSpaceImpl() {
        try {
            FileService fileservice = (FileService)getService("fileService");
            return fileservice.getPartitionFreeSpace(getPartitionName());
        }
        catch (ServiceException e) {
            return 0;
        }
    }

    /**
     * Runs "diskutil list" and collects the text of the NAME column. Lines before a header with
     * both NAME and SIZE are skipped. On a failure to run or read, whatever names were found so
     * far are returned.
     */
    private String[] getPartitionNames() {
        String[] ret = new String[0];
        int posName = -1, posSize = -1;
        Process p = null;

        try {
            p = Runtime.getRuntime().exec("diskutil list");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                if (posName == -1 && posSize == -1) {
                    posName = line.indexOf("NAME");
                    posSize = line.indexOf("SIZE");
                    if (posName == -1 || posSize == -1) {
                        posName = -1;
                        posSize = -1;
                        continue;
                    }
                }
                else if (line.length() > posSize) {
                    // The name is taken from the NAME column up to one character before SIZE, then
                    // trimmed. Lines no longer than the SIZE column, or with a blank name, are
                    // left out.
                    String name = line.substring(posName, posSize-1);
                    name = name.trim();
                    if (name.length() > 0)
                        ret = addItemToArray(ret, name);
                }
            }
        } catch (IOException ioex) {
        }
        if (p != null) {
            // The process is waited for and all three of its streams are closed, even when reading
            // stopped with an IOException.
            try { p.waitFor(); } catch (InterruptedException iex) {}
            try { p.getInputStream().close(); } catch (IOException ioex) {}
            try { p.getOutputStream().close(); } catch (IOException ioex) {}
            try { p.getErrorStream().close(); } catch (IOException ioex) {}
        }
        return ret;
    }

    /**
     * Returns a new array one longer, with newString at the end. The input array is not changed.
     */
    private String[] addItemToArray(String[] oldArray, String newString) {
        String[] ret = new String[oldArray.length+1];
        System.arraycopy(oldArray, 0, ret, 0, oldArray.length);
        ret[oldArray.length] = newString;
        return ret;
    }

    /**
     * Picks the partition lookup for the current system. Both versions read
     * absoluteInstallLocation from the product bean.
     */
    public String getPartitionName() {
        if (OS.isMacOSX())
            return getPartitionNameImplMac();
        else
            return getPartitionNameImpl();
    }

    /**
     * Returns the first diskutil name that appears as "/name/" inside the install location. If
     * none matches it returns "/", and a ServiceException gives "".
     */
    private String getPartitionNameImplMac() {
        try {
            String[] partitionNames = getPartitionNames();
            ProductService productservice = (ProductService)getService("productService");
            String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
            for (int i=0; i<partitionNames.length; i++) {
                if (absoluteInstallLocation.indexOf("/"+partitionNames[i]+"/") != -1)
                    return partitionNames[i];
            }
            return "/";
        }
        catch (ServiceException e) {
            return "";
        }
    }

    /**
     * Leaves the matching of the location to a partition to the file service, given the partition
     * list it reports. A ServiceException gives "".
     */
    public String getPartitionNameImpl() {
        try {
            FileService fileservice = (FileService)getService("fileService");
            String[] partitionNames = fileservice.getPartitionNames(); 
            ProductService productservice = (ProductService)getService("productService");
            String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
            return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
        }
        catch (ServiceException e) {
            return "";
        }
    }

    /**
     * Gives the name shown in the not-enough-space message. On Mac OS X this is the HFS volume
     * part before the first ':', or the whole HFS path when there is no ':', or the plain location
     * when HFS conversion fails. Elsewhere it is getPartitionName.
     */
    public String getPartitionName2() {
        if (OS.isMacOSX()) {
            String HfsStyleAbsoluteInstallLocation = toHfsStylePath( resolveString( "$P(absoluteInstallLocation)" ) );
            if (HfsStyleAbsoluteInstallLocation != null) {
                int pos = HfsStyleAbsoluteInstallLocation.indexOf(':');
                if (pos != -1) {
                    return HfsStyleAbsoluteInstallLocation.substring(0, pos);
                }
                else
                    return HfsStyleAbsoluteInstallLocation;
            }
            else
                return resolveString( "$P(absoluteInstallLocation)" );
        }
        else
            return getPartitionName();
    }

    /**
     * Returns null when the Mac file utilities service cannot be obtained, and callers treat null
     * as a failed conversion.
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }
        if (mfService != null)
            return mfService.toHfsStylePath(path);
        else
            return null;
    }

    /**
     * Reads the whole log file as UTF-8 on every call and finds the first place Key appears. It
     * skips Key plus one separator character and returns the rest of that line, up to CR or LF.
     * For a line "totalSize=1024", Key "totalSize" gives "1024". A missing key or an IOException
     * gives "".
     */
    private String getRecordedValue(String Key) {
        try {
            java.io.InputStream fis;
            java.io.Reader in;
            java.io.InputStreamReader isr;
            StringBuffer buffer = new StringBuffer();
            int ch;
            // Get object recorded
            WizardBean mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
            AdvancedLogCreateWizardAction advancedLogCreateWizardAction = (AdvancedLogCreateWizardAction)mywizard;
            // Get log file name
            String Path = advancedLogCreateWizardAction.getPlay();
            // Read log file
            fis = new java.io.FileInputStream(Path);
            isr = new java.io.InputStreamReader(fis, "UTF8");
            in = new java.io.BufferedReader(isr);
            try {
                while ((ch = in.read()) > -1) {
                    buffer.append((char)ch);
                }
            } finally {
                in.close();
            }
            String logFileBuffer = buffer.toString();
            // Find Key
            int pos = logFileBuffer.indexOf(Key);
            if (pos == -1)
                return "";
            // Find end of line
            pos = pos + Key.length() + 1;
            int posend = pos;
            while (posend < logFileBuffer.length()) {
                if (logFileBuffer.charAt(posend) == 10 || logFileBuffer.charAt(posend) == 13)
                    break;
                posend++;
            }
            return logFileBuffer.substring(pos, posend);
        }
        catch (java.io.IOException ex) {
            return "";
        }
    }

    /**
     * Sets installLocation on the root product bean of /product.xml, found through its bean id.
     * Service failures are ignored, so the old value stays.
     */
    private void SetInstallLocation(String installLocation) {
        try {
            ProductService ps = (ProductService)getService("productService");
            ProductTree t;
            t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID = product.getBeanId();
            ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
        }
        catch (ServiceException e) {
        }
    }
    
    /**
     * Registers what this action needs when the installer is built: the product and file services,
     * its first anonymous class (the .TPL filename filter, compiled as $1), the resource bundles,
     * the OS helper and the GS service classes.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
		try {
			support.putClass("com.bellano.ishield.CheckLogFileExistingWizardAction$1");
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");

			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());
			// The Mac file utilities service is registered only when the OS check is true at build
			// time.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (java.io.IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}
}
