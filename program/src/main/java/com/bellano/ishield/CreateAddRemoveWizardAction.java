/*
 * Writes a Windows Add/Remove Programs entry for the installed product. When the installer is
 * built, build packs the registry service classes and stores the configured icon as a resource
 * keyed by "beanId/fileName". When it runs, execute copies that icon into the uninstaller folder
 * under the install location. It then creates or reuses an uninstall registry key and fills in the
 * display name, icon, uninstall command, install location, size, publisher and version values.
 * Helpers read the uninstaller folder and root product ID from the product service, total the
 * install folder's size, and read ProductVersion.xml to decide whether " (x86)" is appended.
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

public class CreateAddRemoveWizardAction extends WizardAction
{
    /**
     * Icon file name: build packs it under this name, execute copies it into the uninstaller
     * folder, and the DisplayIcon value points at it.
     */
    private String fileName;
    /**
     * Base DisplayName text; it receives the same "-N" suffix as the key when another installation
     * is already registered.
     */
    private String addRemoveString;
    private String addRemoveStringBIMServer;
    /**
     * Subkey name under the Uninstall parent key; execute may append a "-N" suffix to it.
     */
    private String key;
    /**
     * Either the literal "componentID", meaning the product's own location, or a component bean ID
     * whose absoluteInstallLocation becomes InstallLocation. It must be set, because execute calls
     * equals on it.
     */
    private String componentIDForSetUninstallLocation;
    /**
     * Either the literal "relativePath" or a path that is appended with a backslash when the
     * component field is still "componentID". It must be non-null.
     */
    private String relativePathForSetUninstallLocation;
    /**
     * Optional sub-path appended to the component-based InstallLocation; the empty default adds
     * nothing.
     */
    private String addPathComponentIDForSetUninstallLocation = "";
    /**
     * Optional pipe-separated component IDs. Each one that reports installed replaces the
     * component-based InstallLocation, so the last installed one wins.
     */
    private String addComponentIDsForSetUninstallLocation = "";

	public void execute(WizardBeanEvent event) 
	{
		GSLogAll gsLogAll = null;
		// The gslogall bean is optional, and logging is skipped when it is absent.
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll)(wizardBean);
		if (gsLogAll != null)
			gsLogAll.log("CreateAddRemoveWizardAction (" + getBeanId() + ")");		

		//figure out the outfolder
		String path = resolveString("$P(absoluteInstallLocation)");
		// Forward slashes are enough here because this path only feeds java.io.File for the icon
		// copy. The registry values later rebuild the path with backslashes.
		path += resolveString("/"+getUninstallerFolderName()+"/");

		
		//put the icon to the folder
        try {
        	// build stored the icon under "beanId/fileName", so this lookup must use the same key.
        	URL source = this.getResource(getBeanId() + "/" + this.fileName);
        	File dest = new File(path,this.fileName);
        	// A missing resource or a failed copy is dropped by the catch below, and the registry
        	// entries are still written.
        	if (source == null)
        		throw new IOException("Icon resource not found: " + this.fileName);

            InputStream in = source.openStream();
            try {
            FileOutputStream out = new FileOutputStream(dest);
            try {
            
            // Copies in 1 KB chunks until read returns 0 or -1.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) 
            {
                out.write(buffer, 0, read);
            }
            } finally {
            out.close();
            }
            } finally {
            in.close();
            }

        } catch (IOException ex) {
        }

		
		//set up the registry keys
		//wow64 key for 64 bit products or non wow64 key for 32 bit products
        String parentKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        // hive and wow64Mode are passed unchanged to every registry call in execute. wow64Mode
        // becomes 2 only when a bean with ID "wow64mode64keywizardaction" is in the wizard tree.
        int hive =  3;
        int wow64Mode = 1;
        if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
        	wow64Mode = 2;

		try
		{
            
            GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME,this);

            String tempKey = this.key;
            String tempAddRemoveString = this.addRemoveString;
            
            // A suffix is used only when this bean exists and reports "installed"; otherwise the
            // plain key is reused and its values are overwritten.
            wizardBean = getWizardTree().findWizardBean("saverestoreinstalledstatuswizardaction");
        	if (wizardBean != null)
        	{
                // The search starts at 2 and takes the first free number. If "Key-2" and "Key-3"
                // exist, the entry becomes "Key-4" and the DisplayName also gets "-4".
                int index = 2;
        		SaveRestoreInstalledStatusWizardAction saveRestoreInstalledStatusWizardAction = (SaveRestoreInstalledStatusWizardAction)wizardBean;
        		if (saveRestoreInstalledStatusWizardAction.getInstalledStatus().equals("installed"))
            	{
                    //the product is already installed, so a unique suffix is appended to the registry key
                    while (gswrs.keyExists(hive, wow64Mode, parentKey + "\\" + this.key +"-" + Integer.toString(index)))
                        index++;
                    
            		tempKey += "-" + Integer.toString(index);
                    tempAddRemoveString += "-" + Integer.toString(index);
            	}
        	}

        	// Creating the key only when it is missing lets a repeat run update an existing entry
        	// in place.
        	if (!gswrs.keyExists(hive, wow64Mode, parentKey + "\\" + tempKey))
        		gswrs.createKey(hive, wow64Mode, parentKey + "\\" + tempKey);
            
            String platFormAddRemoveString = tempAddRemoveString;
            if (product32OnPlatform64(gswrs))
                platFormAddRemoveString = platFormAddRemoveString + " (x86)";//we are in 32 bit product on 64 bit platform

            gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "DisplayName", platFormAddRemoveString);

			// The path is rebuilt with backslashes for the registry values; replace also converts
			// any forward slashes that come from the resolved install location.
			path = resolveString("$P(absoluteInstallLocation)");
			path += resolveString("\\"+getUninstallerFolderName()+"\\");
			path = path.replace('/', '\\');

            gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "DisplayIcon", path + this.fileName);

            // The uninstaller is expected as uninstaller.exe in the same folder as the icon.
            gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "UninstallString", path + "uninstaller.exe");

            String installLocation = "";
  
            // There are three cases. If both fields keep their literal defaults, the product
            // location is used. If only the component keeps its default, relativePath is appended,
            // e.g. "C:\App" with "bin" gives "C:\App\bin". Otherwise the named component's
            // location is used.
            if (this.componentIDForSetUninstallLocation.equals("componentID") && this.relativePathForSetUninstallLocation.equals("relativePath"))
            {
            	installLocation = resolveString("$P(absoluteInstallLocation)");
            }
            else if (this.componentIDForSetUninstallLocation.equals("componentID"))
            {
                installLocation = resolveString("$P(absoluteInstallLocation)\\" + this.relativePathForSetUninstallLocation);
            }
            else
            {
            	installLocation = resolveString("$P(" + this.componentIDForSetUninstallLocation + ".absoluteInstallLocation)");
                if(!addComponentIDsForSetUninstallLocation.equals("") )
                {
                    // split takes a regex, so the pipe is escaped: "a|b" yields {"a","b"}.
                    String [] addComponentIDsArray = addComponentIDsForSetUninstallLocation.split("\\|");
                    
                    try
                    {            
                        ProductService ps = (ProductService) this.getService("productService");
                        for (int i=0; i < addComponentIDsArray.length; i++)
                        {
                            Boolean Installed = (Boolean) ps.getProductBeanProperty("/product.xml", addComponentIDsArray[i], "installed");
                            if (Installed == true)
                            {
                                System.out.println(addComponentIDsArray[i]+" is installed." );
                                installLocation = resolveString("$P(" + addComponentIDsArray[i] + ".absoluteInstallLocation)");
                            }
                            else
                            {
                                System.out.println(addComponentIDsArray[i]+" is not installed." );
                            }
                        }
                    } catch (ServiceException e)
                    {
                        // A product-service failure ends execute here, so InstallLocation,
                        // EstimatedSize, Publisher and the version values are not written.
                        return;          
                    }
                }
                if(!addPathComponentIDForSetUninstallLocation.equals(""))
                {
                    // This runs after any override, so the sub-path is added to whichever
                    // component location was chosen.
                    installLocation += "\\"+ addPathComponentIDForSetUninstallLocation;
                }

            }
            gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "InstallLocation", installLocation);
	        
	        // Measures the folder written as InstallLocation; a missing or unreadable folder gives
	        // 0.
	        long installedSize = getInstalledSize(installLocation);
	        // Integer division truncates, so 3,000,000 bytes becomes 2929 KB. The int cast below
	        // keeps the value as a 32-bit registry number.
	        installedSize /= 1024;

			//the EstimatedSize parameter is written in Kbytes:
            gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "EstimatedSize", (int)installedSize);

			String productID = GetProductID();
			String Publisher = resolveString("$P(" + productID + ".vendor)");
            gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "Publisher", Publisher);

			
			String productMajor = resolveString("$P(" + productID + ".key.version.major)");
			String productMinor = resolveString("$P(" + productID + ".key.version.minor)");

            int productMajorNum = Integer.parseInt(productMajor);
            // Both resolved strings must be plain integers; otherwise parseInt throws
            // NumberFormatException, which is not a GSServiceException and so leaves execute.
            // Multiplying by 16777216 (2 to the 24th) puts the major in the top byte: 12 gives
            // 201326592, which is 0x0C000000.
            int productMinorNum = Integer.parseInt(productMinor);
			//the major version is placed in the highest byte of the Version value, e.g. 12 becomes 12.0.0.0
            gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "Version", productMajorNum * 16777216);
            //so we split the major and minor version in 2 separate parameters:
            gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "VersionMajor", productMajorNum);
            gswrs.set32BitValue(hive, wow64Mode, parentKey + "\\" + tempKey, "VersionMinor", productMinorNum);

			//and we have to concatenate the major version and minor version values for the DisplayVersion parameter:
            gswrs.setRegistryValue(hive, wow64Mode, parentKey + "\\" + tempKey, "DisplayVersion", productMajor + "." + productMinor);
		}
		catch(GSServiceException gssex)
        {   
            // Only service-manager failures reach this handler; the icon copy has its own catch.
            logEvent(this,"err",gssex);
        }
    }

    /**
     * Recursively sums file lengths in bytes. listFiles returns null when the path is not a
     * readable directory, so a missing folder or a plain file yields 0. Subfolders are visited by
     * name joined with "/", which java.io.File accepts on Windows.
     */
    private long getInstalledSize(String installLocation)
    {
        File folder = new File(installLocation);
        System.out.println(installLocation);
        long size = 0;
        if(folder.listFiles() == null)return size;
        int length = folder.listFiles().length;
        File [] listFilesFolders = folder.listFiles();
        for(int i =0; i< length; i++)
        {
            if(listFilesFolders[i].isDirectory())size+=getInstalledSize(installLocation+"/"+listFilesFolders[i].getName());
            else size+= listFilesFolders[i].length();
        }
        return size;
    }
    
    /**
     * Returns the bean ID of the root of the /product.xml tree; execute uses it to build the
     * vendor and version property lookups. A ServiceException yields "".
     */
    private String GetProductID()
	{
		ProductTree t;
		
		try
		{
			
			ProductService ps = (ProductService) this.getService("productService");
			t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean  root = t.getRoot();
			// The cast requires the tree's root bean to be a Product.
			Product product = (com.installshield.product.Product)root;
			String productID = product.getBeanId();
			return productID;
		} catch (ServiceException e)
		{
            return "";          
		}
		
	}
    
    /**
     * Returns true for a 32-bit build on 64-bit Windows. A build counts as 32-bit when neither the
     * 64-bit key bean nor the combined 32/64 bean exists, or when the combined bean exists and
     * ProductVersion.xml reports platform WIN32. In both cases a non-empty CurrentVersion value
     * under the Wow6432Node path signals the 64-bit platform.
     */
    private boolean product32OnPlatform64(GSWinRegistryUtilsService gswrs)
    {
        if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null
            && getWizardTree().findWizardBean("for3264wizardaction") == null) //the statement is true if we are in 32-bit product
        {
            // This probe passes 2 as the mode, independent of the wow64Mode chosen in execute; a
            // null or empty result means no value was found.
            String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
            if (value != null && value.length() > 0)
                return true; //the product is 32 bit build, and the platform is 64 bit        
        }

        if (getWizardTree().findWizardBean("for3264wizardaction") != null) //we are in 32-64 bits build
        {
            //check if the platform is 32 or 64 bits
            String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
            // A missing file or a missing platform element gives "", which does not equal "WIN32",
            // so the method falls through to false.
            String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");
            if (platform.equals("WIN32"))
            {
                String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
                if (value != null && value.length() > 0)
                    return true; //the product is 32 bit build, and the platform is 64 bit        
            }    
        }
        
        return false; //the product and the platform has same bit order (32 / 64)
    }
    
    /**
     * Takes the text between the first <valueName> and the next </valueName> by plain string
     * search, not XML parsing, so a start tag with attributes is not matched. Returns "" when
     * either tag is absent.
     */
    private String getProductVersionXmlValue(String path, String valueName)
    {
        String xmlBody = getXmlBody(path);
        
        int pos = xmlBody.indexOf("<"+ valueName + ">");
        if (pos != -1)
        {
            // Skips the start tag, which is 2 brackets plus the name: "<platform>" is 10
            // characters, so "<platform>WIN32</platform>" yields "WIN32".
            pos += 2 + valueName.length(); 
            int pos2 = xmlBody.indexOf("</"+ valueName + ">", pos);
            if (pos2 != -1)
            {
                String value = xmlBody.substring(pos, pos2);
                return value;
            }
        }
        
        return "";
    }

    /**
     * Reads the whole file one character at a time using the platform default charset. Any
     * IOException, including a missing file, returns "".
     */
    private String getXmlBody(String path)
    {
		String temp = "";
        try 
        {
            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(path);
            try
            {
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }
            in.close();
            }
            finally
            {
            fis.close();
            }
            temp = buffer.toString();

        } catch (IOException ex) 
        {
        	temp = "";
        }    

        return temp;
    }
    
	/**
	 * Returns the uninstaller archive's install location from the product tree, which execute uses
	 * as a folder name under absoluteInstallLocation; returns "" on ServiceException.
	 */
	private String getUninstallerFolderName()
	{
		UninstallerArchive ua = null;
		try
		{
			ProductService service = (ProductService) this.getService("productService");	
			ua =(UninstallerArchive) service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			
			return ua.getInstallLocation();
		} catch (ServiceException e)
		{
			return "";
		}		
	}
	
    /**
     * Build-time step: packs the service classes and registers the registry service, declares
     * productService as required, and packs the icon so execute can open it with getResource.
     */
    public void build(WizardBuilderSupport support) 
    {
		try
		{
			//putting the service, used by the wizard action
			GSServiceManager.putClasses(support);
	        try
	        {   
	            // Registry service registration is logged separately from any IOException raised
	            // while packing classes.
	            GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME,support);
	        }
	        catch(GSServiceException gssex)
	        {   
	            logEvent(this,"err",gssex);
	        }
		} catch (IOException ioex)
		{
			logEvent(this,"err",ioex);
		}
		
		support.putRequiredService("productService");
    	//putting the icon file to the media, to be copied local in the execution:
    	String path = resolveString("$A(IS_HOME)/images/Bellano/icons/");
    	// The icon must exist under the IS_HOME icons folder. If packing it fails, the failure is
    	// dropped, and execute later finds no resource and skips the copy.
    	path += this.fileName;
		try
        {
			support.putResource(path,this.getBeanId() + "/" + this.fileName);
		} catch (IOException ex)
        {
        	
        }

    }

    public void setFileName(String fileName)
    {       
        this.fileName = fileName;       
    }   

    public String getFileName()
    {       
        return fileName;        
    }    

    public void setAddRemoveString(String addRemoveString)
    {       
        this.addRemoveString = addRemoveString;       
    }   

    public String getAddRemoveString()
    {       
        return addRemoveString;        
    }
    
    public void setAddRemoveStringBIMServer(String addRemoveStringBIMServer)
    {       
        this.addRemoveStringBIMServer = addRemoveStringBIMServer;       
    }   

    public String getAddRemoveStringBIMServer()
    {       
        return addRemoveStringBIMServer;        
    }
    
    public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setComponentIDForSetUninstallLocation(
			String componentIDForSetUninstallLocation) {
		this.componentIDForSetUninstallLocation = componentIDForSetUninstallLocation;

	}

	public String getComponentIDForSetUninstallLocation() {
		return componentIDForSetUninstallLocation;
	}

	public void setRelativePathForSetUninstallLocation(
			String relativePathForSetUninstallLocation) {
		this.relativePathForSetUninstallLocation = relativePathForSetUninstallLocation;

	}

	public String getRelativePathForSetUninstallLocation() {
		return relativePathForSetUninstallLocation;
	}
    public void setAddPathComponentIDForSetUninstallLocation(String addPathComponentIDForSetUninstallLocation)
    {
        this.addPathComponentIDForSetUninstallLocation =  addPathComponentIDForSetUninstallLocation;
    }
    
    public String getAddPathComponentIDForSetUninstallLocation()
    {
        return addPathComponentIDForSetUninstallLocation;
    }
    
    public void setAddComponentIDsForSetUninstallLocation(String addComponentIDsForSetUninstallLocation)
    {
        this.addComponentIDsForSetUninstallLocation = addComponentIDsForSetUninstallLocation;
    }
    
    public String getAddComponentIDsForSetUninstallLocation()
    {
        return this.addComponentIDsForSetUninstallLocation;
    }
}
