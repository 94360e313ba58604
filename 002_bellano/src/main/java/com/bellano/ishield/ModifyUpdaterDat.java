/*
 * Appends the hotfix name as a tagged entry to the Updater.dat file in the product's uninstall
 * folder. execute picks the folder suffix from the bean id and the installed-product check panel.
 * getBody locates and reads the file and records its path in updaterDatPath. writeDat then
 * rewrites that same path with the old body plus the new tag, so getBody must run before writeDat.
 * A read failure leaves an empty body, and the file is then written with only the new tag.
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
	/**
	 * Empty until setHotfixName is called; execute appends it as "<name>".
	 */
	private String hotfixName = "";
	/**
	 * Suffix of the Uninstall.<suffix> folder that holds Updater.dat, chosen again on each
	 * execute.
	 */
	private String uninstallFolderExtension = "";
	/**
	 * Filled in by getBody and read by writeDat.
	 */
	private String updaterDatPath = "";

	public void execute(WizardBeanEvent event)
	{

		// Default "AC"; two bean ids select "BS" or "BM", and a minimum product code name of "VBE"
		// overrides all three.
		uninstallFolderExtension="AC";
		if(getBeanId().equals("modifyupdaterdatbimserver"))
			uninstallFolderExtension="BS";
		else
			if(getBeanId().equals("modifyupdaterdatbimservermanager"))
				uninstallFolderExtension="BM";


		String searchCodeName="";

		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = null;

		WizardBean mywizard =  getWizardTree().findWizardBean("gsinstalledproductcheckpanel");

		if(mywizard != null){
			gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;

			searchCodeName = gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName();
		}
		if(searchCodeName.equals("VBE"))
			uninstallFolderExtension = "VBE";

		String updaterDatBody = getBody();
		String hotfixNameToWrite = hotfixName;
		WizardBean wizardBean = getWizardTree()
			.findWizardBean("hotfixlibrarywizardaction");
		
		// When a hotfix library action is present, dashes become underscores; for example,
		// "HF-2-1" is appended as "<HF_2_1>".
		if (wizardBean != null)
		{
			hotfixNameToWrite = hotfixNameToWrite.replaceAll("-", "_");
		}
		updaterDatBody = updaterDatBody+"<"+hotfixNameToWrite+">";
		writeDat(updaterDatBody);
	}

	private String getBody()
	{

		String temp = "";

		try{
			StringBuffer buffer = new StringBuffer();
			String Path = resolveString("$P(absoluteInstallLocation)");
			Path = Path+"/Uninstall."+uninstallFolderExtension+"/Updater.dat";
			// For the "BS" suffix, if Uninstall.BS is missing under the install location, a
			// versioned folder two levels up is used when it exists. With major code 21 and minor
			// code 3, that folder is Uninstall/Uninstall.BS.213.
			if(uninstallFolderExtension.equals("BS")) {
				if(!(new File(resolveString("$P(absoluteInstallLocation)")+"/Uninstall.BS")).exists()) {
					WizardBean wizardBean = getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
					if(wizardBean!=null) {
		  				GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
						if((new File(resolveString("$P(absoluteInstallLocation)")+"/../../Uninstall/Uninstall.BS."+gsInstalledBIMServerFinderAction.getProductVersionMajorCode()+gsInstalledBIMServerFinderAction.getProductVersionMinorCode())).exists()) {
							Path = resolveString("$P(absoluteInstallLocation)")+"/../../Uninstall/Uninstall.BS."+gsInstalledBIMServerFinderAction.getProductVersionMajorCode()+gsInstalledBIMServerFinderAction.getProductVersionMinorCode()+"/Updater.dat";
						}
					}
				}
			}
			updaterDatPath = Path;
			// Reads character by character in the platform default charset; writeDat encodes with
			// the same default charset through getBytes.
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			try {
				int ch;
				while ((ch = in.read()) > -1) {
					buffer.append((char)ch);
				}
			} finally {
				in.close();
			}
			temp = buffer.toString();
		}catch(IOException ex){
			temp = "";
		}

		return temp;
	}

	private void writeDat(String body)
	{
		try{
			String Path = updaterDatPath;

			File uninstallFolder = new File(Path).getParentFile();

	        // mkdir creates only the last missing level. If the folder still does not exist,
	        // nothing is written; a write error is logged.
	        if(!uninstallFolder.exists())
				uninstallFolder.mkdir();

	         if(uninstallFolder.exists() && uninstallFolder.isDirectory()){
			 	File dest = new File(Path);
				// Overwrites the whole file; the old contents survive only because execute passes
				// them in as part of body.
				FileOutputStream out = new FileOutputStream (dest);
				try {
					byte[] bytes = body.getBytes();
					out.write (bytes, 0, bytes.length);
				} finally {
					out.close ();
				}
	         }
		 }catch(IOException ex){
			logEvent(this, "err", ex);
		 }
	}

	public void setHotfixName(String hotfixName)
	{
		this.hotfixName = hotfixName;
	}

	public String getHotfixName()
	{
		return hotfixName;
	}

}
