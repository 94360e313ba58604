/*
 * Appends the current hotfix name, in angle brackets, to an Updater.dat file in an uninstall
 * folder of the install. execute picks the folder suffix, getBody reads the existing file and
 * records its path in updaterDatPath, and writeDat rewrites the file with the extended text.
 * writeDat therefore depends on getBody having run first. The outcome, including any write
 * exception, is logged when the logger bean exists.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class ModifyUpdaterDat extends WizardAction
{

	private String hotfixName = "";
	/**
	 * Suffix of the "Uninstall.<suffix>" folder, chosen again on every execute.
	 */
	private String uninstallFolderExtension = "";
	private String updaterDatPath = "";
	/**
	 * Exception from the last write, or null on success, kept so execute can log it.
	 */
	private IOException writeDatException = null;

	public void execute( WizardBeanEvent event )
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}

		// The default suffix is "AC"; the two server bean ids switch it to "BS" or "BM", and a
		// "VBE" code name from the product check panel overrides all of them.
		uninstallFolderExtension = "AC";
        if (getBeanId().equals("modifyupdaterdatbimserver")) {
			uninstallFolderExtension = "BS";
        }
		else
        if (getBeanId().equals("modifyupdaterdatbimservermanager")) {
			uninstallFolderExtension = "BM";
        }
		
                
		String searchCodeName = "";
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = null;
		WizardBean mywizard = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
		if (mywizard != null)
		{
			// ArchiCAD/VW Hotfix wizard runs
			gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
			searchCodeName = gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName();
		}
		
		if (searchCodeName.equals("VBE"))
			uninstallFolderExtension = "VBE";



		
		String updaterDatBody = getBody();

		String hotfixNameToWrite = hotfixName;
		// When a library hotfix action is present, dashes in the name become underscores:
		// "17-3001" is written as "<17_3001>".
		wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBean != null) {
			hotfixNameToWrite = hotfixNameToWrite.replaceAll("-", "_");
		}
		
		// The entry is appended right after the existing text with no separator; if the file could
		// not be read, the body is empty and the file ends up holding only this entry.
		updaterDatBody += "<" + hotfixNameToWrite + ">";

		writeDat(updaterDatBody);

		if (gsLogAll != null) {
			if (writeDatException != null) {
				gsLogAll.log("ModifyUpdaterDat ("+getBeanId()+"): " + " failed to write file: " + updaterDatPath + " (" + writeDatException + ")");
			} else {
				gsLogAll.log("ModifyUpdaterDat ("+getBeanId()+"): " + " file: " + updaterDatPath);
			}
		}
	}


	private String getBody()
	{
		String temp = "";
		try {
			StringBuffer buffer = new StringBuffer();
			
			String path = resolveString( "$P(absoluteInstallLocation)" );
			path = path + "/Uninstall." + uninstallFolderExtension + "/Updater.dat";

			// For "BS" with no Uninstall.BS folder in the install location, a versioned folder two
			// levels up, built from the server finder's codes, is used if it exists; otherwise the
			// default path stays. Example: major "17", minor "0" gives "Uninstall.BS.170".
			if (uninstallFolderExtension.equals("BS") && !(new File(resolveString( "$P(absoluteInstallLocation)" ) + "/Uninstall.BS").exists()) )
			{	

				
				WizardBean wizardBean = getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
				if (wizardBean != null)
				{
					// BS Hotfix wizard runs
					GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
				
					if ( new File( resolveString( "$P(absoluteInstallLocation)" ) + "/../../Uninstall/Uninstall.BS." + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() +  gsInstalledBIMServerFinderAction.getProductVersionMinorCode()).exists() )
					{
						path = resolveString( "$P(absoluteInstallLocation)" ) + "/../../Uninstall/Uninstall.BS." + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() +  gsInstalledBIMServerFinderAction.getProductVersionMinorCode()  + "/Updater.dat";;
					}
				}
			}
            
            // The path is recorded before reading, so writeDat targets it even when the read
            // fails.
            updaterDatPath = path;
	    	
		    FileInputStream fis = new FileInputStream(path);
		    InputStreamReader isr = new InputStreamReader(fis);
		    Reader in = new BufferedReader(isr);
		    try {
		      int ch;
		      // Reads char by char with the platform default charset, matching the default-charset
		      // getBytes used when writing.
		      while ((ch = in.read()) > -1) {
		        buffer.append((char)ch);
		      }
		    } finally {
		      in.close();
		    }
	    	temp = buffer.toString();

		} catch(IOException ex) {
			// A missing or unreadable file yields an empty body instead of an error.
			temp = "";
		}
		
		return temp;
	}


	private void writeDat(String body)
	{
		writeDatException = null;
		try {
			
			String path = updaterDatPath;
			// Only the immediate parent is created; if it still does not exist as a directory,
			// nothing is written and no exception is recorded.
			File uninstallFolder = new File(path).getParentFile();
			if (!uninstallFolder.exists())
				uninstallFolder.mkdir();

			if (uninstallFolder.exists() && uninstallFolder.isDirectory()) {
			      File dest = new File(path);
			      FileOutputStream out = new FileOutputStream(dest);
			      try {
			        // FileOutputStream replaces the whole file with the new body.
			        out.write(body.getBytes());
			      } finally {
			        out.close();
			      }
			}
		
		} catch (IOException ex) {
			writeDatException = ex;
		}

		return;
	}


	public void setHotfixName(String hotfixName) {
		this.hotfixName = hotfixName;
	}


	public String getHotfixName() {
		return hotfixName;
	}
	
}
