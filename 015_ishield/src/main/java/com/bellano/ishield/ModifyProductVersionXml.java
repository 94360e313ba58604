/*
 * Rewrites the build number inside an installed ProductVersion.xml so that it matches the hotfix
 * version reported by a product-check panel. execute finds that panel by the configured bean id,
 * reads the whole file through getXmlBody, puts the new number between the buildnumber tags and
 * passes the result to writeXml. Both helpers pick the file in the same fallback order: the
 * install root, then TeamworkServer under it, then a Server Modules folder named from the major
 * and minor codes of the gsinstalledbimserverfinderaction bean. The panel id must be set before
 * execute runs, because it is the only link to the panel.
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

public class ModifyProductVersionXml extends WizardAction {

	/**
	 * Starts empty, so execute depends on setGSInstalledProductCheckPanelId having been called
	 * with the id of the panel bean.
	 */
	private String GSInstalledProductCheckPanelId = "";

	public ModifyProductVersionXml() {
	}

	public void execute(WizardBeanEvent event) 
	{
		WizardBean wizardBean = this.getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		// The cast assumes the bean with this id is a GSInstalledProductCheckPanel; any other bean
		// type throws ClassCastException here.
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		GSProductVersion gsProductVersion = gsInstalledProductCheckPanel.getHotfixProductVersion();
		String buildNumberString = Integer.toString(gsProductVersion.getBuildNumber());
		// getXmlBody returns an empty string on a read error, so both tag searches below fail and
		// nothing is written.
		String xmlBody = getXmlBody();
		
		int pos = xmlBody.indexOf("<buildnumber>");
		if (pos != -1)
		{
			// Skips the 13 characters of the opening tag, so pos points at the first character of
			// the old value.
			pos = pos + 13;
			// The closing tag is searched only after the opening one, so a closing tag earlier in
			// the text cannot be matched.
			int pos2 = xmlBody.indexOf("</buildnumber>", pos);
			if (pos2 != -1)
			{
				// Everything between the tags is replaced, e.g. <buildnumber>1200</buildnumber>
				// with build 1350 becomes <buildnumber>1350</buildnumber>; only the first
				// buildnumber element is touched.
				xmlBody = xmlBody.substring(0, pos) + buildNumberString + xmlBody.substring(pos2);
				writeXml(xmlBody);
			}	
		}
	}

	/**
	 * Reads the chosen file one character at a time, decoding with the platform default charset
	 * because the InputStreamReader is given no charset.
	 */
	private String getXmlBody()
	{
		String temp = "";
		try
		{
			StringBuffer buffer = new StringBuffer();
			String Path = resolveString("$P(absoluteInstallLocation)");
			Path = Path + "/ProductVersion.xml";
			// The TeamworkServer copy is tried only when the root file is missing, so the root
			// file keeps priority.
			if (!(new java.io.File(Path)).exists())
			{
				if ((new java.io.File(resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml")).exists())
				{
					Path = resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml";
				}	
			}
			if (!(new java.io.File(Path)).exists())
			{
				// If the finder bean is absent, Path stays the root path and the open below throws
				// a FileNotFoundException, which the catch logs.
				WizardBean wizardBean = this.getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
				if (wizardBean != null)
				{
					GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
					// Major and minor codes are joined with no separator, so major 22 and minor 0
					// give the folder Server Modules/220.
					if ((new java.io.File(resolveString("$P(absoluteInstallLocation)") + "/Server Modules/" + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode() + "/TeamworkServer/ProductVersion.xml")).exists())
					{
						Path = resolveString("$P(absoluteInstallLocation)") + "/Server Modules/" + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode()  + "/TeamworkServer/ProductVersion.xml";
					}
				}	
			}	
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			try
			{
				while ((ch = in.read()) > -1) 
				{
					buffer.append((char)ch);
				}
			}
			finally
			{
				// Closing the outer reader in finally also closes the wrapped stream, even when
				// read throws.
				in.close();
			}
			temp = buffer.toString();
		}
		catch (IOException ex) 
		{
			System.out.println("Exception in modifying ProductVersion.xml: " + ex.getLocalizedMessage());
			temp = "";
		}
		return temp;
	}
	
	/**
	 * Chooses the target in the same order as getXmlBody; if none exists, a new
	 * ProductVersion.xml is created at the install root. Write errors are logged.
	 */
	private	void writeXml(String body)
	{	
		try
		{	
			String Path = resolveString("$P(absoluteInstallLocation)");
			Path = Path + "/ProductVersion.xml";
			if (!(new java.io.File(Path)).exists())
			{
				if ((new java.io.File(resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml")).exists())
				{
					Path = resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml";
				}	
			}
			if (!(new java.io.File(Path)).exists())
			{
				WizardBean wizardBean = this.getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
				if (wizardBean != null)
				{
					GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
					String modulesPath = resolveString("$P(absoluteInstallLocation)") + "/Server Modules/" + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode() + "/TeamworkServer/ProductVersion.xml";
					if ((new java.io.File(modulesPath)).exists())
					{
						Path = modulesPath;
					}
				}
			}
			java.io.File dest = new java.io.File(Path);
	
			// FileOutputStream truncates an existing file, so the new body fully replaces the old
			// contents.
			java.io.FileOutputStream out = new java.io.FileOutputStream(dest);
	
			// getBytes uses the platform default charset, the same one getXmlBody used to decode
			// the file.
			byte[] bytes = body.getBytes();
			int	length = bytes.length;
	
			try
			{
				out.write(bytes, 0, length);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException ex) 
		{
			System.out.println("Exception in modifying ProductVersion.xml: " + ex.getLocalizedMessage());
		}
	}	

	public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}
}
