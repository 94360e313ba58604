/*
 * Clears data left under the install location's "Server Modules/<version>" folder during
 * uninstall; the version comes from the GetModuleBIMServerInformationUninstallWizardAction bean.
 * execute sets the progress texts, then removes fixed TeamworkMessagingServer and TeamworkServer
 * subfolders with DeleteSubSubDir along with two lock files. It then prunes empty folders with
 * DeleteEmptySubSubDir and finally deletes the module folder if nothing is left. Delete results
 * are never checked, so anything that cannot be removed stays.
 */
package com.bellano.ishield;

import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

public class DeleteBIMServerModuleDataWizardAction extends AsynchronousWizardAction
{
	/**
	 * Both texts go through resolveString on each run, so they may contain variables.
	 */
	private	String	description	=	"";
	private	String	description2	=	"";

	public
	void	execute	(
				WizardBeanEvent		evt
				) 
		{
		getState().setStatusDescription(resolveString(description));
		getState().setStatusDetail(resolveString(description2));

		WizardBean	wb	=	getWizardTree().findWizardBean("getmodulebimserverinformationuninstallwizardaction");

		// Without the information bean there is no version to build the path from, so nothing is
		// deleted.
		if (wb == null)
			{
			return;
			}

		// The cast assumes the bean under that id has this type; any other type throws
		// ClassCastException.
		GetModuleBIMServerInformationUninstallWizardAction	act = (GetModuleBIMServerInformationUninstallWizardAction)wb;

		File	module_uninstall_folder = new File(resolveString("$P(absoluteInstallLocation)/Server Modules/"+act.getVersionThousandForm()));

		if (module_uninstall_folder.exists())
			{
			String	path = module_uninstall_folder.getAbsolutePath()+"/TeamworkMessagingServer/bin";

			if (new File(path).exists())
				{
				// DeleteSubSubDir already tries to delete the folder itself, and the next line
				// tries again on the same path.
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkMessagingServer/conf";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkMessagingServer/data";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkMessagingServer/lib";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkMessagingServer/webapps";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Config";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/GSReportSubmitter";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Logs";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Model";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Repository";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Sessions";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Temp";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/FastLogger";

			if (new File(path).exists())
				{
				DeleteSubSubDir(path);
				new File(path).delete();
				}

			// The lock files are plain files, so a single delete is made on each.
			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/Repository.lock";

			if (new File(path).exists())
				{
				new File(path).delete();
				}

			path = module_uninstall_folder.getAbsolutePath()+"/TeamworkServer/TeamworkServer.lock";

			if (new File(path).exists())
				{
				new File(path).delete();
				}

			//amig a TeamworkServer mappaban marad valami addig a szülo mappat nem torlom ki
			DeleteEmptySubSubDir(module_uninstall_folder.getAbsolutePath());

			// DeleteEmptySubSubDir may already have removed the module folder. listFiles then
			// returns null, which also leads to the delete.
			File[]	files = module_uninstall_folder.listFiles();

			if (files == null || (files!=null && files.length == 0))
				{
				module_uninstall_folder.delete();
				}
			}
		}


	/**
	 * Deletes the folder depth-first. A folder that cannot be listed is treated as empty, so only its
	 * own delete is tried. Results of delete are not checked, so anything that cannot be
	 * removed stays in place.
	 */
	private
	void	DeleteSubSubDir	(
							String	SubSubDir
							) 
		{
		File		temp_folder	= new File(SubSubDir);
		File[]		listed = temp_folder.listFiles();
		int			count = (listed == null) ? 0 : listed.length;

		if (count > 0)
			{
			File[]	temp_folder_contents = listed;

			for (int i = 0; i < count; i++)
				{
				if (temp_folder_contents[i].isDirectory() == true)
					{
					// Recursing first empties the child folder, so the delete on the next line can
					// succeed.
					DeleteSubSubDir(SubSubDir+"/"+temp_folder_contents[i].getName());
					}

				temp_folder_contents[i].delete();
				}
			}

		temp_folder.delete();
		}



	//azokat a mappakat torli, amelyek üresek, rekurzivan, aztán saját magát
	private
	void	DeleteEmptySubSubDir	(
										String	SubSubDir
										)
		{
		// Example: if a/b/c are all empty, the call on a/b/c deletes c, the call on a/b then finds
		// b empty and deletes it, and a goes last. A whole empty chain goes in one pass, while a
		// folder holding any file stays, along with its parents.
		File		temp_folder = new File(SubSubDir);
		File[]		listed = temp_folder.listFiles();
		int			count = (listed == null) ? 0 : listed.length;

		if (count > 0)
			{
			File[]	temp_folder_contents = listed;

			for (int i = 0; i < count; i++)
				{
				if (temp_folder_contents[i].isDirectory() == true)
					{
					DeleteEmptySubSubDir(SubSubDir+"/"+temp_folder_contents[i].getName());

					// Listed again after the recursive call, which may have emptied or removed the
					// child; a null result, as after removal, skips this delete.
					File []	files = temp_folder_contents[i].listFiles();

					if (files != null && files.length == 0)
						{
						temp_folder_contents[i].delete();
						}
					}
				}
			}

		// Listed again because the loop may have removed every child.
		listed = temp_folder.listFiles();
		if (listed != null && listed.length == 0)
			{
			temp_folder.delete();
			}
		}





	/**
	 * Declares the services the action needs and lets the progress renderer register its own.
	 */
	public void build(WizardBuilderSupport support) 
		{
		support.putRequiredService("productService");
		support.putRequiredService("fileService");
		support.putRequiredService("systemUtilService");

		if (getProgressRenderer() != null) 
			{
			getProgressRenderer().build(support);
			}

		} 

	public String getDescription() 
		{
		return description;
		}

	public void setDescription(String description) 
		{
		this.description = description;
		}

	public String getDescription2()
	{
		return description2;
	}

	public void setDescription2(String description2) 
		{
		this.description2 = description2;
		}

	}
