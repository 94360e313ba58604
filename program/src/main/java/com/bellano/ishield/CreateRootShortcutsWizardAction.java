/*
 * Creates shortcuts in the product's install folder for listed components and keeps a record of
 * them in AllShortcuts.dat inside the uninstaller folder. execute loads that record and picks
 * Windows or Mac services. Then, for each entry of an installed component, it removes any old
 * shortcut and creates a new one. On Windows the link is made on the all-users desktop and then
 * moved into the install folder as name.lnk. Each created shortcut is added to the record, which
 * is written back in UTF-8 at the end; build packages the services and bundles execute needs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.desktop.DesktopService;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class CreateRootShortcutsWizardAction extends WizardAction
{
	/**
	 * Each entry has the form "componentID|command|name", optionally with a fourth "|parameter"
	 * part; entries with any other part count are skipped. The empty default means execute creates
	 * nothing when this is unset.
	 */
	private String[] shortcuts = new String[0]; 
	/**
	 * Accumulated record text, reset at the start of each execute and then seeded from
	 * AllShortcuts.dat.
	 */
	private String allCreatedShortcuts = "";

	public void execute(WizardBeanEvent event) 
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll)(wizardBean);
		if (gsLogAll != null)
			gsLogAll.log("CreateRootShortcutsWizardAction (" + getBeanId() + ")");		
		
		String Path = "";

		//first read the previously created shortcuts saved in the AllShortcuts.dat file
		allCreatedShortcuts = "";
		try 
        {
            StringBuffer buffer = new StringBuffer();

            // If the record file is missing or unreadable, the catch leaves the record empty and
            // the final write starts a new file.
            Path = resolveString("$P(absoluteInstallLocation)");
            Path += resolveString("/"+getUninstallerFolderName()+"/AllShortcuts.dat");
            FileInputStream fis = new FileInputStream(Path);
            
            //Construct BufferedReader from InputStreamReader
            InputStreamReader isr = new InputStreamReader(fis,"UTF8");
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }
            in.close();
            allCreatedShortcuts = buffer.toString();

        } catch (IOException ex) 
        {
        }    

        //look up the common desktop folder in the registry
        GSWinRegistryUtilsService gswrs = null;
        String AllUserDesktopFolder = "";
        int wow64Mode = 1;
        // wow64Mode becomes 2 only when the "wow64mode64keywizardaction" bean exists; it is passed
        // to the Common Desktop registry lookup.
        if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
        	wow64Mode = 2;

        DesktopService dservice = null;
        GSMacFileUtilsService mfService = null;
        if (!OS.isMacOSX())
        {
            try
            {
                gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME,this);
                // The common desktop path is needed later to find the .lnk file that
                // createDesktopItem writes there.
                AllUserDesktopFolder = gswrs.getRegistryValue(3,wow64Mode,"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders","Common Desktop",true);            

                // If a service lookup fails, dservice may stay null, and every Windows shortcut is
                // then skipped in the loop.
                dservice = (DesktopService) getService("desktopService"); 
            }
            catch(ServiceException gssex) 
            {
                logEvent(this,"err",gssex);
            }
            catch(GSServiceException gssex)
            {   
                logEvent(this,"err",gssex);
            }
        }
        else
        {
            try
            {
                // A failed lookup leaves mfService null, which skips Mac shortcut creation without
                // logging.
                mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME,this);
            }
            catch(GSServiceException gssex)
            {   
            }
            
        }
        
		for (int i = 0; i < this.shortcuts.length; i++)
		{
            //create desktop shortcuts
            String[] parts = this.shortcuts[i].split("\\|");
		
			if (parts.length != 3 && parts.length != 4)
				continue;
		
			String componentID = parts[0];
	
			String command = parts[1];
			String name = parts[2];
			String parameter = "";
	        if (parts.length == 4)
	        		parameter = parts[3];
	        
	        // Skips components that are not installed or whose status lookup fails.
	        if (!IsComponentInstalled(componentID))
	        		continue;
	        
	        if (!OS.isMacOSX())
	        {
	            if (dservice == null)
	            	continue;
	            String commandFullPath = resolveString(command);
	            commandFullPath = commandFullPath.replace("/","\\");
	                
                String comment = "";
                // The extension is checked case-insensitively on the unresolved command, so the
                // guide.pdf example uses the commentOpen string. The comment becomes the desktop
                // item title and therefore the .lnk file name.
                if (command.toLowerCase().endsWith(".htm") || command.toLowerCase().endsWith(".html") || command.toLowerCase().endsWith(".pdf"))
                	comment = resolveString("$L(GR_Strings, ShortcutDesktop.commentOpen, " + name + ")");
                else
                	comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + name + ")");
                
	            String workingDirectory = commandFullPath;
	            int pos = workingDirectory.lastIndexOf('\\');
	            // Keeps everything before the last backslash, e.g. "C:\App\bin\tool.exe" gives
	            // "C:\App\bin". The resolved command must contain a separator, or substring
	            // throws.
	            workingDirectory = workingDirectory.substring(0, pos);

	            // Removing the old item first lets a rerun replace a shortcut with the same title;
	            // failures, such as when none exists, are ignored.
	            try
	            {
		            //we first delete the existing one
		            dservice.removeDesktopItem("$AllUsersDesktop$","",comment);
	            }
	            catch(ServiceException gssex) 
	            {
	            }

	            try
	            {
		            dservice.createDesktopItem("$AllUsersDesktop$","",comment, commandFullPath,parameter, "", workingDirectory, null);
	
		            // The created file is named after the comment title, so it is found in the
		            // common desktop folder and moved to the install folder under the shortcut's
		            // own name, replacing any older file of that name.
		            File file = new File(AllUserDesktopFolder+"\\"+comment+".lnk");
		            File renamefile = new File( resolveString("$P(absoluteInstallLocation)")+"\\"+name+".lnk");
	
		            if(renamefile.exists())
		            	renamefile.delete();
		            file.renameTo(renamefile);
	            
		            if (gsLogAll != null)
		                gsLogAll.log("CreateRootShortcutsWizardAction (" + getBeanId() + "): link: comment: " + comment + " commandFullPath: " + commandFullPath + " file: " + file.getAbsolutePath() + " renamefile: " + renamefile.getAbsolutePath());
	                
	                // An entry is recorded only after createDesktopItem returns without a
	                // ServiceException.
	                this.addToAllCreatedShortcuts("root",name,commandFullPath,parameter);
	            }
	            catch(ServiceException gssex) 
	            {
	            }	            
	        }
	        else
	        {
	        	String commandFullPath = resolveString(command);
	        	if(mfService != null)
	            {
	            	try
	                {
	            		// A failure while removing an old Mac shortcut is ignored, so creation is
	            		// still attempted.
	            		mfService.removeShortcutItem(name, resolveString("$P(absoluteInstallLocation)"));
	                } catch (IOException ioex)
	                {
	                	
	                } catch (Throwable th)
	                {
	                	
	                }
	            	
		        	try
		    		{
		            	mfService.createShortcutItem(name, commandFullPath, resolveString("$P(absoluteInstallLocation)"));
		                if (gsLogAll != null)
		                    gsLogAll.log("CreateRootShortcutsWizardAction (" + getBeanId() + "): link: commandFullPath: " + commandFullPath + " path: " + resolveString("$P(absoluteInstallLocation)"));
		                // Mac entries are recorded with type "root" and the resolved command, the
		                // same as Windows entries.
		                this.addToAllCreatedShortcuts("root",name,commandFullPath,parameter);
		    		}
		    		catch(IOException ioex)
		    		{   
		                logEvent(this,"err",ioex);
		    		} catch (Throwable th)
	                {
	                	
	                }
	            }
	        }
            
            
		}   

		try 
        {
            // The record goes back to the path it was read from, overwriting it with the merged
            // text so earlier entries persist alongside new ones.
            Path = resolveString("$P(absoluteInstallLocation)");
            Path += resolveString("/"+getUninstallerFolderName()+"/AllShortcuts.dat");

            File dest = new File(Path);

            FileOutputStream out = new FileOutputStream(dest);

            //write the created shortcuts back in UTF-8
            OutputStreamWriter osw = new OutputStreamWriter(out,"UTF8");
            
            osw.write(allCreatedShortcuts, 0, allCreatedShortcuts.length() );
            
            osw.close();
            out.close();
        } catch (IOException ex) 
        {
            logEvent(this,"err",ex);
        }    

	}
	
	/**
	 * Adds "<type><name><command><parameters>", joined to earlier entries with "|". For example,
	 * ("root","Guide","C:\App\docs\guide.pdf","") adds "<root><Guide><C:\App\docs\guide.pdf><>".
	 * An entry already present as a substring is not added again, so reruns do not duplicate
	 * records.
	 */
	private void addToAllCreatedShortcuts(String type, String name, String command, String parameters)
	{
		String toAdd = "<"+type+">";
		toAdd += "<"+name+">";
		toAdd += "<"+command+">";
        toAdd += "<"+parameters+">";

		if(allCreatedShortcuts.indexOf(toAdd) == -1)
		{
			if(allCreatedShortcuts.equals(""))
				allCreatedShortcuts = toAdd;
			else
				allCreatedShortcuts += "|"+toAdd;
		}
	}
	
	/**
	 * Returns the uninstaller archive's folder name from the product tree, relative to
	 * absoluteInstallLocation, or "" on ServiceException.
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
	 * Reads the component's "installed" property from /product.xml and returns false when the
	 * product service fails.
	 */
	private boolean IsComponentInstalled(String componentID)
	{		
		try
		{
			ProductService ps = (ProductService) this.getService("productService");
			Boolean Installed = (Boolean) ps.getProductBeanProperty("/product.xml", componentID, "installed");
			return Installed.booleanValue();
		} catch (ServiceException e)
		{
			return false;
		}
	}

    /**
     * Declares the product and desktop services, the GR_Strings bundle used by the $L comment
     * lookups, and the OS helper class. It then registers either the registry service or the Mac
     * file service, chosen by OS.isMacOSX() during build. An IOException while packing bundles or
     * classes skips the rest of the block, including service registration.
     */
    public void build(WizardBuilderSupport support) 
    {
    	support.putRequiredService("productService");
		support.putRequiredService("desktopService");
		
		try
		{
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			//putting the services, used by the wizard action
			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());
            if (!OS.isMacOSX())
            {
    	        try
    	        {   
    	            GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME,support);
    	        }
    	        catch(GSServiceException gssex)
    	        {   
    	            logEvent(this,"err",gssex);
    	        }
            }
	        if (OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(),support);
                }
                catch(GSServiceException gssex)
                {   
                    logEvent(this,"err",gssex);
                }
            }
		} catch (IOException ioex)
		{
			logEvent(this,"err",ioex);
		}
	        	        
    }

    public String[] getShortcuts()
    {        
        return shortcuts;    
    }
    
    public void setShortcuts(String[] shortcuts)
    {        
        this.shortcuts = shortcuts;
    }
    
}
