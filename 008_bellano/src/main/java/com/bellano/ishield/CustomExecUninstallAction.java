/*
 * Activates, at uninstall time, the exec actions listed in an UnRun.dat file inside the
 * uninstaller folder, along with the delete-after-exec actions that belong to each one. execute
 * reads the whole file, splits it at each '>', and looks each extracted id up in the wizard tree.
 * getUninstallerFolderName supplies the folder from the product service that build registers. A
 * missing or unreadable file returns before any bean is activated.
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

public class CustomExecUninstallAction extends WizardAction {
	public CustomExecUninstallAction() {
    }

    public void execute(WizardBeanEvent event) {		
		//Read file (UnRun.dat)
		String execUninstall = "";
		try {
			StringBuffer buffer = new StringBuffer();
			// The path is the resolved install location plus the uninstaller folder; if the folder
			// lookup fails, it becomes the location followed by //UnRun.dat.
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
		String beanIdUninstall = "";
		int length = execUninstall.length();
		int pos = 0;
		for (int i = 0;i < length;i++) {
			if (execUninstall.charAt(i) == '>') {
				// Each chunk runs from just after the previous '>' through this one, and loses its
				// first character and the '>'; for "<a1><b2>" this yields "a1" then "b2", and text
				// after the last '>' is never used.
				beanIdUninstall = execUninstall.substring(pos,i + 1);
				beanIdUninstall = beanIdUninstall.substring(1,beanIdUninstall.length() - 1);
				WizardBean mywizard = getWizardTree().findWizardBean(beanIdUninstall);
				if (mywizard != null) {
					ExecWizardAction execWizardAction = (ExecWizardAction)mywizard;
					execWizardAction.setActive(true);
					// The suffix is the id with its first 25 characters dropped; a bean named
					// deleteafterexecwizardaction plus that suffix is activated if present.
					String deleteAfterExecWizardActionId = beanIdUninstall.substring(25);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
					if (mywizard != null) {
						DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
						deleteAfterExecWizardAction.setActive(true);
					}
					deleteAfterExecWizardActionId = beanIdUninstall.substring(25);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
					// Numbered siblings are then probed from _1 upward until a lookup fails, so
					// with _1 and _2 present and _3 absent both are activated, while a missing _1
					// stops the search before _2 is tried.
					deleteAfterExecWizardActionId += "_1";
					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
					int j = 2;
					while (mywizard != null) {
						DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
						deleteAfterExecWizardAction.setActive(true);
						deleteAfterExecWizardActionId = beanIdUninstall.substring(25);
						deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
						Integer integer = Integer.valueOf(j++);
						deleteAfterExecWizardActionId += "_" + integer.toString();
						mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
					}
				}
				beanIdUninstall = "";
				pos = i + 1;
			}
		}	
	}

	// get UninstallerArchive folder name

	private String getUninstallerFolderName() {
		ProductService service = null;
		try {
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
