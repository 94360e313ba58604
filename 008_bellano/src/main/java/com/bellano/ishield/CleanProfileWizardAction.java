/*
 * Queues per-user settings and cache folders of one program version for deletion on exit through
 * the system util service, but only when the configured component is both active and installed.
 * programVersionFolder and componentId are bean properties set through the setters, and both
 * default to "". On macOS the folders live under Library, and the user-immutable flag is cleared
 * with chflags before each folder is queued. On any other system the Application Data folders
 * under the home directory are used. Cache folders sit one level below a subfolder of unknown
 * name, which getLocalizedCacheFolderName finds.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;
import java.io.IOException;

public class CleanProfileWizardAction extends WizardAction {
    private String programVersionFolder = "";
    private String componentId = "";
    
	public void execute( WizardBeanEvent event ) {
		// Nothing is touched unless both product flags read true.
		if (!isComponentInstalled()) {
			return;
		}
		
		SystemUtilService ss = null;
        try {
        	ss = (SystemUtilService)getService("systemUtilService");
            // Every system other than macOS takes this branch.
            if (!OS.isMacOSX()) {
	            String folder = resolveString ("$D(home)");
	            folder += "/Application Data/Bellano/" + programVersionFolder;
	            ss.deleteDirectoryOnExit(folder, true);
	
	            folder = resolveString ("$D(home)");
	            folder += "/Local Settings/Application Data/Bellano";
	            // The cache folder is queued only when some subfolder is found that holds the
	            // version folder.
	            String localizedCacheFolderName = getLocalizedCacheFolderName(folder);
	            if (localizedCacheFolderName.length() > 0) {
		            folder += "/" + localizedCacheFolderName;
		            folder += "/" + programVersionFolder;
		            ss.deleteDirectoryOnExit(folder, true);
	            }
            }
            else {
	            String folder = resolveString ("$D(home)");
            	folder += "/Library/Preferences/Bellano/" + programVersionFolder;

            	// Clear the user-immutable flag so the folder can be deleted
            	Process p = null;
            	try {
            		// Clears the flags recursively. If the process cannot be launched, p stays
            		// null and the folder is still queued for deletion.
            		p = Runtime.getRuntime().exec(new String[]{"/usr/bin/chflags", "-R", "nouchg", folder});
            	}
            	catch (IOException ioex) {
            	}
            	if (p != null) {
            		try {
            			// Waits so the flags are cleared before the folder is queued; an interrupt
            			// only ends the wait.
            			p.waitFor();
            		} catch (InterruptedException iex) {
            		}
            	}

            	ss.deleteDirectoryOnExit(folder, true);

	            folder = resolveString ("$D(home)");
            	folder += "/Library/Caches/Bellano";
	            String localizedCacheFolderName = getLocalizedCacheFolderName(folder);
	            if (localizedCacheFolderName.length() > 0) {
	                folder += "/" + localizedCacheFolderName;
	                folder += "/" + programVersionFolder;

	            	Process cacheProcess = null;
	            	try {
	            		// Same flag clearing as for the preferences folder, applied to the located
	            		// cache folder.
	            		cacheProcess = Runtime.getRuntime().exec(new String[]{"/usr/bin/chflags", "-R", "nouchg", folder});
	            	}
	            	catch (IOException ioex) {
	            	}
	            	if (cacheProcess != null) {
	            		try {
	            			cacheProcess.waitFor();
	            		} catch (InterruptedException iex) {
	            		}
	            	}

	                ss.deleteDirectoryOnExit(folder, true);
	            }
	            
	            String f = resolveString("$D(home)");
	            f += "/Library/Preferences/com.bellano." + programVersionFolder + ".plist";
	            // Also queues the preferences plist file, which is named after the version folder.
	            ss.deleteFileOnExit(f);
            }
        } catch (ServiceException sex) {
        
        }
	}

	/**
	 * Returns true only when the component's active and installed properties are both true; a
	 * ServiceException counts as not installed.
	 */
	private boolean isComponentInstalled() {
		try
		{
	    	ProductService ps = (ProductService)getService ("productService");
			Boolean Active = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "active");
			if (!Active.booleanValue()) {
				return false;
			}
			Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "installed");
			if (!Installed.booleanValue()) {
				return false;
			}
			return true;
		}
		catch(ServiceException e) {
			return false;
		}
	}
	
	// Returns the name of the subfolder of folderPath that contains a programVersionFolder directory, or ""
	private String getLocalizedCacheFolderName(String folderPath) {
		File folder = new File(folderPath);
		// listFiles returns null for a missing or unreadable folder, and that gives "".
		File[] files = folder.listFiles();
		if (files == null) {
			return "";
		}
		int filesNum = files.length;
		if (filesNum > 0) {
	    	for (int i = 0; i < filesNum; i++) {
	    		if (files[i].isDirectory()) {
	    			File subFolder = new File(folderPath + "/" + files[i].getName());
	    			File[] subFiles = subFolder.listFiles();
	    			int subFilesNum = subFiles == null ? 0 : subFiles.length;
	    			if (subFilesNum > 0) {
		    			for (int j = 0; j < subFilesNum; j++) {
		    				// The match ignores case: with programVersionFolder "V1", a folder
		    				// .../Bellano/en/v1 returns "en". listFiles has no fixed order, so
		    				// when several subfolders match, the first one listed wins.
		    				if (subFiles[j].isDirectory() && subFiles[j].getName().compareToIgnoreCase(programVersionFolder) == 0) {
		    					return files[i].getName();
		    				}
		    			}
	    			}
	    		}
	    	}
		}
		return "";
	}
	
	/**
	 * Declares the services, bundles and classes used at run time, and registers the Mac file
	 * utils service only when OS.isMacOSX is true at build time; errors are logged.
	 */
	public void build( WizardBuilderSupport support ) {
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
        support.putRequiredService("systemUtilService");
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
	 * Turns a missing class into NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Sets the version folder name used in every path that execute builds.
	 */
	public void setProgramVersionFolder(String programVersionFolder) {
		this.programVersionFolder = programVersionFolder;
	}

	public String getProgramVersionFolder() {
		return programVersionFolder;
	}

	/**
	 * Sets the bean id of the component whose flags are read from /product.xml.
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}
}
