package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Deletes the "Resources Disabled" folders found under the install location.
 */
public class DeleteResourcesDisabledWizardAction extends WizardAction {
	/*
	* (non-Javadoc)
	* @see com.installshield.wizard.WizardAction#execute(com.installshield.wizard.WizardBeanEvent)
	*/
	public void execute(WizardBeanEvent evt) {	
		// Install location as resolved by the wizard, without a trailing folder.
		String path = resolveString("$P(absoluteInstallLocation)");
		
		// If we've not installed anything, we can't remove any folder
		if (!new File(path).exists()) return;
		
		/**
		 * Search everywhere but in these folders: 
		 *   _backup/
		 *   PreviousLP_XMLConverter/
		 *   JVM/
		 *   Start BIM Server Control Center.app/
		 *   uninstaller.app
		 *   Files/
		 */
		
		int parentPathLength = path.length();
		
		GSFileList list = GSFileListCache.getFileList(new File(path))
									.filter("_backup", parentPathLength)
									.filter("PreviousLP_XMLConverter", parentPathLength)
									.filter("Start BIM Server Control Center.app", parentPathLength)
									.filter("uninstaller.app", parentPathLength)
									.filter("JVM", parentPathLength)
									.filter("Files", parentPathLength);
		File[] f = null;
		// On a MulipleMatchesException f stays null and nothing is deleted.
		try
		{
			f = list.searchMore(new File("Resources Disabled"));
		}
		catch (GSFileList.MulipleMatchesException e)
		{
			
		}
		if (f != null)
		{
			int fn = f.length;
			int c = 0;
			for (; c < fn; ++c)
			{
				File currentFile = f[c];
				// Only directories are touched; a plain file with this name is left alone.
				if (currentFile.isDirectory())
					deleteTree(currentFile);
			}
		}
	}
	
	/**
	 * Deletes the contents first, since File.delete removes only empty folders. A symbolic link is
	 * deleted itself, not followed.
	 */
	private static void deleteTree(File file)
	{
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		for (int i = 0; children != null && i < children.length; ++i)
			deleteTree(children[i]);
		file.delete();
	}
	
	/**
	 * Build-time step: the packages named by these classes go into the builder so execute can use
	 * them. An IOException is only logged and the build continues.
	 */
	@Override
	public void build(WizardBuilderSupport builder) {
		super.build(builder);
		
		try {
			GSPackageBuilder.buildPackage(builder, GSDirectoryIteratorPackage.class.getName());
			GSPackageBuilder.buildPackage(builder, GSFileListCachePackage.class.getName());
		} catch(IOException ioex){
			logEvent(this, "err", ioex);
		}
	}
}
