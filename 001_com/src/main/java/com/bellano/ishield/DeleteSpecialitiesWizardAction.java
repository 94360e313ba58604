/*
 * Removes, during uninstallation, files that Updater.log in the uninstaller folder reports as
 * created or renamed, then prunes the folders they leave empty. execute builds the log path from
 * the install location and getUninstallerFolderName, reads the whole UTF-16 log into memory, and
 * parses it line by line. Each matched path is deleted, and its parent folder is handed to
 * deleteEmptyFolderStructure, which walks upward. When a GSLogAll bean is in the wizard tree, it
 * receives a trace of each step. build declares productService, which getUninstallerFolderName
 * needs at run time.
 */
package com.bellano.ishield;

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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;

public class DeleteSpecialitiesWizardAction extends WizardAction 
{	
	public void execute(WizardBeanEvent event) 
	{
        GSLogAll gsLogAll = null;
        // Logging is optional: a missing gslogall bean leaves gsLogAll null, and every log call
        // below is guarded by a null check.
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
            gsLogAll = (GSLogAll) wizardBean;
        if (gsLogAll != null)
            gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ")");

        // Reads Updater.log and deletes the files it reports as created or renamed,
        // together with the folders left empty.
		try
		{
			// If getUninstallerFolderName falls back to an empty string, the path has two
			// consecutive separators before Updater.log.
			String updaterLogFilePath = resolveString("$P(absoluteInstallLocation)") + File.separator + getUninstallerFolderName() + File.separator + "Updater.log";
			if (gsLogAll != null)
				gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") updaterLogFilePath: " + updaterLogFilePath);
			StringBuffer buffer = new StringBuffer();
			File updaterLogFile = new File(updaterLogFilePath);
			// A missing log is not an error: the action returns without deleting anything.
			if (!updaterLogFile.exists())
			{
				if (gsLogAll != null)
					gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") updaterLogFile does not exist.");
				return;
			}
			if (gsLogAll != null)
				gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") before reading updaterLogFile.");			
			FileInputStream fis = new FileInputStream(updaterLogFilePath);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-16");
			Reader in = new BufferedReader(isr);
			int ch;
			// The whole file is read before any deletion, so the lines are parsed from the
			// buffered text rather than from the stream.
			while ((ch = in.read()) > -1)
			{
				// we don't care about BOM (byte order mark) with value 65279 character (if it exists)
				if (ch != 65279) // 65279 = '\ufeff'
					buffer.append((char)ch);
			}
			if (gsLogAll != null)
				gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") after reading updaterLogFile, 5 seconds waiting.");
            try
            {
                // Waits five seconds with the reader still open; an interrupt only shortens the
                // wait and is otherwise ignored.
                Thread.sleep(5000);
            }
            catch (InterruptedException ie)
            {
            }
			in.close();
			if (gsLogAll != null)
				gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") after closing updaterLogFile.");
			String temp = buffer.toString();
			if (gsLogAll != null)
				gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") before generate tokenizer.");
			// Splitting on '\n' alone is enough because trim() below also strips a trailing '\r'.
			// StringTokenizer skips empty tokens, so blank lines never reach the checks.
			StringTokenizer tokenizer = new StringTokenizer(temp, "\n");
			if (gsLogAll != null)
				gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") after generate tokenizer.");
			while (tokenizer.hasMoreTokens()) 
			{
				String line = tokenizer.nextToken().trim();
				// Creation lines are a quote, the path, then the marker. Example: for 'C:\a\b.txt'
				// file creation completed successfully. pos is 11, and substring(1, 11) gives
				// C:\a\b.txt without the leading quote.
				int pos = line.indexOf("' file creation completed successfully.");
				if (pos != -1)
				{
					if (gsLogAll != null)
						gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + "): file creation line: " + line);
					File file = new File(line.substring(1, pos));
					if (gsLogAll != null)
						gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + "): file creation file path: " + file.getAbsolutePath());
						
					// delete empty folders
					String parentFolderPath = file.getAbsolutePath();
					// The parent path is cut at the last separator and taken before the file is
					// deleted, so the upward walk starts at the folder that held the file.
					pos = parentFolderPath.lastIndexOf(File.separator);
					if (pos != -1)
						parentFolderPath = parentFolderPath.substring(0, pos);
						
					file.delete();
					
					// Runs after the delete so that the removed file no longer counts toward the
					// folder's contents.
					deleteEmptyFolderStructure(parentFolderPath, gsLogAll);
				}
				else
				{
					// Rename lines carry the old full path but only the new name, so the new path
					// is built from the old path's folder plus that name.
					pos = line.indexOf("' file renaming to '");
					if (pos != -1)
					{
						int pos2 = line.indexOf("' completed successfully.");
						if (pos2 != -1)
						{
							// pos3 is the last backslash in the old path, or the last slash if
							// there is no backslash; a path with neither is skipped.
							int pos3 = line.substring(1, pos).lastIndexOf(92); // '\' char ASCII code = 92
							if (pos3 == -1)
								pos3 = line.substring(1, pos).lastIndexOf(47); // '/' char ASCII code = 47
							if (pos3 != -1)
							{
								if (gsLogAll != null)
									gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + "): file renaming to line: " + line);
								// 20 is the length of the marker ' file renaming to ', so pos + 20
								// is the first character of the new name. Example: 'C:\d\old.txt'
								// file renaming to 'new.txt' completed successfully. gives pos3 =
								// 4, folder C:\d\ and name new.txt, so C:\d\new.txt is deleted.
								File file = new File( line.substring(1, pos).substring(0, pos3 + 1) + line.substring(pos + 20, pos2));
								if (gsLogAll != null)
									gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + "): file renaming to file path: " + file.getAbsolutePath());
								
								// delete empty folders
								String parentFolderPath = file.getAbsolutePath();
								pos = parentFolderPath.lastIndexOf(File.separator);
								if (pos != -1)
									parentFolderPath = parentFolderPath.substring(0, pos);
								
								file.delete();
								
								deleteEmptyFolderStructure(parentFolderPath, gsLogAll);
							}
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
				// Any read failure, including FileNotFoundException when the log is opened, ends
				// processing; lines not yet handled are left alone.
				if (gsLogAll != null)
					gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") IOException message: " + ex.getMessage());
				if (gsLogAll != null)
					gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + ") IOException localized message: " + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns the install location of the uninstallerArchive property in the /product.xml product
	 * tree, or an empty string when the product service throws.
	 */
	private String getUninstallerFolderName() 
	{
  		try
		{
        	ProductService service = (ProductService)getService("productService");
			UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation();
		}
		catch (ServiceException e)
		{
			return "";
		}
	}
	
	private void deleteEmptyFolderStructure(String folderPath, GSLogAll gsLogAll)
	{
		// A folder is checked only while its last separator lies past firstSeparatorPos, which is
		// 2 on Windows (after C:) and 0 elsewhere, so a folder directly under the root is never
		// removed. Example: C:\a\b has its separator at 4 and is deleted if empty; the path then
		// becomes C:\a with its separator at 2, and the loop stops.
		String os = System.getProperty("os.name");
		int firstSeparatorPos = 0;
		if (os.startsWith("Windows"))
			firstSeparatorPos = 2;
		// walk up and delete empty folders until a non-empty one or the root of the drive is reached
		String parentFolderPath = folderPath;
		int pos = parentFolderPath.lastIndexOf(File.separatorChar);
		while (pos > firstSeparatorPos)
		{
			File parentFolder = new File(parentFolderPath);
			if (parentFolder.exists())
			{
				// The first folder that still has entries, or that does not exist, stops the walk
				// and leaves every folder above it in place.
				if (parentFolder.listFiles().length > 0)
					break;

				if (gsLogAll != null)
					gsLogAll.log("DeleteSpecialitiesWizardAction (" + getBeanId() + "): delete empty folder structure folder path: " + parentFolder.getAbsolutePath());
				parentFolder.delete();
				parentFolderPath = parentFolderPath.substring(0, pos);
				pos = parentFolderPath.lastIndexOf(File.separatorChar);
			}
			else
				break;
		}
	}
	
  	public void build(WizardBuilderSupport support) 
    {
		// Declares productService so that getService("productService") in getUninstallerFolderName
		// can resolve it at run time.
		support.putRequiredService("productService");
	}
}
