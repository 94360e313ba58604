/*
 * Looks for company defaults under the relative folder CompanyDefaults/, using paths taken from up
 * to five wizard panels in a fixed order. The order is two work-environment panels, then the
 * default library, then Translator List.xml, then the translators folder. The checks stop at the
 * first hit. A panel missing from the wizard tree is skipped. If nothing is found and the
 * setupTypes panel holds exactly three setup types, the third one is removed.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;

public class SetAdvancedSetupTypeWizardAction extends WizardAction {
    public void execute(WizardBeanEvent event) {
        // Starts false, so the first check always runs; each later block runs only while nothing
        // has been found.
        boolean foundCompanyDefaults = false;
        
        //if there are custom Profiles and Work environment
        if(!foundCompanyDefaults){
            WizardBean mywizard = getWizardTree().findWizardBean("setworkenvironmentarchicaduserinputpanel");
            if ( mywizard != null ) {
                SetWorkEnvironmentUserInputPanel setworkenvironmentuserinputpanel = (SetWorkEnvironmentUserInputPanel) mywizard;
                
                // The path is relative, so File resolves it against the process working directory;
                // for example, a panel value of "x/y" becomes "CompanyDefaults/x/y".
                String fullDefaultProfilePath = new StringBuffer().append("CompanyDefaults/").
                        append(setworkenvironmentuserinputpanel.getDefaultProfilePath()).
                        toString();
                
                String fullProfilesFolderPath = new StringBuffer().append("CompanyDefaults/").
                        append(setworkenvironmentuserinputpanel.getProfilesFolderPath()).
                        toString();
                
                File defaultProfile = new File(fullDefaultProfilePath);
                File profilesFolder = new File(fullProfilesFolderPath);
                
                // Both the default profile and the profiles folder must exist; one alone does not
                // count as company defaults.
                if(defaultProfile.exists() && profilesFolder.exists())
                    foundCompanyDefaults = true;
            }
        }
        
        
        //if there are custom Profiles and Work environment
        if(!foundCompanyDefaults){
            // This is the same two-path profile test, using the second work-environment panel.
            WizardBean mywizard = getWizardTree().findWizardBean("setworkenvironmentplotmakeruserinputpanel");
            if ( mywizard != null ) {
                SetWorkEnvironmentUserInputPanel setworkenvironmentuserinputpanel = (SetWorkEnvironmentUserInputPanel) mywizard;
                
                String fullDefaultProfilePath = new StringBuffer().append("CompanyDefaults/").
                        append(setworkenvironmentuserinputpanel.getDefaultProfilePath()).
                        toString();
                
                String fullProfilesFolderPath = new StringBuffer().append("CompanyDefaults/").
                        append(setworkenvironmentuserinputpanel.getProfilesFolderPath()).
                        toString();
                
                File defaultProfile = new File(fullDefaultProfilePath);
                File profilesFolder = new File(fullProfilesFolderPath);
                
                if(defaultProfile.exists() && profilesFolder.exists())
                    foundCompanyDefaults = true;
            }
        }
        
        
        //if Default Library is copied
        if(!foundCompanyDefaults){
            WizardBean mywizard = getWizardTree().findWizardBean("setdefaultlibraryuserinputpanel");
            if ( mywizard != null ) {
                SetDefaultLibraryUserInputPanel setdefaultlibraryuserinputpanel = (SetDefaultLibraryUserInputPanel) mywizard;
                String fullDefaultLibraryPath = new StringBuffer().append("CompanyDefaults/").
                        append(setdefaultlibraryuserinputpanel.getDefaultLibrariesPath()).
                        toString();
                
                File defaultLibrary = new File(fullDefaultLibraryPath);
                // Existence alone counts here, whether the path names a file or a folder.
                if(defaultLibrary.exists())
                    foundCompanyDefaults = true;
            }
        }
        
        
        //if Translator List.xml is copied
        if(!foundCompanyDefaults){
            WizardBean mywizard = getWizardTree().findWizardBean("settranslatorlistxmluserinputpanel");
            if ( mywizard != null ) {
                SetTranslatorListXmlUserInputPanel settranslatorlistxmluserinputpanel = (SetTranslatorListXmlUserInputPanel) mywizard;
                java.lang.String fullTranslatorListXmlPath = new StringBuffer().append("CompanyDefaults/").
                        append(settranslatorlistxmluserinputpanel.getTranslatorListXmlPath()).
                        toString();
                
                File translatorListXml = new File(fullTranslatorListXmlPath);
                if(translatorListXml.exists())
                    foundCompanyDefaults = true;
            }
        }
        
        
        //if translators are copied
        if(!foundCompanyDefaults){
            WizardBean mywizard = getWizardTree().findWizardBean("settranslatorsuserinputpanel");
            if ( mywizard != null ) {
                SetTranslatorsUserInputPanel settranslatorsuserinputpanel = (SetTranslatorsUserInputPanel) mywizard;
                java.lang.String fullTranslatorsPath = new StringBuffer().append("CompanyDefaults/").
                        append(settranslatorsuserinputpanel.getTranslatorsPath()).
                        toString();
                
                File translators = new File (fullTranslatorsPath);
                // The translators folder counts only if it exists and notEmptyFolder finds a
                // qualifying file in it or in any subfolder.
                if(translators.exists())
                    if(notEmptyFolder(translators))
                        foundCompanyDefaults = true;
            }
        }
        
        
        if(!foundCompanyDefaults){
            WizardBean mywizard = getWizardTree().findWizardBean("setupTypes");
            if ( mywizard != null ) {
                SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano) mywizard;
                // The type is removed only when there are exactly three; index 2 is the third.
                // With two or four types nothing is removed, so a second run after the removal
                // changes nothing.
                if(setupTypePanelBellano.getSetupTypes().length==3)
                    setupTypePanelBellano.removeSetupTypeAt(2);
            }
        }
    }
    
    //does the given directory contain a file (on Mac a non-hidden one), searching subdirectories too?
    private boolean notEmptyFolder(java.io.File folder){
        // Searches depth first and returns true at the first qualifying regular file. A folder
        // holding only empty subfolders yields false.
        if(!OS.isMacOSX()){
            int fileNum = folder.listFiles().length;
            java.io.File[] files = folder.listFiles();
            
            for(int i = 0; i < fileNum; i++){
                if(files[i].isDirectory())
                    if(notEmptyFolder(files[i]))
                        return true;
                    else{ }
                else
                    return true;
            }
        }
        else{
            int fileNum = folder.listFiles().length;
            java.io.File[] files = folder.listFiles();
            
            for(int i = 0; i < fileNum; i++){
                if(files[i].isDirectory())
                    if(notEmptyFolder(files[i]))
                        return true;
                    else{ }
                else{
                    // On Mac, names beginning with "." are skipped, so a folder holding only such
                    // files counts as empty.
                    if(!files[i].getName().startsWith(".")){
                        return true;
                    }
                }
            }
        }
        // Reached for an empty folder, or when no qualifying file exists anywhere below it.
        return false;
    }
}
