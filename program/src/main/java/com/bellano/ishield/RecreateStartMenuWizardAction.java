/*
 * Rebuilds all-users Start menu shortcuts whose targets lie inside the install location and end
 * with one of the configured names. execute reads the Start menu folder name recorded under the
 * install location and resolves the all-users programs folder from the registry. For each name, it
 * scans that folder's .lnk files through GSWinDesktopService and deletes and recreates the first
 * match through DesktopService. Each outcome goes to a log file, and the status description is set
 * only when no setup step returned early.
 */
package com.bellano.ishield;

import com.bellano.io.win32.ShellLink;
import com.bellano.ishield.services.GSWinDesktopService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class RecreateStartMenuWizardAction extends WizardAction
{
    private String description = "";
    private String[] names = new String[0];
    private String  logFile = "";

    public void execute (WizardBeanEvent event)
    {
        String installedStartMenuFolder = getInstalledStartMenuFolder();
        // An empty result means the marker file is missing, unreadable or empty; the action then
        // does nothing, not even setting the status description.
        if(installedStartMenuFolder.equals(""))
            return;

        //init desktopService
        DesktopService dservice = null;
        try {
          dservice = (DesktopService)getService("desktopService");
        } catch(ServiceException gssex){
        }
        if(dservice==null){
            return;
        }
        //init desktopService end

        // wow64Mode 
        int wow64Mode = 1;
        {
            // The mere presence of this wizard bean selects mode 2 instead of 1 for the registry
            // read below.
            if(getWizardTree().findWizardBean("wow64mode64keywizardaction")!=null)
              wow64Mode = 2;          
        }

        //AllUsersPrograms init start
        String AllUserProgramFolder = "";
        try
        {
            GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
            // A GSServiceException from the service lookup or the registry read ends the action
            // before any shortcut is touched.
            AllUserProgramFolder = gswrs.getRegistryValue(3,wow64Mode,"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders","Common Programs",true);
        }
        catch (GSServiceException gssex)
        {            
            return;
        }
        //AllUsersPrograms init end

        {
            GSWinDesktopService gsWinDesktopService = null;
            try {     
              gsWinDesktopService = (GSWinDesktopService)GSServiceManager.getServiceManager().getService(GSWinDesktopService.class.getName(), this);
            }
            catch(GSServiceException gssex2){
                return;
            }

            String installationLocation = resolveString("$P(absoluteInstallLocation)");
            GSLogFile gsLogFile = GSLogFileFactory.getLogFile(new File(resolveString(logFile)));
            int len = names.length;
            // Each configured name gets its own pass over a fresh listing of the Start menu
            // folder; a missing or unreadable folder gives an empty listing, so the name is logged
            // as skipped.
            for (int i = 0; i < len; i++) {
                File folder = new File(AllUserProgramFolder+"/"+installedStartMenuFolder);
                File[] listOfLnkFiles = folder.listFiles();
                if(listOfLnkFiles==null)
                    listOfLnkFiles = new File[0];
                boolean recreated = false;
                for(int j=0;j<listOfLnkFiles.length;j++){
                    if(listOfLnkFiles[j].getName().toLowerCase().endsWith(".lnk")){
                        // A link that fails to resolve throws IOException, which is ignored so the
                        // next file is tried.
                        try{
                            ShellLink gsShellLink = gsWinDesktopService.resolveShellLink(listOfLnkFiles[j]);
                            String linkPath = gsShellLink.getTarget();
                            // A target matches when it is longer than the install location, starts
                            // with it and ends with the name, both ignoring case: with location
                            // C:\App, C:\App\bin\tool.exe matches "tool.exe".
                            if(linkPath.length()>installationLocation.length()&&linkPath.substring(0,installationLocation.length()).compareToIgnoreCase(installationLocation)==0&&linkPath.toLowerCase().endsWith(names[i].toLowerCase())){
                                try {
                                    String name = listOfLnkFiles[j].getName();
                                    // The desktop item name is the link file name without its last
                                    // extension, so "Tool.lnk" gives "Tool"; both remove and
                                    // create use it.
                                    name = name.substring(0, name.lastIndexOf("."));                                
                                    dservice.removeDesktopItem("$AllUsersPrograms$", installedStartMenuFolder, name);


                                    String commandFullPath = linkPath;
                                    // Forward slashes become backslashes so that the working
                                    // directory is everything before the last backslash:
                                    // C:/App/bin/tool.exe gives C:\App\bin.
                                    commandFullPath = commandFullPath.replace("/","\\");

                                    String workingDirectory = commandFullPath;
                                    int pos = workingDirectory.lastIndexOf('\\');
                                    workingDirectory = workingDirectory.substring(0,pos);
                                    String args = "";

                                    String iconFile = "";

                                    dservice.createDesktopItem("$AllUsersPrograms$", installedStartMenuFolder, name, commandFullPath, args,iconFile, workingDirectory, null);
                                    gsLogFile.log(resolveString("$L(GR_Strings, HotfixLogStartMenuRecreateSuccess.message, "+names[i]+")"));
                                    recreated = true;
                                    // Only the first matching link per name is recreated; on a
                                    // ServiceException the loop also stops for this name.
                                    break;
                                } catch (ServiceException se) {
                                    gsLogFile.log(resolveString("$L(GR_Strings, HotfixLogStartMenuRecreateFailed.message, "+names[i]+")"));
                                    break;
                                }
                            }
                        }catch(IOException iex){
                        }
                    }
                }
                // Logged when no link matched or when recreation failed, since recreated is set
                // only after createDesktopItem succeeds.
                if(!recreated){
                    gsLogFile.log(resolveString("$L(GR_Strings, HotfixLogStartMenuRecreateSkipped.message, "+names[i]+")"));
                }
            }
        }
        getState().setStatusDescription(resolveString(description));

    }

    /**
     * Returns the whole content of Uninstall.AC/StartMenu.dat under the install location, read as
     * UTF-8 and used as the folder name as is, or "" when the file is absent or reading fails.
     */
    private String getInstalledStartMenuFolder(){
        try
        {
            StringBuffer str = new StringBuffer();
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path += "/Uninstall.AC/StartMenu.dat";
            if(!(new File(Path)).exists())
                return "";
            FileInputStream stream = new FileInputStream(Path);
            InputStreamReader reader = new InputStreamReader(stream,"UTF8");
            Reader in = new BufferedReader(reader);

            int ch;
            while ((ch = in.read()) > -1) {
                str.append((char)ch);
            }
            in.close();
            return str.toString();

        } catch (IOException gsException)
        {
            return "";
        }
    }



    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public String[] getNames()
    {
        return names;
    }

    public void setNames(String[] names)
    {
        this.names = names;
    }

    public void setLogFile(String logFile)
    {
        this.logFile = logFile;
    }

    public String getLogFile()
    {
        return logFile;
    }

    /**
     * Declares the desktop service and the log file and service manager classes this action needs
     * at install time; a failure to register them is only logged.
     */
    public void build(WizardBuilderSupport wizardbuildersupport)
    {
        super.build(wizardbuildersupport);
        wizardbuildersupport.putRequiredService("desktopService");        
        try {
            wizardbuildersupport.putClass(GSAbstractFiles.class.getName());
            wizardbuildersupport.putClass(GSLogFileFactory.class.getName());
            wizardbuildersupport.putClass(GSLogFile.class.getName());
            GSServiceManager.putClasses(wizardbuildersupport);
            try{
                GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME,wizardbuildersupport);
                GSServiceManager.getServiceManager().putService(GSWinDesktopService.class.getName(),wizardbuildersupport);
            } catch(GSServiceException gssex){
                logEvent( this, "err", gssex );
            }
        } catch(java.io.IOException ioex){
            logEvent(this, "err", ioex);
        }
    }
}
