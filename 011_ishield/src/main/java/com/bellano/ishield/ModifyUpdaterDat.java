/*
 * Appends a hotfix tag to an Updater.dat file in a product's uninstall folder. execute picks the
 * folder suffix and the name to write. getBody reads the current file and records its path in
 * updaterDatPath, and writeDat then writes to that same path. Because of this, getBody must run
 * before writeDat. A missing or unreadable file gives an empty body, so the rewritten file then
 * holds only the new tag.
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

public class ModifyUpdaterDat extends WizardAction {

	/**
	 * hotfixName is a bean property filled through setHotfixName. It stays empty if the property
	 * is never set.
	 */
	private String hotfixName				= "";
	private String uninstallFolderExtension	= "";
	private String updaterDatPath			= "";

	public void execute(WizardBeanEvent event) {
		// The default suffix is AC. The two bean ids switch it to BS or BM, giving for example
		// Uninstall.BM/Updater.dat.
		uninstallFolderExtension	= "AC";
	    if (getBeanId().equals("modifyupdaterdatbimserver"))
			uninstallFolderExtension	= "BS";
		else if (getBeanId().equals("modifyupdaterdatbimservermanager"))
			uninstallFolderExtension	= "BM";

        String searchCodeName			= "";
        WizardBean mywizard				= null;
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = null;

		mywizard = (WizardBean)getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
		if (mywizard != null) {
			gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
			searchCodeName = gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName();
		}

		// A VBE code name from the product check panel overrides the suffix chosen from the bean
		// id.
		if (searchCodeName.equals("VBE"))
			uninstallFolderExtension = "VBE";
			
		String updaterDatBody = getBody();

		String hotfixNameToWrite = hotfixName;
		WizardBean wizardBean = null;			
		wizardBean = (WizardBean)getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		// When a hotfix library bean exists, hyphens are replaced. For example, "HF-1-2" is
		// written as "HF_1_2".
		if (wizardBean != null)
			hotfixNameToWrite = hotfixNameToWrite.replaceAll("-", "_");

		// New tags follow the old content directly. An existing body "<A>" plus name "B" becomes
		// "<A><B>".
		updaterDatBody += "<" + hotfixNameToWrite + ">";

		writeDat(updaterDatBody);		
	}

	private String getBody() {
		String temp = "";

		try {
			StringBuffer buffer = new StringBuffer();
			String Path			= resolveString("$P(absoluteInstallLocation)");
			Path				+= "/Uninstall." + uninstallFolderExtension + "/Updater.dat";
			
			// For BS without a local Uninstall.BS folder, it looks two levels up for
			// Uninstall.BS.<major><minor>. The path switches only if that folder exists.
			if (uninstallFolderExtension.equals("BS") && !(new File(resolveString("$P(absoluteInstallLocation)") + "/Uninstall.BS")).exists()) {
				WizardBean wizardBean = null;			
				wizardBean = (WizardBean)getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
				if (wizardBean != null) {
					GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
					if ((new File(resolveString("$P(absoluteInstallLocation)") + "/../../Uninstall/Uninstall.BS." + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode())).exists())
						Path			= resolveString("$P(absoluteInstallLocation)") + "/../../Uninstall/Uninstall.BS." + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode() + "/Updater.dat";
				}
			}

			// Saved here so writeDat overwrites exactly the file that was read, including the BS
			// fallback path.
			updaterDatPath		= Path;

			FileInputStream fis 		= new FileInputStream(Path);
			InputStreamReader isr 		= new InputStreamReader(fis);
			Reader in					= new BufferedReader(isr);
			try {
				int ch;
				// Reads one char at a time through the platform default charset until read returns
				// -1.
				while ((ch = in.read()) > -1) {
					buffer.append((char)ch);
				}
			} finally {
				in.close();
			}
			temp = buffer.toString();

		} catch (IOException ex) {
			// A missing file also ends here, so a first run starts from an empty body.
			temp = "";
		}
	
		return temp;
	}

	/**
	 * Creates only the immediate parent folder (mkdir, not mkdirs) and overwrites the file. Write
	 * errors are logged. Both the read and this write use the platform default charset.
	 */
	private void writeDat(String body) {
		try {
			String			Path			= updaterDatPath;
			File 			uninstallFolder = new File(Path).getParentFile();
			// mkdir creates only the last folder. If its parent is missing, the check below fails
			// and nothing is written.
			if (!uninstallFolder.exists()) 
				uninstallFolder.mkdir();

			if (uninstallFolder.exists() && uninstallFolder.isDirectory()) {
				File file 		 	= new File(Path);
				FileOutputStream 	out = new FileOutputStream(file);
				try {
					byte[] bytes		= body.getBytes();
					out.write(bytes, 0, bytes.length);
				} finally {
					out.close();
				}
			}
		} catch (IOException ex) {
			logEvent(this, "err", ex);
		}
	}

	public void setHotfixName(String hotfixName) {	this.hotfixName = hotfixName;	}
	public String getHotfixName() {					return hotfixName;				}
}
