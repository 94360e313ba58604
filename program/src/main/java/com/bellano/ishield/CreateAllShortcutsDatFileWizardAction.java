/*
 * Records which installer shortcuts were actually created and writes them to two files in the
 * uninstaller folder under the install location. execute finds the shortcut panel bean in the
 * wizard tree and walks its shortcuts from last to first. Commands that start with the
 * install-location variable are rewritten to point at their component's own install location, and
 * selected desktop, quick-launch or dock shortcuts are recorded. Root and start-menu entries from
 * otherShortcuts are then added for installed components. Two string fields collect the results
 * during execute: ids go to Shortcut.dat and full records go to AllShortcuts.dat as UTF-8. build
 * declares the services, bundles and classes that execute needs at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

public class CreateAllShortcutsDatFileWizardAction extends WizardAction
{

    /**
     * Each entry is expected as "type|componentID|command|name". Entries that do not split into
     * exactly four parts are skipped, and only the types "root" and "startmenu" are acted on. The
     * default empty array makes that loop in execute do nothing.
     */
    private String[] otherShortcuts = new String[0];
    /**
     * Holds "<id>" tokens joined with no separator, for example "<a><b>". It is reset at the start
     * of each execute and written to Shortcut.dat.
     */
    private String createdShortcuts = "";
    /**
     * Holds "<type><name><command><parameters>" records separated by "|". It is reset at the start
     * of each execute and written to AllShortcuts.dat.
     */
    private String allCreatedShortcuts = "";


    /**
     * The steps run in a fixed order: collect panel shortcuts, write Shortcut.dat, add
     * otherShortcuts entries, write AllShortcuts.dat. As a result, Shortcut.dat never contains
     * root or start-menu entries.
     */
    public void execute(WizardBeanEvent event)
    {
        String path = "";
	// Both accumulators are cleared here so a second run does not keep entries from the first;
	// otherShortcuts is not cleared.
	createdShortcuts = "";
        allCreatedShortcuts = "";

        // look for GS Shortcut panel and get Shortcuts
        Platform platform = Platform.currentPlatform;
        // Any platform whose name is not exactly "Mac OS X" takes the Windows branch below.
        boolean currentPlatformWindows = (platform.getName().compareTo("Mac OS X") != 0);

        WizardBean mywizard;
	// If no bean has this id, mywizard is null and getShortcuts on the next lines throws a
	// NullPointerException.
	mywizard = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
	ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)mywizard;
        ShortcutBellano shortcuts[] = shortcutPanelBellano.getShortcuts();

        if(currentPlatformWindows)
        {
            try
            {
                // If this lookup throws, the catch at the end of the Windows branch skips the
                // whole loop. No desktop or quick-launch entries are recorded, but both files are
                // still written.
                GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)(GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this));
                String platformSign = "";

                //Check if product 32 bit stub installation is going on on 64 bit platform
                if (product32OnPlatform64(gswrs) == true)
                    platformSign = " (x86)";

                int iLen = shortcuts.length;
                // Walks from the last shortcut to the first, so records appear in reverse panel
                // order.
                for (int i = iLen-1 ; i >= 0; i--)
		{
                    if (shortcuts[i].isVisible())
                    {
                        if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP)
                        {
                            // desktop shortcut
                            String commandOriginal = shortcuts[i].getCommand();
                            // The id is turned into a component id: "shortcuticondesktop_app_1"
                            // becomes "component_app_1", and cutting at the last "_" gives
                            // "component_app". An id with no "_" makes substring throw, because
                            // lastIndexOf returns -1.
                            if(commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                            {
                                try
                                {
                                    String componentID = shortcuts[i].getId();
                                    componentID = componentID.replaceAll("shortcuticondesktop", "component");

                                    int pos = componentID.lastIndexOf("_");
                                    componentID=componentID.substring(0, pos);

                                    ProductService ps = (ProductService)getService("productService");
                                    String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                    // With location "C:\P\Comp" and command
                                    // "$P(absoluteInstallLocation)/bin/a.exe", the new command is
                                    // "C:\P\Comp/bin/a.exe". An empty location leaves the command
                                    // unchanged, so resolveString later fills in the general
                                    // install location.
                                    if(componentInstallLocation.length() > 0)
                                    {
                                        // 27 is the length of "$P(absoluteInstallLocation)"
                                        String commandModified = componentInstallLocation + commandOriginal.substring(27);

                                        shortcuts[i].setCommand(commandModified);
                                    }
                                } catch(ServiceException ex){}
                            }

                            // resolveString expands the remaining variables, and the slashes are
                            // then turned into Windows backslashes, giving "C:\P\Comp\bin\a.exe"
                            // in the example above.
                            String command = resolveString(shortcuts[i].getCommand());
                            command = command.replace('/','\\');

                            //Remove last backslash chaarcter and characters beginning from there from command to generate working directory
                            String workingDirectory = command;
                            // A command with no backslash makes lastIndexOf return -1, and
                            // substring then throws.
                            int pos = workingDirectory.lastIndexOf('\\');
                            workingDirectory=workingDirectory.substring(0, pos);

                            // Visible but unselected shortcuts are not recorded.
                            if (shortcuts[i].isSelected() == true)
                            {
                                addToCreatedShortcuts(shortcuts[i].getId());
                                // Example: display name "App" on a 32-bit product on 64-bit
                                // Windows gives the record "<desktop><App
                                // (x86)><C:\P\Comp\bin\a.exe><params>".
                                addToAllCreatedShortcuts("desktop" , shortcuts[i].getDisplayName() + platformSign , command , shortcuts[i].getParameters() );
                            }
                        }
                        else if (shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH)
                        {
                            // quick launch shortcut
                            String commandOriginal = shortcuts[i].getCommand();
                            // This is the same component-location rewrite as the desktop branch.
                            // replaceAll only changes ids that contain "shortcuticondesktop".
                            if(commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                            {
                                try
                                {
                                    String componentID = shortcuts[i].getId();
                                    componentID = componentID.replaceAll("shortcuticondesktop", "component");

                                    int pos = componentID.lastIndexOf("_");
                                    componentID=componentID.substring(0, pos);

                                    ProductService ps = (ProductService)getService("productService");
                                    String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                    if(componentInstallLocation.length() > 0)
                                    {
                                        String commandModified = componentInstallLocation + commandOriginal.substring(27);

                                        shortcuts[i].setCommand(commandModified);
                                    }
                                } catch(ServiceException ex){}
                            }

                            String command = resolveString(shortcuts[i].getCommand());
                            command = command.replace('/','\\');

                            // Builds a localized string from the GR_Strings bundle, with the
                            // display name passed as the argument.
                            String description = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
                            description = description + platformSign;

                            //Remove last backslash chaarcter and characters beginning from there from command to generate working directory
                            String workingDirectory = command;
                            int pos = workingDirectory.lastIndexOf('\\');
                            workingDirectory=workingDirectory.substring(0, pos);

                            if (shortcuts[i].isSelected() == true)
                            {
                                addToCreatedShortcuts(shortcuts[i].getId());
                                // Quick-launch records use the type "quicklaunch" and also carry
                                // the " (x86)" suffix when it applies.
                                addToAllCreatedShortcuts("quicklaunch" , shortcuts[i].getDisplayName() + platformSign , command , shortcuts[i].getParameters());
                            }
                        }
                    }
		}
            } catch(GSServiceException gssex)
            {
            }
        }
	else if (!currentPlatformWindows)
	{
            // The Mac branch does not convert slashes and adds no platform suffix.
            int iLen = shortcuts.length;
            for (int i = iLen-1 ; i >= 0; i--)
            {
                if (shortcuts[i].isVisible())
                {
                    if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP)
                    {
                        String commandOriginal = shortcuts[i].getCommand();
                        if(commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                        {
                            try
                            {
                                String componentID = shortcuts[i].getId();
                                componentID = componentID.replaceAll("shortcuticondesktop", "component");

                                int pos = componentID.lastIndexOf("_");
                                componentID=componentID.substring(0, pos);

                                ProductService ps = (ProductService)getService("productService");
                                String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                if(componentInstallLocation.length() > 0)
                                {
                                    String commandModified = componentInstallLocation + commandOriginal.substring(27);

                                    shortcuts[i].setCommand(commandModified);
                                }
                            } catch(ServiceException ex){}
                        }

                        // The command is resolved but keeps its forward slashes.
                        String command = resolveString(shortcuts[i].getCommand());

	 		GSMacFileUtilsService mfService = null;
			try
			{
                            // The Mac file service is only checked for availability. If the lookup
                            // fails, this desktop shortcut is not recorded, and the lookup is
                            // repeated for each desktop shortcut.
                            mfService = (GSMacFileUtilsService)(GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this));
			}catch(GSServiceException gssex)
		        {
		        }
                        if (mfService != null)
                        {
                            if (shortcuts[i].isSelected() == true)
                            {
                                addToCreatedShortcuts(shortcuts[i].getId());
                                addToAllCreatedShortcuts("desktop" , shortcuts[i].getDisplayName() , command , shortcuts[i].getParameters());
                            }
                        }
                    }
                    else if (shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH)
                    {

                        String gsDockIconInstallationId = shortcuts[i].getId();
                        // Drops the first 19 characters of the id and adds the prefix
                        // "gsdockiconinstallation". Example: a 19-character prefix followed by
                        // "_x" becomes "gsdockiconinstallation_x". An id shorter than 19
                        // characters makes substring throw.
                        gsDockIconInstallationId = gsDockIconInstallationId.substring(19);
                        gsDockIconInstallationId = "gsdockiconinstallation" + gsDockIconInstallationId;


                        mywizard = getWizardTree().findWizardBean(gsDockIconInstallationId);

                        // A dock shortcut is recorded only when the matching dock-icon bean exists
                        // in the wizard tree and the shortcut is selected.
                        if (mywizard != null && shortcuts[i].isSelected() == true)
                        {
                            addToCreatedShortcuts(shortcuts[i].getId());
                            addToAllCreatedShortcuts("dock" , shortcuts[i].getDisplayName() , resolveString(shortcuts[i].getCommand()) , shortcuts[i].getParameters());
                        }
                    }
                }
            }
	}



        // write data to Shortcut.dat
        try
        {
            path = resolveString("$P(absoluteInstallLocation)");
            // Example: install location "/Apps/P" and uninstaller folder "Uninstall" give
            // "/Apps/P/Uninstall/Shortcut.dat". An empty folder name gives
            // "/Apps/P//Shortcut.dat".
            path = path + resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
            File dest = new File(path);
            // The file is overwritten on each run. Write errors are logged, and the file may be
            // missing or stale afterwards.
            FileOutputStream out = new FileOutputStream(dest);

            int length = createdShortcuts.length();
            // getBytes uses the platform default charset, unlike AllShortcuts.dat, which is
            // written as UTF-8.
            out.write(createdShortcuts.getBytes(), 0, length);
            out.close();
        } catch (IOException ex){
            logEvent(this, "err", ex);
        }


        // startmenu and root shortcuts

        String[] parts;
        String type;
        String componentID;
        String command;
        String name;


        for(int i = 0; i<otherShortcuts.length; i++)
        {
            // The pipe is escaped because split takes a regular expression, in which a bare "|"
            // means alternation. Example:
            // "root|component_app|$P(absoluteInstallLocation)/a.exe|App" gives four parts.
            parts = otherShortcuts[i].split("\\|");
            if(parts.length == 4)
            {
                type = parts[0];
                componentID = parts[1];
                command = parts[2];
                name = parts[3];

                if(type.equals("root"))
                {
                    // Only components whose "installed" property is true produce a record. Service
                    // errors count as not installed.
                    if(IsComponentInstalled(componentID) == true)
                    {
                    	// This check uses OS.isMacOSX, whereas the panel loop above decided the
                    	// platform by its name.
                    	if(OS.isMacOSX()==false) //windows
                        {
                            String commandFullPath = resolveString(command);
                            commandFullPath = commandFullPath.replace("/", "\\");

                            //Remove last backslash chaarcter and characters beginning from there from command to generate working directory
                            String workingDirectory = commandFullPath;
                            int pos = workingDirectory.lastIndexOf('\\');
                            workingDirectory=workingDirectory.substring(0, pos);

                            // Root and start-menu records always carry empty parameters, which
                            // gives the record "<root><App><C:\P\a.exe><>".
                            addToAllCreatedShortcuts("root" , name , commandFullPath , "");
                        }
                        else //Mac OS X
                        {
                            String commandFullPath = resolveString(command);                            

                            addToAllCreatedShortcuts("root" , name , commandFullPath , "");
                        }
                    }
                }
                else if(type.equals("startmenu"))
                {
 		    if(IsComponentInstalled(componentID) == true)
                    {
                        // There is no platform check in this branch, so slashes become backslashes
                        // on every platform.
                        String commandFullPath = resolveString(command);
                        commandFullPath = commandFullPath.replace("/", "\\");

                        //Remove last backslash chaarcter and characters beginning from there from command to generate working directory
                        String workingDirectory = commandFullPath;
                        int pos = workingDirectory.lastIndexOf('\\');
                        workingDirectory=workingDirectory.substring(0, pos);

                        addToAllCreatedShortcuts("startmenu" , name , commandFullPath , "");
                    }
                }
            }
        }

        // write data to AllShortcuts.dat
        try
        {
            path = resolveString("$P(absoluteInstallLocation)");
            path = path + resolveString("/" + getUninstallerFolderName() + "/AllShortcuts.dat");
            File dest = new File(path);
            FileOutputStream out = new FileOutputStream(dest);
            // The explicit "UTF8" charset keeps non-ASCII display names independent of the
            // platform default.
            OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");

            osw.write(allCreatedShortcuts, 0, allCreatedShortcuts.length());
            // Closing the writer also closes the underlying stream, so the second close has no
            // further effect.
            osw.close();
            out.close();
        } catch (IOException ex) {
            logEvent(this, "err", ex);
        }
    }

    /**
     * Reads the boolean "installed" property of the bean with this id from /product.xml. A
     * ServiceException gives false.
     */
    private boolean IsComponentInstalled(String componentID)
    {
        try
        {
            ProductService ps = (ProductService)getService("productService");
            Boolean installed = (Boolean)ps.getProductBeanProperty("/product.xml", componentID, "installed");
            return installed.booleanValue();
        }
        catch(ServiceException ex){}
        return false;
    }
    
    /**
     * Returns true when a 32-bit product is being installed on 64-bit Windows, using two tests
     * described below. Any non-empty registry value read through the service counts as a hit.
     */
    private boolean product32OnPlatform64(GSWinRegistryUtilsService gswrs)
    {
        //1 check wow64mode64keywizardaction and for3264wizardaction, query the registry only if neither exists
        if(getWizardTree().findWizardBean("wow64mode64keywizardaction") == null
                && getWizardTree().findWizardBean("for3264wizardaction") == null)
        {
            // This call is reached only when neither of the two beans is in the wizard tree.
            String value = gswrs.getRegistryValue(3,
                                                  2, 
                                                  "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", 
                                                  "CurrentVersion",
                                                  true);
            
            if(value != null && value.length() > 0) //exists SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion
            {
                return  true;
            }
        }

        //2 check for3264wizardaction and determines whether we have a 32bit stub installation on a 64bit OS where the 32bit we should return with true
        if(getWizardTree().findWizardBean("for3264wizardaction") != null)
        {
            // Looks for ProductVersion.xml in the root of the install location.
            String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/" + "ProductVersion.xml";
            String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");
            // A missing file or tag gives "", which does not equal "WIN32", so the method then
            // returns false.
            if(platform.equals("WIN32"))
            {
                String value = gswrs.getRegistryValue(3,
                                                      2, 
                                                      "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", 
                                                      "CurrentVersion",
                                                      true);

                if(value != null && value.length() > 0) //exists SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Plain text search, not XML parsing: it takes the first "<name>" and the first "</name>"
     * after it. For "<platform>WIN32</platform>", pos moves by 2 + 8 = 10, the length of
     * "<platform>", and the method returns "WIN32". A tag that has attributes is not found.
     */
    private String getProductVersionXmlValue(String path, String valueName)
    {
        String xmlBody = getXmlBody(path);
        int pos = xmlBody.indexOf("<"+valueName+">");
        if(pos != -1)
        {
            pos = pos + 2 + valueName.length();
            int pos2 = xmlBody.indexOf("</"+valueName+">", pos);
            if(pos2 != -1)
            {
                String value = xmlBody.substring(pos, pos2);
                return value;
            }
        }

        return "";
    }
    
    /**
     * Reads the whole file one character at a time using the platform default charset. Any
     * IOException gives "".
     */
    private String getXmlBody(String path)
    {
        String temp = "";

        try
        {
            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;

            while( (ch = in.read()) > -1 )
                buffer.append((char)ch);

            in.close();
            temp = buffer.toString();
        }
        catch (IOException ex)
        {
            temp = "";
        }

        return temp;
    }

    
    /**
     * Writes a three-line AppleScript that tells the Dock to quit, runs it with osascript, waits
     * for it to finish, and then deletes the script. If writing fails, the error is logged and the
     * script is not run.
     */
    protected void restartDock() {
      File f = null;
      PrintWriter writer = null;


      try {
        // The suffix "as" has no dot, so the temp file name simply ends in "as".
        writer = new PrintWriter(
          new BufferedWriter(new FileWriter(f = File.createTempFile("DockRestart", "as")), 8192));
        writer.println("tell application \"Dock\"");
        writer.println("quit");
        writer.println("end tell");
        writer.flush();
      } catch (java.io.IOException ioex) {
        logEvent(this, "err",ioex);
        return;
      } finally {
        if (writer != null) {
          writer.close();
        }
      }
      Process p = null;
      try {
        // Passing an argument array means the temp path is given to osascript as a single
        // argument, without shell parsing.
        p = Runtime.getRuntime().exec(new String[] {"/usr/bin/osascript",
                                                          f.getAbsolutePath()});
      } catch (java.io.IOException ioex) {
        logEvent(this,"err",ioex);
      }
      if (p != null) {
        try {
          // Waiting here keeps the script file in place until osascript has finished with it. An
          // interrupt ends the wait, and the file is then deleted.
          p.waitFor();
        } catch (InterruptedException iex) {
        }
      }
      if (f != null) {
        f.delete();
      }
    }

    

    /**
     * Adds "<id>" only if that exact token is not already present. The brackets stop id "a" from
     * matching inside "<ab>".
     */
    private void addToCreatedShortcuts(String id)
    {

        String toAdd = "<"+id;
        toAdd += ">";

       if (createdShortcuts.indexOf(toAdd) == -1) {
            createdShortcuts += toAdd;
        }
    }

    /**
     * Example: ("desktop", "App", "C:\a.exe", "") gives "<desktop><App><C:\a.exe><>". A record
     * whose text is identical to an existing one is skipped.
     */
    private void addToAllCreatedShortcuts(String type, String name, String command, String parameters)
    {

        String toAdd = "<"+type;
        toAdd += ">";
        toAdd += "<"+name;
        toAdd += ">";
        toAdd += "<"+command;
        toAdd += ">";
        toAdd += "<"+parameters;
        toAdd += ">";

       if (allCreatedShortcuts.indexOf(toAdd) == -1) {
           // The "|" goes only between records, never before the first or after the last.
           if (!allCreatedShortcuts.equals(""))
        	allCreatedShortcuts += "|";
           allCreatedShortcuts += toAdd;
        }
    }


    /**
     * Returns the uninstaller archive's install location from the product tree, which execute
     * appends under the install location. It returns "" when the product service throws.
     */
    private String getUninstallerFolderName(){
        try {
            ProductService service = (ProductService)getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        } catch(ServiceException e) {
        }
        return "";
    }

	/**
	 * Declares the services, bundles and classes that execute uses at run time. The two
	 * OS.isMacOSX checks exclude each other, so only one platform service is attempted per build.
	 */
	public void build(WizardBuilderSupport support) {

		support.putRequiredService("productService");
		support.putRequiredService("desktopService");
                
                try{
                    // An IOException from any step in this block skips the remaining steps,
                    // including service registration, and is logged.
                    support.putResourceBundles("GR_Strings");
                    support.putResourceBundles("com.installshield.product.i18n.ProductResources");

                    GSServiceManager.putClasses(support);

                    support.putClass(com.bellano.util.OS.class.getName());

                    if(!OS.isMacOSX())
                    {
                        try
                        {
                            GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                        }catch(GSServiceException gssex)
                        {
                            logEvent(this, "err", gssex);
                        }
                    }

                    if(OS.isMacOSX()) {

                        try
                        {
                            // The Mac service is registered under its class name, whereas the
                            // Windows service is registered under its NAME constant.
                            GSServiceManager.getServiceManager().putService(
                                     com.bellano.ishield.services.GSMacFileUtilsService.class.getName(), support);
                        }catch(GSServiceException gssex)
                        {
                            logEvent(this, "err", gssex);
                        }
                    }

                }catch(IOException ioex)
                {
                    logEvent(this, "err", ioex);
                }
	}




    public String[] getOtherShortcuts()
    {
        return otherShortcuts;
    }

    public void setOtherShortcuts(String[] otherShortcuts)
    {
        // Stores the given array itself. Passing null makes the loop in execute throw a
        // NullPointerException.
        this.otherShortcuts = otherShortcuts;
    }

}
