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

/**
 * This is where we change the build number in the product version xml.
 */
public class ModifyProductVersionXml extends WizardAction {
	/**
	 * Bean id of the panel that supplies the build number; execute looks the bean up by this id
	 * and casts it straight to GSInstalledProductCheckPanel, so it has to be set through the
	 * setter before execute runs.
	 */
	private String GSInstalledProductCheckPanelId = "";
	
	/**
	 * Replaces the text between the first <buildnumber> and the next </buildnumber> with the
	 * hotfix build number, then writes the file back; for example, <buildnumber>100</buildnumber>
	 * with build 205 becomes <buildnumber>205</buildnumber>.
	 */
	public void execute(WizardBeanEvent wizardbeanevent) {
		GSLogAll gsLog = null;
		
		// The logger bean is optional, and a null gsLog makes both helpers skip their log lines.
		WizardBean wb = getWizardTree().findWizardBean("gslogall");
		
		if (wb != null)
			gsLog = (GSLogAll) wb;
			
		wb = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		
		GSInstalledProductCheckPanel panel =
				(GSInstalledProductCheckPanel) wb;
		
		GSProductVersion versionUnderInstall =
				panel.getHotfixProductVersion();
		
		String buildNumber =
				Integer.toString(versionUnderInstall.getBuildNumber());
				
		String body = getXmlBody(gsLog);
		
		// find the build number
		String beginBuildTag = "<buildnumber>";
		String endBuildTag = "</buildnumber>";
		
		int buildNumberStart = body.indexOf(beginBuildTag);
		
		if (buildNumberStart != -1) {
			// Moving past the opening tag keeps that tag in the output, and starting the end
			// search here stops an earlier closing tag from matching.
			buildNumberStart += beginBuildTag.length();
			
			int buildNumberEnd = body.indexOf(endBuildTag, buildNumberStart);
			
			// If either tag is missing, or the read failed and body is empty, nothing is written.
			if (buildNumberEnd != -1) {
				body = body.substring(0, buildNumberStart) + buildNumber +
					body.substring(buildNumberEnd);
					
				writeXml(body, gsLog);
			}
		}
	}
	
	/**
	 * Returns the whole file as a string, or an empty string on IOException, which leaves execute
	 * with no tag to find.
	 */
	private String getXmlBody(GSLogAll gsLog) {
		String temp = "";
		
		try {
			StringBuffer sb = new StringBuffer();
			
			// read the whole xml	
			String filename = resolveString("$P(absoluteInstallLocation)");
			
			filename += "/ProductVersion.xml";
			
			// The install root is tried first, and the TeamworkServer subfolder is used only when
			// it exists there; otherwise the root path stays and opening it throws.
			if (!(new File(filename)).exists()) {
				if ((new File(resolveString("$P(absoluteInstallLocation)") +
					"/TeamworkServer/ProductVersion.xml")).exists()) {
					filename =
						resolveString("$P(absoluteInstallLocation)") +
						"/TeamworkServer/ProductVersion.xml";
				}
			}

			// read this file
			FileInputStream fis = new FileInputStream(filename);
			
			InputStreamReader isr = new InputStreamReader(fis);
			
			Reader in = new BufferedReader(isr);
			
			int ch;
			
			try {
				// Characters are decoded with the platform default charset.
				while ((ch = in.read()) > -1) {
					sb.append((char) ch);
				}
			} finally {
				in.close();
			}
			
			temp = sb.toString();
			
			if (gsLog != null) {
				gsLog.log("ModifyProductVersionXml (" + getBeanId() +
					"): read file: " + filename);
			}
		} catch (IOException ex) {
			// error
			temp = "";
		}
		
		return temp;
	}
	
	/**
	 * The path is resolved the same way as in getXmlBody, so the file that was read is the one
	 * overwritten, encoded with the platform default charset.
	 */
	private void writeXml(String body, GSLogAll gsLog) {
		try {
			String filename = resolveString("$P(absoluteInstallLocation)");
			
			filename += "/ProductVersion.xml";
			
			if (!(new File(filename)).exists()) {
				if ((new File(resolveString("$P(absoluteInstallLocation)") +
					"/TeamworkServer/ProductVersion.xml")).exists()) {
					filename =
						resolveString("$P(absoluteInstallLocation)") +
						"/TeamworkServer/ProductVersion.xml";
				}
			}
				
			File f = new File(filename);
			
			FileOutputStream fos = new FileOutputStream(f);
			
			byte[] bytes = body.getBytes();
			
			int size = bytes.length;
			
			try {
				fos.write(bytes, 0, size);
			} finally {
				fos.close();
			}
			
			if (gsLog != null) {
				gsLog.log("ModifyProductVersionXml (" + getBeanId() +
					"): write file: " + filename);
			}
		} catch (IOException e) {
			// The write error is only logged, so the wizard carries on.
			logEvent(this, "err", e);
		}	
	}

	public void setGSInstalledProductCheckPanelId(
		String GSInstalledProductCheckPanelId) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	/**
	 * Returns the gSInstalledProductCheckPanelId.
	 *
	 * @return String
	 */
	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}

}
