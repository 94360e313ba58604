/*
 * Moves each configured file or folder from the install location into Server Modules/<version>
 * below it, replacing anything already at the target. The version comes from the information
 * wizard bean, and the status text from description and description2. Off macOS the work uses
 * java.io: an existing target is deleted, folders are moved file by file through MoveFolderContent
 * and the source is removed once fully moved, and single files are renamed. On macOS each delete
 * and move is written to a temporary shell script, made executable with chmod and run, and each
 * step is awaited.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MoveOldStyleBIMServerToServerModuleWizardAction extends AsynchronousWizardAction
	{

	
	public void execute (final WizardBeanEvent event)
		{
		WizardBean mywizard = this.getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
		// The information bean must be present in the tree, because its version names the target
		// folder.
		GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction)mywizard;
		getState().setStatusDescription(resolveString(description));
		getState().setStatusDetail(resolveString(description2));
		final File installationFolder = new File(resolveString("$P(absoluteInstallLocation)"));
		for (int i = 0; i < filesFoldersToMove.length; i++) 
			{
			if (OS.isMacOSX() == false)
				{
				// Example: with entry "bin" and version <v>, "<install>/bin" goes to
				// "<install>/Server Modules/<v>/bin".
				final File originalFileFolder = new File(installationFolder + "/" + filesFoldersToMove[i]);
				final File newFileFolder = new File(installationFolder + "/Server Modules/" + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "/" + filesFoldersToMove[i]);
				
				System.out.println(originalFileFolder.getAbsolutePath());
				System.out.println(newFileFolder.getAbsolutePath());
				// An existing target is removed first, because MoveFolderContent only acts when
				// the target is missing.
				if (newFileFolder.isDirectory() == true)
					{
					DeleteSubSubDir(newFileFolder.getAbsolutePath());
					newFileFolder.delete();
					}
				else if (newFileFolder.isFile()) newFileFolder.delete();
				// On Windows folders are moved file by file. The source is deleted only when all of
				// it was moved; otherwise what could not be moved stays there.
				if (originalFileFolder.isDirectory() == true)
					{
					//create the target directory, then move every file and folder one by one, recursively
					if (MoveFolderContent (originalFileFolder,newFileFolder))
						DeleteSubSubDir(originalFileFolder.getAbsolutePath());
					// After a partial move the source is deleted only if it is empty or can no
					// longer be listed, so content that was not moved stays.
					File[] files = originalFileFolder.listFiles();
					if (files == null) originalFileFolder.delete();
					else if (files != null && files.length == 0) originalFileFolder.delete();
					
					}
				else
					{
					// A single file is renamed; if renameTo fails, it stays where it was.
					if (originalFileFolder.renameTo(newFileFolder)) System.out.println("Moved:" + newFileFolder.getAbsolutePath());
					}
				}
			else
				{
				final File originalFileFolder = new File(installationFolder + "/" + filesFoldersToMove[i]);
				final File newFileFolder = new File(installationFolder + "/Server Modules/" + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "/" + filesFoldersToMove[i]);
				
				System.out.println(originalFileFolder.getAbsolutePath());
				System.out.println(newFileFolder.getAbsolutePath());
				if (newFileFolder.isDirectory() == true)
					{
					Process p = null;
					try {
						// Paths are wrapped in double quotes so that spaces, as in "Server
						// Modules", survive the shell.
						String command = "rm -d -R \"" + newFileFolder.getAbsolutePath() + "\"";
						File f = File.createTempFile("thedelcmd", ".sh");
						FileOutputStream out = new FileOutputStream(f);
						OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
						osw.write(command, 0, command.length());
						osw.close();
						out.close();
						Process p2;
						// The script needs the execute bit before it can be run directly, so the
						// chmod process is awaited before the script is started.
						p2 = Runtime.getRuntime().exec(new String[]{"/bin/chmod", "700", f.getAbsolutePath()});
						if (p2!=null) try { p2.waitFor(); } catch (InterruptedException iex) { }
						p = Runtime.getRuntime().exec(f.getAbsolutePath());
						}
					catch (IOException ioex) { }
					// Waiting makes the delete finish before the move below starts.
					if (p!=null) try { p.waitFor(); } catch (InterruptedException iex) { }
					}
				else if (newFileFolder.isFile())
					{
					Process p = null;
					try {
						String command = "rm \"" + newFileFolder.getAbsolutePath() + "\"";
						File f = File.createTempFile("thedelcmd", ".sh");
						FileOutputStream out = new FileOutputStream(f);
						OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
						osw.write(command, 0, command.length());
						osw.close();
						out.close();
						Process p2;
						p2 = Runtime.getRuntime().exec(new String[]{"/bin/chmod", "700", f.getAbsolutePath()});
						if (p2!=null) try { p2.waitFor(); } catch (InterruptedException iex) { }
						p = Runtime.getRuntime().exec(f.getAbsolutePath());
						}
					catch (IOException ioex) { }
					if (p!=null) try { p.waitFor(); } catch (InterruptedException iex) { }
					}
				Process p = null;
				try {
					// "Server Modules/<v>" is made first where it is missing, so mv moves the entry
					// inside it instead of renaming the entry to that path.
					String moduleFolder = installationFolder + "/Server Modules/" + getModuleBIMServerInformationWizardAction.getVersionThousandForm();
					// The && makes mv run only if mkdir succeeds.
					String command = "mkdir -p \"" + moduleFolder + "\" && mv \"" + originalFileFolder.getAbsolutePath() + "\" \"" + moduleFolder + "\"";
					File f = File.createTempFile("themovcmd", ".sh");
					FileOutputStream out = new FileOutputStream(f);
					OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
					osw.write(command, 0, command.length());
					osw.close();
					out.close();
					Process p2;
					p2 = Runtime.getRuntime().exec(new String[]{"/bin/chmod", "700", f.getAbsolutePath()});
					if (p2!=null) try { p2.waitFor(); } catch (InterruptedException iex) { }
					p = Runtime.getRuntime().exec(f.getAbsolutePath());
					}
				catch (IOException ioex) { }
				// Waiting makes the entries move one at a time, and all of them are done before
				// execute returns.
				if (p!=null) try { p.waitFor(); } catch (InterruptedException iex) { }
				}
			}
		}

	
	/**
	 * Acts only when newFolder does not exist yet, otherwise nothing is moved. Subfolders are
	 * recreated and their files renamed one by one. Emptied source folders are left in place.
	 * Returns true only when every file was moved.
	 */
	private boolean MoveFolderContent(File originalFolder, File newFolder)
		{
		boolean moved = false;
		if (newFolder.exists() == false)
			{
			// moved starts as the result of creating the target path; each later "call && moved"
			// runs the call first, so every move is still tried, but moved stays false once any
			// step fails.
			moved = CreateSubSubDir(newFolder.getAbsolutePath());
			File[] files = originalFolder.listFiles();
			if (files != null)
				{
				for (int i = 0; i < files.length; i++)
					{
					if (files[i].isDirectory() == true)
						{
						File newItem = new File(newFolder, files[i].getName());
						moved = MoveFolderContent (files[i], newItem) && moved;
						}
					else
						{
						File newItem = new File(newFolder, files[i].getName());
						System.out.println("From:" + files[i].getAbsolutePath());
						moved = files[i].renameTo(newItem) && moved;
						System.out.println("Moved:" + newItem.getAbsolutePath());
						}
					}
				}
			}
		return moved;
		}

	/**
	 * Creates path and any missing parents recursively, splitting at the last '/' or, if there is
	 * none, at the last '\\'; it returns true if the folder already exists. Example: for "/a/b"
	 * the parent is "/a", whose parent is "", which stops the recursion.
	 */
	private boolean CreateSubSubDir(String path)
		{
		File folder = new File(path);

		if (folder.exists() == false)
			{
			int lastSlashIndex = path.lastIndexOf('/');
			if (lastSlashIndex == -1) lastSlashIndex = path.lastIndexOf('\\');
			String parentFolder = path.substring(0,lastSlashIndex);
			if (parentFolder.length() != 0)
				{
				if (CreateSubSubDir(parentFolder) == false) return false;
				}
			return folder.mkdir();
			}
		else return true;
		}

	
	public String[] getFilesFoldersToMove()
		{
		return filesFoldersToMove;
		}
	public void setFilesFoldersToMove(String[] filesFoldersToMove)
		{
		this.filesFoldersToMove = filesFoldersToMove;
		}
	

	
	/**
	 * Empty by default, so execute moves nothing until this is set.
	 */
	private String[] filesFoldersToMove = {};

	
	/**
	 * Deletes depth-first, emptying each subfolder before File.delete, which only removes empty
	 * folders.
	 */
	private void DeleteSubSubDir(String path)
		{
		File folder = new File(path);

		int length = folder.listFiles().length;
		if (length > 0)
			{
			File[] files = folder.listFiles();
			for (int i=0; i<length; i++)
				{
				if (files[i].isDirectory() == true)
					{
					DeleteSubSubDir(path + "/" + files[i].getName());
					}
				files[i].delete();
				}
			}

		folder.delete();
		}

	/**
	 * Declares the services required at build time and lets the progress renderer add its own.
	 */
	public void build (WizardBuilderSupport support)
		{
		support.putRequiredService( "productService" );
		support.putRequiredService("fileService");
		support.putRequiredService( "systemUtilService" );
		if (getProgressRenderer() != null) getProgressRenderer().build(support);
		}


	public String getDescription()
		{
		return description;
		}
	public void setDescription(String s)
	    {
	    description = s;
	    }
	public String getDescription2()
		{
		return description2;
		}
	public void setDescription2(String s)
	    {
	    description2 = s;
	    }
	

	
	/**
	 * Both status strings pass through resolveString in execute, so they may hold $P(...)
	 * placeholders.
	 */
	private String description = "";
	private String description2 = "";
	
	}
