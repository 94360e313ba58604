/*
 * Copies a folder tree from the source path to the target path when the wizard runs, with both
 * paths passed through resolveString. execute logs through the "gslogall" bean when one exists. It
 * swaps the special source value "BundledJVM.zip" for the JVM folder of an enclosing .app bundle,
 * and returns early if the resolved source does not exist. copyFolder walks the tree recursively
 * and hands each file to copyFile. copyFile creates missing parent folders with CreateSubSubDir,
 * streams the bytes, and outside Mac OS X copies attributes and modification time through the
 * fileService.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class CopyFolderWizardAction extends WizardAction
{
	private String source = "";
	private String target = "";

	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean w = getWizardTree().findWizardBean("gslogall");
		if(w != null)
			gsLogAll = (GSLogAll)w;
		if (gsLogAll != null)
			gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + ")");

		if (gsLogAll != null)
			gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + ")");

		if (source.equals("BundledJVM.zip"))
		{
			// BundledJVM: use the JVM folder of the application bundle if this code runs from its Contents/Resources/Java folder
			String codeBase;
			try
			{
				codeBase = CopyFolderWizardAction.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			}
			catch (URISyntaxException ex)
			{
				// A code location that cannot be turned into a URI is treated as empty, which ends
				// execute without copying anything.
				codeBase = "";
			}

			if (codeBase.equals(""))
				return;

			File codeFile = new File(codeBase);

			File java = codeFile.getParentFile();

			if (java.getAbsolutePath().endsWith("/Contents/Resources/Java"))
			{
				// Three levels up from the Java folder is the bundle, e.g. code at
				// /X/My.app/Contents/Resources/Java/a.jar gives /X/My.app and a source of
				// /X/My.app/Contents/Resources/JVM.
				File app = java.getParentFile().getParentFile().getParentFile();

				String name = app.getName();
				if (name.endsWith(".app"))
				{
					File jvmFolder = new File (app.getAbsolutePath() + "/Contents/Resources/JVM");
					// The field itself is overwritten, so a later run of this same bean no longer
					// sees "BundledJVM.zip".
					source = jvmFolder.getAbsolutePath();
				}
			}
  	}

		if (gsLogAll != null)
			gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + "): source: " + resolveString(source));
		if (gsLogAll != null)
			gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + "): target: " + resolveString(target));

		// A missing source ends the action after logging, and the target is left untouched.
		if (!new File(resolveString(source)).exists())
		{
  		if (gsLogAll != null)
	  		gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + "): source: " + resolveString(source) + ": does not exist.");
			return;
		}

		if (gsLogAll != null)
			gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + "): source: " + resolveString(source));
		if (gsLogAll != null)
			gsLogAll.log("CopyFolderWizardAction (" + getBeanId() + "): target: " + resolveString(target));

		copyFolder(resolveString(source), resolveString(target));
	}

	/**
	 * Paths are joined with "/". Target folders are created only in copyFile when a file lands in
	 * them, so an empty source subfolder produces no target folder.
	 */
	private void copyFolder(String source, String target)
	{
    File[] files = new File(source).listFiles();
    for (int i = 0; i < files.length; ++i)
    {
      String sourceSub = source + "/" + files[i].getName();
      String targetSub = target + "/" + files[i].getName();
      if (new File(sourceSub).isDirectory())	
        copyFolder(sourceSub, targetSub);
			else
				copyFile(sourceSub, targetSub);
  	}
  }

  private void copyFile(String source, String target)
  {  
  	// An IOException ends only this file's copy, and is logged. copyFolder goes on with the next
  	// entry.
  	try
  	{
	  	File sourceFile = new File(source);
	  	File targetFile = new File(target);
			// The old target is removed first so the stream writes a fresh file.
			if (targetFile.exists())
				targetFile.delete();

			CreateSubSubDir (new File(target).getParentFile().getAbsolutePath());
			InputStream  in = new FileInputStream (sourceFile);
			OutputStream out = null;
			try
			{
			out = new FileOutputStream(targetFile);
		
			byte[] buf = new byte [32768];
			int len;
			while ((len = in.read (buf)) > 0)
				out.write (buf, 0, len);
			
			}
			finally
			{
				// The nested finally closes the input stream even when closing the output stream
				// throws.
				try
				{
					if (out != null)
						out.close ();
				}
				finally
				{
					in.close ();
				}
			}

			if (!OS.isMacOSX())
				copyAttributes(source, target);
		}
		catch (IOException ex)
		{
			logEvent(this, "err", ex);
		} 
  }

	/**
	 * Copy the attributes from one file to an other
	 * 
	 * @param source name of the source file
	 * @param target name of the target file
	 */
	private void copyAttributes(String source, String target)
	{
		// Counts retries. Error code 305 is logged and given up at once; any other code waits 500
		// ms and retries while counter stays at 6 or below, so there are 7 attempts in all before
		// the error is logged.
		int counter = 0;
		while (true)
		{
			try
			{
				FileService fileService = (FileService) getService("fileService");
				FileAttributes attr = fileService.getFileAttributes(source);
				// Null attributes skip only the attribute step, and the modification time is still
				// set.
				if (attr != null)
					fileService.setFileAttributes(target, attr);

				fileService.setFileModified(target, new File(source).lastModified());

				break;
			}
			catch (ServiceException sex)
			{
				if (sex.getErrorCode() != 305)
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException ie)
					{
					}

					if (++counter <= 6)
						continue;

					logEvent(this, "err", sex);
				}
				else
				{
					logEvent(this, "err", sex);
				}
				break;
			}
		}
	}

	/**
	 * Backslashes become "/", e.g. "C:\a\b" becomes "C:/a/b". The method then recurses up to the
	 * first existing ancestor and calls mkdir on each level on the way back down. It returns true
	 * when the folder already exists or was created, and false as soon as any level fails.
	 */
	private boolean CreateSubSubDir (String path)
    {
    	path = path.replaceAll ("\\\\", "/");
        File folder = new File (path);
    	boolean created;
    	if (!folder.exists())
    	{
        	int lastSlashIndex = path.lastIndexOf ('/');
        	String parentFolder = path.substring (0, lastSlashIndex);
        	if (!CreateSubSubDir (parentFolder))
        	    return false;
        	created = folder.mkdir();
    	}
    	else
        	created = true;	
    	return created;
    }

	public void build(WizardBuilderSupport support)
	{
	}

	public String getSource()
	{
		return source;
	}

	public String getTarget()
	{
		return target;
	}
	
	public void setSource(String s)
	{
		source = s;
	}

	public void setTarget(String s)
	{
		target = s;
	}	
}
