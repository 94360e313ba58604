/*
 * Undoes updater changes during uninstall by reading Updater.log from the uninstaller folder below
 * the install location and deleting every file the log records as created or renamed, then
 * removing parent folders left empty. execute reads and parses the log, getUninstallerFolderName
 * supplies the folder name from the product service, and deleteEmptyFolderStructure walks upward
 * from each deleted file's folder. Progress is logged to the "gslogall" bean only when that bean
 * exists. A missing log ends the action without deleting anything, and an IOException is only
 * logged.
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
		@Override
		public void execute(WizardBeanEvent event)
			{
			GSLogAll gslogall = null;
			WizardBean gslogallWB = this.getWizardTree().findWizardBean("gslogall");
			if (gslogallWB != null)
				{
				gslogall = (GSLogAll) gslogallWB;
				}
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ")");
				}
			try
			{
			// If the product service throws ServiceException, the folder name is "", so the path
			// becomes the install location, two separators, then "Updater.log".
			String updaterLogFilePath = this.resolveString("$P(absoluteInstallLocation)") + File.separator + getUninstallerFolderName() + File.separator + "Updater.log";
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") updaterLogFilePath: " + updaterLogFilePath);
				}
			StringBuffer buffer = new StringBuffer();
			File updaterLogFile = new File(updaterLogFilePath);
			if (!updaterLogFile.exists())
				{
				if (gslogall != null)
					{
					gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") updaterLogFile does not exist.");
					}
				return;
				}
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") before reading updaterLogFile.");
				}
			FileInputStream fis = new FileInputStream(updaterLogFilePath);
			// The log is decoded as UTF-16, so reading it with the platform charset would garble
			// every line.
			InputStreamReader isr = new InputStreamReader(fis,"UTF-16");
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1)
				{
				// skip the byte order mark
				if(ch!=65279) {
				buffer.append((char)ch);
				}
				}
			in.close();
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") after reading updaterLogFile.");
				}
			String fileBody = buffer.toString();
			// parse the fileBody:
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") before generate tokenizer.");
				}
			// Lines are split on "\n" only; the trim below removes a trailing "\r" from CRLF
			// lines, and StringTokenizer skips empty lines.
			StringTokenizer fileBodyTokenizer = new StringTokenizer(fileBody, "\n");
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") after generate tokenizer.");
				}
			String currentToken;
			while (fileBodyTokenizer.hasMoreTokens())
				{
				currentToken = fileBodyTokenizer.nextToken();
				currentToken = currentToken.trim();
				final String itemEndCond = "' file creation completed successfully.";
				int itemEndPos = currentToken.indexOf(itemEndCond);
				if (itemEndPos != -1)
					{
					if (gslogall != null)
						{
						gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + "): file creation line: "
								+ currentToken);
						}
					// The path sits between the first character of the line, a quote, and the end
					// marker: "'C:\a\b.txt' file creation completed successfully." gives
					// C:\a\b.txt.
					File toDeleteFile = new File(currentToken.substring(1, itemEndPos));
					if (gslogall != null)
						{
						gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + "): file creation file path: "
								+ toDeleteFile.getAbsolutePath());
						}
					String parentFileFullPath = toDeleteFile.getAbsolutePath();
					// The parent is cut at the last platform separator of the absolute path, so
					// C:\a\b.txt gives C:\a.
					int lastSeperatorPosition = parentFileFullPath.lastIndexOf(File.separator);
					if (lastSeperatorPosition != -1)
						{
						parentFileFullPath = parentFileFullPath.substring(0, lastSeperatorPosition);
						}
					// The result of delete is ignored; the folder cleanup still runs and stops at
					// the first folder that is not empty.
					toDeleteFile.delete();
					deleteEmptyFolderStructure(parentFileFullPath, gslogall);
					}
				else
				    {
					final String RenameStartCond = "' file renaming to '";
					final String RenameEndCond = "' completed successfully.";
				    itemEndPos = currentToken.indexOf(RenameStartCond);
					if (itemEndPos != -1)
						{
						int renameEndPos = currentToken.indexOf(RenameEndCond);
						if (renameEndPos != -1)
						    {
							// The new name holds only a file name, so it is joined to the original
							// file's folder. For "'C:\a\old.txt' file renaming to 'new.txt'
							// completed successfully." the last backslash is at 4, giving
							// C:\a\new.txt. Lines whose original path has no separator are
							// skipped.
							int lastSeparatorPos = currentToken.substring(1,itemEndPos).lastIndexOf('\\');
							if (lastSeparatorPos == -1)
							    {
								lastSeparatorPos = currentToken.substring(1,itemEndPos).lastIndexOf('/');
							    }
							if (lastSeparatorPos != -1)
								{
								if (gslogall != null)
									{
									gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + "): file renaming to line: "
											+ currentToken);
									}
								// folder of the original file plus the new file name
								String targetFileName = currentToken.substring(1,itemEndPos).substring(0,lastSeparatorPos+1) + currentToken.substring(itemEndPos+RenameStartCond.length(),renameEndPos);
								File toDeleteFile = new File(targetFileName);
								if (gslogall != null)
									{
									gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + "): file renaming to file path: "
											+ toDeleteFile.getAbsolutePath());
									}
								String parentFileFullPath = toDeleteFile.getAbsolutePath();
								int lastSeperatorPosition = parentFileFullPath.lastIndexOf(File.separator);
								if (lastSeperatorPosition != -1)
									{
									parentFileFullPath = parentFileFullPath.substring(0, lastSeperatorPosition);
									}
								toDeleteFile.delete();
								deleteEmptyFolderStructure(parentFileFullPath, gslogall);
								}
							}
						}					
				    }
				}
			} 
			catch (IOException ioex)
			{
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") IOException message: " + ioex.getMessage());
				}
			if (gslogall != null)
				{
				gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + ") IOException localized message: " + ioex.getLocalizedMessage());
				}
			}
			}
		
		private String getUninstallerFolderName()
			{
			try
				{
				// Looks up the product service that build declares as required; a ServiceException
				// leads to the "" fallback.
				ProductService ps  = (ProductService) getService("productService");
				UninstallerArchive ua = (UninstallerArchive) ps.getProductTreeProperty("/product.xml", "uninstallerArchive");
				return ua.getInstallLocation();
				}
				catch (ServiceException e)
				{
				return "";
				}
			}

		private void deleteEmptyFolderStructure( String parentFolderPath, GSLogAll gslogall)
			{
			// On Windows, startPos 2 keeps the loop away from the drive prefix such as "C:".
			String osName = System.getProperty("os.name");
			int startPos = 0;
			if (osName.startsWith("Windows"))
				{
				startPos = 2;
				}
			int lastSeparatorPosition = parentFolderPath.lastIndexOf(File.separatorChar);
			// Each pass deletes the current folder if it is empty and moves up one level. For
			// C:\a\b the separators are at 2 and 4: C:\a\b may be deleted, then C:\a has its last
			// separator at 2, which is not above startPos, so it is kept. Likewise /a/b on other
			// systems keeps /a, so a folder directly below the root is never removed.
			while ((lastSeparatorPosition>startPos) && (-1!=lastSeparatorPosition))
				{
				File deleteFolder = new File(parentFolderPath);
				// Stops at the first folder that is missing or still has entries, so folders above
				// it stay even if they are empty.
				if (!deleteFolder.exists() || deleteFolder.listFiles().length>0)
					{
					break;
					}
				if (gslogall != null)
					{
					gslogall.log("DeleteSpecialitiesWizardAction (" + this.getBeanId() + "): delete empty folder structure folder path: "
							+ deleteFolder.getAbsolutePath());
					}
				deleteFolder.delete();
				parentFolderPath = parentFolderPath.substring(0, lastSeparatorPosition);
				lastSeparatorPosition = parentFolderPath.lastIndexOf(File.separatorChar);
				}
			}
		
		/**
		 * Declares productService as required, so getUninstallerFolderName can obtain it at run
		 * time.
		 */
		@Override
		public void build(WizardBuilderSupport builder)
			{
			// get the required services
			builder.putRequiredService("productService");
			}		
		}
