/*
 * Wizard action that walks the install location recursively and deletes files recognized as
 * backups. For each deleted file it also removes a RunOnce registry value named "Delete" plus the
 * original file name. A file counts as a backup if its lowercased name ends with ".backup", or
 * ends with ".backup" followed by exactly three more characters. execute must store the registry
 * service in a field before searching, because the recursive search reads it from there. If the
 * service cannot be obtained, nothing is searched or deleted.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;

import java.io.File;
import java.io.IOException;

public class DeleteBackupsWizardAction extends WizardAction
{
	public void execute(WizardBeanEvent event)
	{
	    GSLogAll gsLogAll = null;
	    
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) gsLogAll = (GSLogAll) wizardBean;

		if (gsLogAll != null) gsLogAll.log("DeleteBackupsWizardAction: " + getBeanId());

	    String installLocation = resolveString("$P(absoluteInstallLocation)");

	    try
	    {
			// Assigned before searchBackups runs because every level of the recursion reads
			// m_gswrs; a service failure skips the whole search without logging.
			m_gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
		    searchBackups(gsLogAll, installLocation);
	    }
	    catch(GSServiceException gssex)
	    {
	    }	
	}
	
	private void searchBackups(GSLogAll gsLogAll, String location)
	{
	    File folder = new File(location);
	    // A missing folder, a listing that returns null (for example on an I/O error) or an empty
	    // folder ends this level of the search without error.
	    if (!folder.exists()) return;
	    File[] filesFolders = folder.listFiles();
	    if (filesFolders == null) return;
	    if (filesFolders.length == 0) return;
	    
	    for (int i = 0; i < filesFolders.length; i++)
	    {
	        if (filesFolders[i].isDirectory()) 
	        {
	            // Subfolders are searched depth-first as they are met, so recursion depth follows
	            // the folder nesting.
	            searchBackups(gsLogAll, filesFolders[i].getAbsolutePath()); 
	        }
	        else
	        {
		        boolean thisisBackupFile = false;
		        
		        String name = filesFolders[i].getName();
		        String nameOriginal = "";
		        // Quick filter: the name must contain ".backup" somewhere, ignoring case, before
		        // either suffix form is tested.
		        if (name.toLowerCase().indexOf(BACKUP_EXTENSION) != -1)
		        {
		            if (name.toLowerCase().endsWith(BACKUP_EXTENSION))
		            {
		                thisisBackupFile = true;
		                // The extension is cut off in any case: "lib.dll.backup" and
		                // "lib.dll.BACKUP" give "lib.dll".
		                nameOriginal = name.substring(0, name.length() - BACKUP_EXTENSION.length());
		            }
		            else
		            {
		                String nameWithoutCountryOfBackup = name;
		                // Trailing-suffix form: "lib.dll.backupxyz" has length 17, so cutting 3
		                // characters leaves "lib.dll.backup", which ends with the extension and
		                // gives "lib.dll" as the original name; "lib.backup.old2" also cuts to
		                // "lib.backup.o" and is not a backup.
		                if (nameWithoutCountryOfBackup.length() > 3)
		                {	
			                nameWithoutCountryOfBackup = nameWithoutCountryOfBackup.substring(0, nameWithoutCountryOfBackup.length() - 3);
				            if (nameWithoutCountryOfBackup.toLowerCase().endsWith(BACKUP_EXTENSION))			                
			                {
				                thisisBackupFile = true;
				                nameOriginal = nameWithoutCountryOfBackup.substring(0, nameWithoutCountryOfBackup.length() - BACKUP_EXTENSION.length());
			                }
		                }
		            }
				}
		            		        
		        if (thisisBackupFile)
		        {
				    if (gsLogAll != null) gsLogAll.log("backup file found: " + filesFolders[i].getAbsolutePath());

				    // The boolean from delete is ignored; the existence check below decides
				    // whether the registry cleanup runs.
				    filesFolders[i].delete();
				    if (!filesFolders[i].exists())
				    {
				    	if (gsLogAll != null) gsLogAll.log("backup file deleted, delete from registry: " + filesFolders[i].getAbsolutePath());
				    	// The value name is "Delete" plus the original name, for example
				    	// "Deletelib.dll"; an empty result is treated as no value, and only a
				    	// non-empty one is deleted.
				    	String fileDelete = m_gswrs.getRegistryValue(3, 1, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce", "Delete"+nameOriginal, true);
				    	if (!fileDelete.equals("")) 
				    	{
				    		m_gswrs.deleteRegistryValue(3, 1, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce", "Delete"+nameOriginal);
				    	    if (gsLogAll != null) gsLogAll.log("backup file deleted, deleted from registry: " + "Delete"+nameOriginal);
				    	}
				    }
				    else
				    {
					    // When the file survives, its RunOnce value is left untouched.
					    if (gsLogAll != null) gsLogAll.log("backup file could not be deleted: " + filesFolders[i].getAbsolutePath());
				    }
		        }
	        }
	    }
	}
	
	public void build(WizardBuilderSupport support)
	{
		super.build(support);
		
		// for the Windows Registry Library
		try
		{
			GSServiceManager.putClasses(support);
			
			// Classes are always added to the build, but the registry service is registered only
			// when not building on Mac OS X.
			if (!OS.isMacOSX())
			{
			    try
				{
				    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			    }
				catch (GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}
			}	
		}
		catch(IOException ioex)
		{
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Kept lowercase because names are lowercased before comparing, which makes matching
	 * case-insensitive; only its length is used when cutting the original name.
	 */
	private static final String BACKUP_EXTENSION = ".backup";
	
    private Win32Service m_ws;
    /**
     * Set anew by each execute and shared by all recursive searchBackups calls.
     */
    private GSWinRegistryUtilsService m_gswrs = null;
}
