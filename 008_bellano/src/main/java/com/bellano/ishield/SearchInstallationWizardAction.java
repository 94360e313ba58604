package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Wizard action class to determine installation location of ArchiCAD
 */
public class SearchInstallationWizardAction extends WizardAction {
    
    /**
     * String (displayable) representation of installastion location
     */
    private String visibleInstallationLocation = "";
    
    /**
     * String (non-displayable) representation of installastion location
     */
    private String installationLocation = "";
    
    /**
     * Program Version menu name.
     */
    private String programVersionFolder = "";
    
    /**
     * Method for ArchiCAD folder search on Windows (by Registry Key),
     * or on Mac OS X (by Preferences property list txt in User directory)
     */
    public void execute(WizardBeanEvent event) {
        // An empty version folder would yield a registry key or plist name with no version in it,
        // so the search is skipped and both locations keep their current values.
        if ( programVersionFolder.length() == 0 )
            return;
        
        if(!OS.isMacOSX()){     // WIN
            try {
                Win32RegistryService wrs = (Win32RegistryService) getService("win32RegistryService");
                
                String key = "SOFTWARE\\Bellano\\ArchiCAD\\" + programVersionFolder;
                
                // Read the installation path from the registry.
                installationLocation = wrs.getStringValue(
                        3,
                        key,
                        "",
                        false
                        );
                
                // Only a path that exists is accepted; otherwise installationLocation is cleared
                // and visibleInstallationLocation keeps its previous value.
                File lastStartedFile = new File(installationLocation);
                if ( lastStartedFile.exists() ){
                    // For example, "C:\Program Files\ArchiCAD\ArchiCAD.exe" becomes "C:\Program
                    // Files\ArchiCAD".
                    installationLocation = installationLocation.substring(0, installationLocation.lastIndexOf('\\'));
                    visibleInstallationLocation = installationLocation;
                }
                else
                    installationLocation = "";
            }
            catch (ServiceException se) {
                // If the registry service fails, both locations keep their previous values.
                return;
            }
        }//WIN-end
        else{
            String bufferXml = "";
            
            // in $HOME/Library/Preferences
            String path = resolveString( "$D(home)" );
            // For example, this gives
            // "<home>/Library/Preferences/com.bellano.<programVersionFolder>.plist".
            path = path + "/Library/Preferences/com.bellano."+programVersionFolder+".plist";
            
            // read the entire file to a string
            Reader in = null;
            try {
                StringBuffer buffer = new StringBuffer();
                FileInputStream fis = new FileInputStream( path );
                InputStreamReader isr = new InputStreamReader( fis, "UTF8" );
                in = new BufferedReader(isr);
                int ch;
                while ((ch = in.read()) > -1) {
                    buffer.append((char)ch);
                }
                in.close();
                bufferXml = buffer.toString();
            } catch (IOException ex) {
                // If the file is missing or unreadable, both locations stay unchanged.
                return;
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { }
                }
            }
            
            //Get the last started path
            int pos = bufferXml.indexOf("<key>Last Started Path</key>");
            if ( pos == -1 )  return;
            
            // 28 is the length of "<key>Last Started Path</key>", so the search starts right after
            // the key and takes the first "<string>" that follows it.
            pos = bufferXml.indexOf( "<string>", pos + 28 );
            if ( pos == -1 )  return;
            
            // 8 is the length of "<string>", so pos now points at the first character of the
            // value.
            pos += 8;
            int posend = bufferXml.indexOf( "</string>", pos );
            if ( posend == -1 )  return;
            
            // The value is taken as raw text, so XML entities such as "&amp;" are not decoded.
            installationLocation = bufferXml.substring(pos, posend);
            
            File lastStartedFile = new File(installationLocation);
            if ( lastStartedFile.exists() ){
                //cut the path back to the containing folder
                installationLocation = installationLocation.substring( 0, installationLocation.lastIndexOf('/'));
                // Only the visible form is HFS-style; it stays unconverted when the Mac file utils
                // service could not be obtained.
                visibleInstallationLocation = toHfsStylePath( installationLocation );
            }
            else
                installationLocation = "";
        }//MAC-end
    }
    
    
    //~ Getters / Setters *********************************************************************
    
    /**
     * Sets the String (non-visable) representation of installastion location.
     *
     * @param installationLocation Representation of ArchiCAD installation location destination
     */
    public void setInstallationLocation(String installationLocation) {
        this.installationLocation = installationLocation;
    }
    
    /**
     * Gets the String (non-visable) representation of installastion location.
     *
     * @return String that representing ArchiCAD installation location destination
     */
    public String getInstallationLocation(){
        return installationLocation;
    }
    
    /**
     * Sets the String (visable) representation of installastion location.
     *
     * @param visibleInstallationLocation Representation of ArchiCAD installation location destination
     */
    public void setVisibleInstallationLocation(String visibleInstallationLocation) {
        this.visibleInstallationLocation = visibleInstallationLocation;
    }
    
    /**
     * Gets the String (visable) representation of installastion location.
     *
     * @return String that representing ArchiCAD installation location destination
     */
    public String getVisibleInstallationLocation(){
        return visibleInstallationLocation;
    }
    
    /**
     * Sets Program version menu name string value.
     *
     * @param programVersionFolder Representation of program version name
     */
    public void setProgramVersionFolder(String programVersionFolder) {
        this.programVersionFolder = programVersionFolder;
    }
    
    /**
     * Gets Program version menu name string value.
     *
     * @return String that representing program version name
     */
    public String getProgramVersionFolder(){
        return programVersionFolder;
    }
    
    //~ Private methods ***********************************************************************
    
    /*
     * Converts POSIX path to HFS style
     *
     * @param String POSIX style path
     * @return String HFS style path
     */
    private String toHfsStylePath(String path)
    {
        // Returns the path unconverted when the service lookup fails; the error is only logged.
        GSMacFileUtilsService mfService = null;
        
        try {
            mfService =
                    (GSMacFileUtilsService) GSServiceManager.getServiceManager().
                    getService( GSMacFileUtilsService.class.getName(), this );
            
        } catch ( GSServiceException gssex ) {
            logEvent(this, "err", gssex);
        }
        
        if (mfService != null)
            return mfService.toHfsStylePath( path );
        else
            return path;
    }
    
    
    /**
     * Registers the services, resource bundles and classes that execute and toHfsStylePath use at
     * run time.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("win32RegistryService");
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
        
        try {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses(support);
            
            // OS is packaged because execute calls OS.isMacOSX() at run time.
            support.putClass(com.bellano.util.OS.class.getName());
            
            //From this point only MAC
            if (OS.isMacOSX()){
                
                // add fileUtilsService for Mac
                try {
                    // Added only when OS.isMacOSX() is true while building.
                    GSServiceManager.getServiceManager().
                            putService( GSMacFileUtilsService.class.getName(), this, support );
                } catch ( GSServiceException gssex ) {
                    logEvent(this, "err", gssex);
                }
            } //only if MAC
            
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }
    
}
