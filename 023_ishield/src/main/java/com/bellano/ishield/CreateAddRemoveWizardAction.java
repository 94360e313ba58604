/*
 * Registers the product in the Windows Add/Remove Programs list. At build time, build bundles an
 * icon and the registry service. At install time, execute copies that icon into the uninstaller
 * folder, picks a free subkey under the Uninstall key, and writes the display name, icon,
 * uninstall command, install location, size, publisher and version values. The install location
 * comes from this product or from another component, and is chosen by the bean properties. Helper
 * methods read the product tree, measure folders on disk and read one tag from ProductVersion.xml.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class CreateAddRemoveWizardAction extends WizardAction {
	/**
	 * Name of the icon file. It is bundled under beanId/fileName, copied into the uninstaller
	 * folder, and written as DisplayIcon.
	 */
	private String fileName;
	private String addRemoveString;
	/**
	 * Name of the subkey created under the Uninstall key. It may get a numeric suffix when a copy
	 * is already installed.
	 */
	private String key;
	private String componentIDForSetUninstallLocation;			// 'componentID'
	private String relativePathForSetUninstallLocation;			// 'relativePath'
	/**
	 * Empty means no extra subfolder is appended to the component location.
	 */
	private String addPathComponentIDForSetUninstallLocation = "";	// 'add Path ComponentID'
	/**
	 * Pipe-separated component IDs. Empty means the single component in
	 * componentIDForSetUninstallLocation decides the location.
	 */
	private String addComponentIDsForSetUninstallLocation = "";		// 'add ComponentIDs'
	
    public void execute(WizardBeanEvent event) {
    	GSLogAll gsLogAll = null;
    	WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
    	if (wizardBean != null)
    		gsLogAll = (GSLogAll)wizardBean;
    	
    	if (gsLogAll != null)
    		gsLogAll.log("CreateAddRemoveWizardAction (" + getBeanId() + ")");
    	
		// The copy destination is built with '/' separators. The registry paths further down use
		// '\\' instead.
		String path = resolveString("$P(absoluteInstallLocation)");
		path += resolveString("/" + getUninstallerFolderName() + "/");
        try {
			// The resource name matches the one build passes to putResource, so the icon must have
			// been bundled at build time.
			URL source = getResource(getBeanId() + "/" + fileName);
			if (source == null)
				throw new IOException("resource not found: " + getBeanId() + "/" + fileName);
			File dest = new File(path, fileName);
			InputStream in = source.openStream();
			try {
            FileOutputStream out = new FileOutputStream(dest);
			try {
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			} finally {
			out.close();
			}
			} finally {
			in.close();
			}
		}
		catch(java.io.IOException ex) {}
		
		// create add/remove programs
		// ..\HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall
		String parentKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
		// The hive and view numbers are passed unchanged to every registry call below. The view
		// switches from 1 to 2 only when a bean with ID wow64mode64keywizardaction is present in
		// the wizard tree.
		int hive = 3;
		int wow64Mode = 1;
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
			wow64Mode = 2;
		
		try {
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
			String tempKey = key;
			String tempAddRemoveString = addRemoveString;

			wizardBean = getWizardTree().findWizardBean("saverestoreinstalledstatuswizardaction");
			if (wizardBean != null) { // found
				SaveRestoreInstalledStatusWizardAction saveRestoreInstalledStatusWizardAction = (SaveRestoreInstalledStatusWizardAction)(Object)wizardBean;
				// When this product is already installed, a separate numbered entry is made. For
				// key "App", where App-2 exists and App-3 does not, the entry becomes "App-3" and
				// the display name also gets "-3".
				if (saveRestoreInstalledStatusWizardAction.getInstalledStatus().equals("installed")) {
					// find the first free numbered key
					int index = 2;
					while (gswrs.keyExists(hive, wow64Mode, parentKey + "\\" + key + "-" + Integer.toString(index)) == true)
						++index;
					tempKey += "-" + Integer.toString(index);
					tempAddRemoveString += "-" + Integer.toString(index);
				}
			}

			// The key is created only when absent. An existing entry is reused and its values are
			// overwritten.
			if (gswrs.keyExists(hive, wow64Mode, parentKey + "\\" + tempKey) != true)
				gswrs.createKey(hive, wow64Mode, parentKey + "\\" + tempKey);
			
			String platFormAddRemoveString = tempAddRemoveString;
			if (product32OnPlatform64(gswrs))
				platFormAddRemoveString += " (x86)";
			
			gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "DisplayName", platFormAddRemoveString);

			// The uninstaller folder path is rebuilt with backslashes because the registry values
			// need a Windows path.
			String filePath = resolveString("$P(absoluteInstallLocation)");
			filePath += resolveString("\\" + getUninstallerFolderName() + "\\");
			filePath = filePath.replace('/', '\\');
			gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "DisplayIcon", filePath + fileName);
			gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "UninstallString", filePath + "uninstaller.exe");

			// the install location may be taken from another component's location
			String installLocation = "";
			
			// Both properties still holding their placeholder text means the product's own install
			// location is used. A real relative path alone is appended to that location.
			if (componentIDForSetUninstallLocation.equals("componentID") && relativePathForSetUninstallLocation.equals("relativePath")) {	// default
				installLocation = resolveString("$P(absoluteInstallLocation)");
			} else if (componentIDForSetUninstallLocation.equals("componentID")) {
				installLocation = resolveString("$P(absoluteInstallLocation)\\" + relativePathForSetUninstallLocation);
			} else {
				// A real component ID switches the location to that component's install location.
				installLocation = resolveString("$P(" + componentIDForSetUninstallLocation + ".absoluteInstallLocation)");

				// check add ComponentIDs
				if (!addComponentIDsForSetUninstallLocation.equals("")) {		// compound			
					String[] addComponentIDsArray = addComponentIDsForSetUninstallLocation.split("\\|");
					
					try {
						 ProductService ps = (ProductService)getService("productService");
						 for (int i = 0; i < addComponentIDsArray.length; i++) {
							 // Each listed component that is installed overwrites installLocation.
							 // With "a|b" and both installed, b's location wins.
							 Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", addComponentIDsArray[i], "installed");
							 if (Installed) {
								 System.out.println(addComponentIDsArray[i] + " is installed.");
									installLocation = resolveString("$P(" + addComponentIDsArray[i] + ".absoluteInstallLocation)");
							 } else
								 System.out.println(addComponentIDsArray[i] + " is not installed.");
						 }					
					} catch (ServiceException se) {
						// A ServiceException ends execute early. The key, DisplayName, DisplayIcon
						// and UninstallString are already written, but InstallLocation and
						// everything after it are not.
						return;
					}
				}
				
				if (!addPathComponentIDForSetUninstallLocation.equals(""))
					installLocation += "\\" + addPathComponentIDForSetUninstallLocation;
			}
			
			gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "InstallLocation", installLocation);

			// Bytes are converted to kilobytes by integer division, so 5000 bytes becomes 4.
			long installedSize = getInstalledSize(installLocation);
			installedSize = installedSize / 1024;
			gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "EstimatedSize", (int)installedSize);
			
			String productID = GetProductID();
			String vendor = resolveString("$P(" + productID + ".vendor)");	
			gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "Publisher", vendor);	
			
			String productMajor = resolveString("$P(" + productID + ".key.version.major)");
			String productMinor = resolveString("$P(" + productID + ".key.version.minor)");

			// Version packs only the major number into the top byte. For major 3, minor 2, Version
			// is 3 * 0x1000000 = 50331648, and DisplayVersion is "3.2".
			int productMajorNum = Integer.parseInt(productMajor);
			int productMinorNum = Integer.parseInt(productMinor);
			gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "Version", productMajorNum * 0x1000000);
			
			gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "VersionMajor", productMajorNum);
			gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "VersionMinor", productMinorNum);
			gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "DisplayVersion", productMajor + "." + productMinor);
		}
		catch (GSServiceException gssex) 
		{
			logEvent(this, "err", gssex);
		}
    }

    /**
     * Recursively adds up the lengths of all files below installLocation. A path that listFiles
     * cannot list, such as a missing folder or a plain file, contributes 0.
     */
    private long getInstalledSize(String installLocation)
    {
    	File folder = new File(installLocation);
    	
    	System.out.println(installLocation);
    	
    	long size = 0;
    	if (folder.listFiles() == null)
    		return size;
    	
    	// listFiles is called again here. The count and the array come from separate calls, so a
    	// folder that changes between them can make them differ.
    	int length =  folder.listFiles().length;

    	File[] listFilesFolders =folder.listFiles();
    	
    	for (int i = 0; i < length; i++)
    		if (listFilesFolders[i].isDirectory())
    			size += getInstalledSize(installLocation + "/" + listFilesFolders[i].getName());
    		else
    			size += listFilesFolders[i].length();
    	
    	return size;
	}
    
    /**
     * Returns the bean ID of the product tree's root, which the $P(id.vendor) and version lookups
     * in execute need. It returns "" when the product service fails.
     */
    private String GetProductID() {
		try {
			 ProductService ps = (ProductService)getService("productService");
			 ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			 ProductBean root = t.getRoot();
			 Product product = (Product)root;
			 String productID = product.getBeanId();
			 return productID;
		} catch (ServiceException e) {
			return "";
		}
	}
    
	/**
	 * Decides whether " (x86)" is added to the display name. It is true for an installer without
	 * the 64-bit key bean and without the 32/64 bean, or for a 32/64 installer whose
	 * ProductVersion.xml platform is WIN32. In both cases the Wow6432Node CurrentVersion value
	 * must be non-empty.
	 */
	private boolean product32OnPlatform64(GSWinRegistryUtilsService gswrs)
	{
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null) { // 32 bit platform?
			if (getWizardTree().findWizardBean("for3264wizardaction") == null) {	// just 32 bit installer?
				// check here if there are wow6432node/microsoft/windows nt/currentversion key
				// if yes, then it is a 32 bit software on 64 bit platform
				// the user will know because in Add/Remove Programs application display '(x86)'
				String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
				if (value != null && value.length() > 0)
					return true;
			}
		}

		if (getWizardTree().findWizardBean("for3264wizardaction") != null) { // 3264 installer?
			// ProductVersion.xml is read from the product's install location. A missing file gives
			// platform "", so this branch returns false.
			String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
			String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");

			if (platform.equals("WIN32")) { // 32 bit platform?
				// check here if there are wow6432node/microsoft/windows nt/currentversion key
				// if yes, then it is a 32 bit software on 64 bit platform
				// the user will know because in Add/Remove Programs application display '(x86)'
				String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
				if (value != null && value.length() > 0)
					return true;
			}
		}
		return false;
	}
	
 	/**
 	 * Finds the text between the first <valueName> and the following </valueName>. Returns "" when
 	 * either tag is missing.
 	 */
 	private String getProductVersionXmlValue(String path, String valueName) {
 		String xmlBody = getXmlBody(path);
   		
   		String value = "";
   		
   		int pos = xmlBody.indexOf("<" + valueName + ">");
   		if (pos != -1) {
   			// Skips the opening tag's two brackets and the name. In "<platform>WIN32</platform>",
   			// pos lands on 'W' and the substring is "WIN32".
   			pos += 2 + valueName.length();
   			
   			int pos2 = xmlBody.indexOf("</" + valueName + ">", pos);
   			
   			if (pos2 != -1) {
   				value = xmlBody.substring(pos, pos2);
   				return value;
   			}
   		}
   		return "";
   	}
   	
   	/**
   	 * Reads the whole file into a string one character at a time, using the platform default
   	 * charset. Any IOException gives "".
   	 */
   	private String getXmlBody(String path) {
   		String temp = "";
   		
   		try {
   			StringBuffer buffer = new StringBuffer();
   			FileInputStream fis = new FileInputStream(path);
   			try {
   			InputStreamReader isr = new InputStreamReader(fis);
   			Reader in = new BufferedReader(isr);
   			int ch;
   			while ((ch = in.read()) > -1) {
   				buffer.append((char)ch);
   			}
   			in.close();
   			} finally {
   				fis.close();
   			}
   			temp = buffer.toString();
   		} catch (IOException ex) {
   			temp = "";
   		}
   		
   		return temp;
   	}
	
	/**
	 * Returns the install location of the product's uninstaller archive, which is the folder name
	 * placed after absoluteInstallLocation. A ServiceException gives "", and then the paths point
	 * straight into the install location.
	 */
	private String getUninstallerFolderName() {
		try {
         ProductService service = (ProductService) getService("productService");

         UninstallerArchive ua = (UninstallerArchive) 
            service.getProductTreeProperty("/product.xml", "uninstallerArchive");
         
         return ua.getInstallLocation();
        }
        catch(ServiceException ex) {
        	return "";
        }
    }
    /**
     * Bundles the registry service classes and the service itself, declares that productService is
     * required, and embeds the icon from the IS_HOME images folder under beanId/fileName. These
     * are the services and the resource that execute uses.
     */
    public void build(WizardBuilderSupport support) { 
        try {
			GSServiceManager.putClasses(support);
			try {
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			}
			catch (GSServiceException gssex) 
			{
				logEvent(this, "err", gssex);
			}
		}
		catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
        
        support.putRequiredService("productService");

        // copy the .ico file into the binary..
        String path = resolveString("$A(IS_HOME)/images/Bellano/icons/");
		path += fileName;
        try {
		// A missing icon file is ignored at build time. At install time getResource then finds
		// nothing and the copy is skipped.
		support.putResource(path,
			getBeanId() + "/" + fileName);
		}
		catch(java.io.IOException ex) {}
    }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFileName() { return fileName; }

	public void setAddRemoveString(String addRemoveString) { this.addRemoveString = addRemoveString; }
	public String getAddRemoveString() { return addRemoveString; }

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public void setComponentIDForSetUninstallLocation(String componentIDForSetUninstallLocation) { this.componentIDForSetUninstallLocation = componentIDForSetUninstallLocation; }
	public String getComponentIDForSetUninstallLocation() { return componentIDForSetUninstallLocation; }
	
	public void setRelativePathForSetUninstallLocation(String relativePathForSetUninstallLocation) { this.relativePathForSetUninstallLocation = relativePathForSetUninstallLocation; }
	public String getRelativePathForSetUninstallLocation() { return relativePathForSetUninstallLocation; }
	
	public void setAddPathComponentIDForSetUninstallLocation(String addPathComponentIDForSetUninstallLocation) { this.addPathComponentIDForSetUninstallLocation = addPathComponentIDForSetUninstallLocation; }
	public String getAddPathComponentIDForSetUninstallLocation() { return addPathComponentIDForSetUninstallLocation; }
	
	public void setAddComponentIDsForSetUninstallLocation(String addComponentIDsForSetUninstallLocation) { this.addComponentIDsForSetUninstallLocation = addComponentIDsForSetUninstallLocation; }
	public String getAddComponentIDsForSetUninstallLocation() { return addComponentIDsForSetUninstallLocation; }
}
