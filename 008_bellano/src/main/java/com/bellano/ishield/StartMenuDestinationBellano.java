/*
 * Wizard panel bean that lets the user name a Start Menu folder under the Windows Programs folder.
 * The Programs folder path comes from a registry Shell Folders value chosen by the hive setting
 * (current user or all users). queryExit checks the entered name against that path: a blank name
 * is rejected, the file service validates the full path, and writability is tested by creating and
 * then deleting any missing directories. build registers the panel classes, the resource bundle
 * and the three services these calls look up by name, and getOptionsTemplateEntries describes the
 * -W option for startMenuDestination.
 */
package com.bellano.ishield;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.StringUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class StartMenuDestinationBellano extends WizardPanel {
	
    private String destinationCaption = "";
    private String startMenuDestination = "";
    private boolean destinationSet = false;
    
    // registry hive: 3 for the current user, 4 for all users
    private int registryHive = 4;
    
    private String listCaption; 
    
    /**
     * getProgramsDir passes these through resolveString before the lookup, reading the per-user
     * value for hive 3 and the common value otherwise.
     */
    static String regKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    static String regValueNameCurrent = "Programs";
    static String regValueNameAll = "Common Programs";
    
    /**
     * Public values of the hive property; setRegistryHive maps them to the internal hive numbers 3
     * and 4.
     */
    public static final int CURRENT = 1;
    public static final int ALL = 2;


    
    public StartMenuDestinationBellano() {
        super();
        // The description and caption are $L resource keys, resolved later; setListCaption also
        // fires a property change.
        setDescription("$L(com.installshield.product.i18n.ProductResources,DestinationPanel.description,$P(displayName))");
        setDestinationCaption("$L(com.installshield.wizardx.i18n.WizardXResources,DirectoryInputComponent.DirectoryName)");
        listCaption = "";
        
        setListCaption("Start Menu");
    }



    public void build(WizardBuilderSupport builder) {
        // super.build runs first. Registering the Swing implementation and the product, file and
        // registry services makes them available to getService at run time, and an IOException is
        // only logged.
        super.build(builder);
        try {
            builder.putClass(loadClass("com.bellano.ishield.StartMenuDestinationBellano").getName());
            builder.putClass(loadClass("com.bellano.ishield.StartMenuDestinationBellanoSwingImpl").getName());
            builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
            builder.putRequiredService("productService");
            builder.putRequiredService("fileService");
            builder.putRequiredService("win32RegistryService");
        }
        catch (IOException e) {
            logEvent(this, "err", e);
        }
    }
    
    
    public String getProgramsDir() {
        try {
            // Any exception from the service lookup or the registry read is logged, and null is
            // returned instead.
            Win32RegistryService w32rs = (Win32RegistryService)getService("win32RegistryService");
            String ret = null;
            
            if (registryHive == 3)
                ret = w32rs.getStringValue(registryHive, resolveString(regKey), resolveString(regValueNameCurrent), true);
            else
                ret = w32rs.getStringValue(registryHive, resolveString(regKey), resolveString(regValueNameAll), true);

            return ret;
        }
        catch (Exception _e) {
            logEvent(this, "err", _e.getMessage());
        }
        
        return null;
    }
    
    
    public String[] getProgramsDirContent() {
        String[] ret = null;
        
        try {
            // Returns null if the registry read or the directory listing throws.
            String programsDir = getProgramsDir();
            FileService fs = (FileService)getService("fileService");
            ret = fs.getDirectoryList(programsDir, 1);
        }
        catch (Exception _e) {
            logEvent(this, "err", _e.getMessage());
        }
        
        return ret;
    }
    
    
    public boolean queryExit(WizardBeanEvent evt) {
        // Returning false keeps the wizard on this panel.
        return validateDestination();
    }
    
    
    private void showErrorMsg(String title, String msg) {
        try {
            // Any failure to show the message turns into an Error with no message or cause.
            getWizard().getServices().displayUserMessage(title,
                msg, 4);
		}
		catch (Exception _e) {
            throw new  Error();
		}
	}
    
    
    private void showLocalizedErrorMsg(String bundleName,
		String titleKey, String msgKey) {
		try {
			String title = LocalizedStringResolver.resolve(bundleName,
				titleKey);
			String msg = LocalizedStringResolver.resolve(bundleName,
				msgKey);
            getWizard().getServices().displayUserMessage(title, msg, 4);
		}
		catch (Exception _e) {
            throw new  Error();
		}
	}

	/**
	 * This overload passes args into the message text through LocalizedStringResolver.
	 */
	private void showLocalizedErrorMsg(String bundleName, String titleKey, String msgKey, String[] args) {
		try {
			String title = LocalizedStringResolver.resolve(bundleName,
				titleKey);
			String msg = LocalizedStringResolver.resolve(bundleName,
				msgKey, args);
            getWizard().getServices().displayUserMessage(title, msg, 4);
		}
		catch (Exception _e) {
            throw new  Error();
		}
	}

	/**
	 * Tests writability by building the missing path. Example: for P\A\B where only P exists,
	 * P\A\B and then P\A are pushed; P\A and then P\A\B are created; the finally block deletes
	 * P\A\B and then P\A.
	 */
	private boolean isDirectoryWritable(FileService fs, String _dir) {
		try {
			if (fs.fileExists(_dir)) {
				// A read-only directory that already exists raises an IOException, which the outer
				// catch turns into false.
				if (!fs.isDirectoryWritable(_dir))
					throw new IOException("Directory exists and its read-only");
			}
			
			Stack stack = new Stack();
			String curDir = _dir;
			// The walk stops at the first existing ancestor or when getParent returns null; an
			// existing writable directory pushes nothing.
			while (curDir != null && !fs.fileExists(curDir)) {
				stack.push(curDir);
				curDir = fs.getParent(curDir);
			}
			
			Vector newDirs = new Vector();
			try {
				// Popping creates the outermost missing directory first, so each parent exists
				// before its child is created.
				while (!stack.isEmpty()) {
					String dir = (String)stack.pop();
					fs.createDirectory(dir);
					newDirs.addElement(dir);
				}
			}
			finally {
				// delete the test directories again
				for (int i = newDirs.size() - 1; i >= 0; --i)
					fs.deleteDirectory((String)newDirs.elementAt(i));
			}
		}
		catch (Exception _e) {
            // Any failure, including one from the cleanup deletes, is logged as a warning and
            // counts as not writable.
            logEvent(this, "wrn", _e.getMessage());
            return false;
		}
		
		return true;
	}
    
    private boolean validateDestination() {

		// A blank name is rejected with a localized prompt before any service is called.
		if (StringUtils.isWhitespace(startMenuDestination)) {
			showLocalizedErrorMsg("com.installshield.product.i18n.ProductResources",
				"DestinationPanel.destinationDirectory",
				"DestinationPanel.specifyDirectory");
			return false;
		}
		
        try {
            FileService fs = (FileService)getService("fileService");
			// The full path is the Programs folder, a backslash, then the entered name.
			// The Programs folder is read from the registry once here.
			String programsDir = getProgramsDir();
			// Without a Programs folder there is no full path to check.
			if (programsDir == null)
				return true;
			// The full path is the Programs folder, a backslash and the entered name; a
			// ServiceException from this check is caught below and its message is shown.
			fs.validateFileName(programsDir+"\\"+startMenuDestination);

			if (!isDirectoryWritable(fs,  programsDir+"\\"+startMenuDestination)) {
				showLocalizedErrorMsg("com.installshield.product.i18n.ProductResources",
					"DestinationPanel.destinationDirectory", "notWritable",
					new String[] { programsDir+"\\"+startMenuDestination } );
				return false;
			}
			else 
				return true;
        }
        catch (ServiceException se) {
            // The title is localized, while the message text comes from the exception.
            showErrorMsg(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"),
            	se.getMessage());
            return false;
        }
        
    }

    
    public String getDestinationCaption() {
        return destinationCaption;
    }
    
    
    public void setDestinationCaption(String _destinationCaption) {
        destinationCaption = _destinationCaption;
        // Unlike setStartMenuDestination, this setter fires a property change.
        propertyChanged("destinationCaption");
    }

    public String getStartMenuDestination() {
	    return startMenuDestination;
    }

    public void setStartMenuDestination(String _sm) {
        startMenuDestination = _sm;
    }
    
    
    public int getRegistryHive() {
        // A stored 3 reports CURRENT, and every other stored value reports ALL.
        if (registryHive == 3)
        	return CURRENT;
        else
        	return ALL;
    }

    public void setRegistryHive(int _h) {
        // Any argument other than CURRENT selects the all-users hive.
        if (_h == CURRENT)
            registryHive = 3;
        else
            registryHive = 4;        
    }        

    public String getListCaption() {
        return listCaption;
    }

    public void setListCaption(String _listCaption) {
        listCaption = _listCaption;
        propertyChanged("listCaption");
    }


	
	public OptionsTemplateEntry[] getOptionsTemplateEntries(int templateKind) {
		String name = resolveString("$P(displayName) Start Menu Destination");
		String description = resolveString(
			"For example: <indent>-W " + getBeanId() + ".startMenuDestination=\"$P(displayName)\"</indent>");
			String value = "-W " + getBeanId() + ".startMenuDestination=";
		// Kind 1 takes the inherited options-file placeholder; any other kind quotes the current
		// value, so a bean id smd with destination App gives -W smd.startMenuDestination="App".
		if (templateKind == 1)
			value += getOptionsFileTemplateValueStr();
		else
			value += "\"" + getStartMenuDestination() + "\"";
			
		return new OptionsTemplateEntry[] {
			new OptionsTemplateEntry(name, description, value)
		};
	}


    static Class loadClass(String className) {
        // A missing class is rethrown as NoClassDefFoundError, which build's IOException handler
        // does not catch.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
