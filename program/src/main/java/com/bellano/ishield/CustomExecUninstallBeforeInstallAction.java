/*
 * Activates, before installation, the uninstall exec actions listed in UnRun.dat in the
 * uninstaller folder. execute reads the file, splits it at each '>', and maps each entry to an
 * execwizardactionuninstallbeforeinstall bean id. getUninstallerFolderName provides the folder
 * through the product service that build registers. An IOException while reading returns without
 * activating anything.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class CustomExecUninstallBeforeInstallAction extends WizardAction {
	public CustomExecUninstallBeforeInstallAction() {
    }

    public void execute(WizardBeanEvent event) {		
		//Read file (UnRun.dat)
		String execUninstall = "";
		try {
			StringBuffer buffer = new StringBuffer();
			String Path = resolveString("$P(absoluteInstallLocation)");
			Path += resolveString("/" + getUninstallerFolderName() + "/UnRun.dat");
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			in.close();
			execUninstall = buffer.toString();
		}
		catch (IOException ex) {
			return;
		}
		
		//Parse filedata
		String beanIdUninstallBeforeInstall = "";
		int length = execUninstall.length();
		int pos = 0;
		for (int i = 0;i < length;i++) {
			if (execUninstall.charAt(i) == '>') {
				// Each chunk runs from after the previous '>' through this one; its first
				// character and the '>' are removed, then its first 25 remaining characters are
				// replaced by the fixed prefix. Text after the last '>' is ignored.
				beanIdUninstallBeforeInstall = execUninstall.substring(pos,i + 1);
				beanIdUninstallBeforeInstall = beanIdUninstallBeforeInstall.substring(1,beanIdUninstallBeforeInstall.length() - 1);
				beanIdUninstallBeforeInstall = beanIdUninstallBeforeInstall.substring(25);
				beanIdUninstallBeforeInstall = "execwizardactionuninstallbeforeinstall" + beanIdUninstallBeforeInstall;	
				WizardBean mywizard = getWizardTree().findWizardBean(beanIdUninstallBeforeInstall);
				if (mywizard != null) {
					ExecWizardAction execWizardAction = (ExecWizardAction)mywizard;
					execWizardAction.setActive(true);
				}
				beanIdUninstallBeforeInstall = "";
				pos = i + 1;
			}
		}
	}

	// get UninstallerArchive folder name

	private String getUninstallerFolderName() {
		ProductService service = null;
		try {
			// Returns the uninstaller archive's install location from the product tree; a
			// ServiceException yields an empty string, making the path end in //UnRun.dat.
			service = (ProductService)getService("productService");
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive");
			return ua.getInstallLocation();
		}
		catch (ServiceException ex) {
		}
		return "";
	}

	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
	}
}
