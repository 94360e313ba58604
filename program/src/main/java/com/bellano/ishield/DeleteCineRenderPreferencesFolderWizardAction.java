/*
 * Removes a per-install preferences folder from the user's home directory. execute resolves a
 * subfolder of the install location, puts its separators and (on macOS) its Unicode form into the
 * host platform's shape, hashes it into a folder name, and deletes the matching preferences folder
 * only if it exists. Each step is logged through an optional logger bean found in the wizard tree.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.zip.CRC32;

public class DeleteCineRenderPreferencesFolderWizardAction extends WizardAction {
	
	/*
	* (non-Javadoc)
	* @see com.installshield.wizard.WizardAction#execute(com.installshield.wizard.WizardBeanEvent)
	*/
	public void execute(WizardBeanEvent evt) {
		// Find logger service (null if not available)
		GSLogAll gsLogAll = null;
		// The logger is optional; every later log call checks for null, so the action behaves the
		// same without it.
		WizardBean wb = getWizardTree().findWizardBean("gslogall");
		if (wb != null) gsLogAll = (GSLogAll)wb;
		if (gsLogAll != null) {
			gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+")");
		}
		
		// This is the path that gets hashed; if it does not exist on disk, execute returns before
		// touching anything.
		String cineRenderFolderPath = resolveString("$P(absoluteInstallLocation)/CineRender");
		if (gsLogAll != null) {
			gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+") cineRenderFolderPath: "+cineRenderFolderPath);
		}
		
		if (!new File(cineRenderFolderPath).exists()) {
			if (gsLogAll != null) {
				gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+") cineRenderFolderPath: "+cineRenderFolderPath+" does not exist.");
			}
			return;
		}
		
		String newCineRenderFolderPath = cineRenderFolderPath;
		// The hash depends on the exact characters, so the path is converted first. On macOS,
		// forward slashes and NFD are used, so é becomes e plus a combining accent. Elsewhere,
		// backslashes are used, so C:/Apps/X becomes C:\Apps\X.
		if (OS.isMacOSX()) {
			newCineRenderFolderPath = newCineRenderFolderPath.replace('\\', '/');
			newCineRenderFolderPath = java.text.Normalizer.normalize(newCineRenderFolderPath, Normalizer.Form.NFD);
		} else {
			newCineRenderFolderPath = newCineRenderFolderPath.replace('/', '\\');
		}
		String cineRenderPreferencesFolderName = getCineRenderPreferencesFolderName(newCineRenderFolderPath, gsLogAll);
		if (gsLogAll != null) {
			gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+") cineRenderPreferencesFolderName: "+cineRenderPreferencesFolderName);
		}
		
		// On macOS the preferences root is under the home folder's Library/Preferences, elsewhere
		// under AppData\Roaming, followed by the vendor folder and the hashed name.
		String cineRenderPreferencesFolderPath = System.getProperty("user.home");
		if (OS.isMacOSX()) {
			cineRenderPreferencesFolderPath = cineRenderPreferencesFolderPath + "/Library/Preferences/MAXON/" + cineRenderPreferencesFolderName;
		} else {
			cineRenderPreferencesFolderPath = cineRenderPreferencesFolderPath + "\\AppData\\Roaming\\MAXON\\" + cineRenderPreferencesFolderName;			
		}
		
		if (!new File(cineRenderPreferencesFolderPath).exists()) {
			if (gsLogAll != null) {
				gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+") cineRenderPreferencesFolderPath: "+cineRenderPreferencesFolderPath+" does not exist.");
			}
			return;
		}
		
		// Do the real work.
		deleteFolder(cineRenderPreferencesFolderPath);
		if (gsLogAll != null) {
			gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+") cineRenderPreferencesFolderPath: "+cineRenderPreferencesFolderPath+" deleted.");
		}
	}
	
	private void deleteFolder (String cineRenderPreferencesFolderPath) {
		if (OS.isMacOSX()) {
			deleteFolderImplMac(cineRenderPreferencesFolderPath);
		} else {
			deleteFolderImplWin(cineRenderPreferencesFolderPath);
		}
	}
	
	/**
	 * Runs rm -rf as a separate process, with the path as its own argument so spaces need no
	 * quoting; an IOException from starting it is swallowed.
	 */
	private void deleteFolderImplMac(String cineRenderPreferencesFolderPath) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[]{"rm", "-rf", cineRenderPreferencesFolderPath});
		} catch (IOException ioex) {
			return;
		}
	}
	
	private void deleteFolderImplWin(String cineRenderPreferencesFolderPath) {
		deleteSubSubDir(cineRenderPreferencesFolderPath);
		new File(cineRenderPreferencesFolderPath).delete();	
	}
	
	/**
	 * Works depth-first: each subdirectory is emptied by a recursive call before its own delete,
	 * and the folder itself is deleted last, because File.delete removes only empty folders.
	 */
	private void deleteSubSubDir(String cineRenderPreferencesFolderPath) {
		File folder = new File(cineRenderPreferencesFolderPath);
		int length = folder.listFiles().length;
		if(length>0) {
			File[] files = folder.listFiles();
			for(int i=0; i<length; i++){
				if(files[i].isDirectory()){
					deleteSubSubDir(cineRenderPreferencesFolderPath + "/" + files[i].getName());
				}
				files[i].delete();
			}
		}
		folder.delete();
	}
	
	/**
	 * The path is lowercased and encoded as UTF-16LE, two bytes per character, and CRC32 runs over
	 * all the bytes. The unsigned value is printed as uppercase hex without zero padding, so
	 * 0x00ABCDEF gives the prefix followed by ABCDEF.
	 */
	private String getCineRenderPreferencesFolderName(String folderPath, GSLogAll gsLogAll) {
		folderPath = folderPath.toLowerCase();
		String cineRenderPreferencesFolderName = "";
		try {
			byte buffer[] = folderPath.getBytes("UTF-16LE");
			
			final CRC32 CRC = new CRC32();
			CRC.reset();
			CRC.update(buffer, 0, buffer.length);
			cineRenderPreferencesFolderName = "CineRender_" + Long.toHexString(CRC.getValue()).toUpperCase();
		} catch (UnsupportedEncodingException unex) {
			if (gsLogAll != null) {
				gsLogAll.log("DeleteCineRenderPreferencesFolderWizardAction ("+getBeanId()+") getCineRenderPreferencesFolderName"+": UnsupportedEncodingException: "+unex.getLocalizedMessage());
			}
			// After the exception is logged, an empty name is returned.
			return "";
		}
		return cineRenderPreferencesFolderName;
	}
}
