/*
 * Reads UnRun.dat from the uninstaller folder as a list of "<id>" tokens. For each id whose exec
 * action bean exists in the wizard tree, it activates that bean together with its
 * delete-after-exec and reboot-required companion beans. A missing or unreadable file makes
 * execute return without activating anything, and UnRun.dat is read but never deleted here.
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
	public void execute(WizardBeanEvent event) {
		StringBuffer buffer;
		String Path = "";
		String execUninstall = "";
		int ch;
		try {
			buffer = new StringBuffer(); // Buffer for reading the file
			Path = resolveString("$P(absoluteInstallLocation)");
			Path += resolveString("/" + getUninstallerFolderName() + "/UnRun.dat");
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
		    while ((ch = in.read()) > -1) {
		    	buffer.append((char)ch);
		    }
		    in.close();
		    execUninstall = buffer.toString();
		} catch ( IOException ex) {
			return;
		}
		String beanIdUninstall="";
		WizardBean mywizard;
		int j;
		String deleteAfterExecWizardActionId;
		String setRebootRequiredId;
		int length = execUninstall.length();
		int pos = 0;
		for (int i=0;i<length;i++) { 
			// Each '>' closes a token that started at pos, and the surrounding brackets are
			// stripped; for example, "<x1><x2>" gives x1 and then x2.
			if (execUninstall.charAt(i) == '>') {
				beanIdUninstall = execUninstall.substring(pos,i+1);
				beanIdUninstall = beanIdUninstall.substring(1,beanIdUninstall.length()-1);
				mywizard = getWizardTree().findWizardBean(beanIdUninstall);
				// Ids with no bean in the tree are skipped entirely, including all their companion
				// beans.
				if (mywizard != null) {
					ExecWizardAction execWizardAction = (ExecWizardAction)mywizard;
					execWizardAction.setActive(true);
					// Companion ids append the exec id minus its first 25 characters to a fixed
					// prefix. An id shorter than 25 characters makes substring throw.
					deleteAfterExecWizardActionId = beanIdUninstall.substring(25);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
					if (mywizard != null) {
						DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
						deleteAfterExecWizardAction.setActive(true);
					}
					deleteAfterExecWizardActionId = beanIdUninstall.substring(25);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
					// Numbered companions are tried from _1 upward, and activation stops at the
					// first number that has no bean, so a gap hides every later number.
					deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_1";
					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
					j = 2;
					while (mywizard != null) {
						DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
						deleteAfterExecWizardAction.setActive(true);
						deleteAfterExecWizardActionId = beanIdUninstall.substring(25);
						deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
						deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_" + j++;
						mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
					}
					setRebootRequiredId = beanIdUninstall.substring(25);
					setRebootRequiredId = "setrebootrequired" + setRebootRequiredId;
					// A matching SetRebootRequired bean, if present, is activated too.
					mywizard = getWizardTree().findWizardBean(setRebootRequiredId);
					if (mywizard != null) {
						SetRebootRequired setRebootRequired = (SetRebootRequired)mywizard;
						setRebootRequired.setActive(true);
					}
				}
				beanIdUninstall = "";
				pos = i+1;
			}
		}
	}

    /**
     * Returns the install location of the product tree's uninstallerArchive. Returns an empty
     * string when the product service cannot be obtained.
     */
    private String getUninstallerFolderName() {
        try {
            ProductService service = ( ProductService ) getService ( "productService" );
            UninstallerArchive uninstallerArchive = ( UninstallerArchive ) service.getProductTreeProperty ( "/product.xml", "uninstallerArchive" );
            return uninstallerArchive.getInstallLocation();
        } catch ( ServiceException e ) {
            return "";
        }
    } 

	/**
	 * Only the product service is needed, for locating the uninstaller folder.
	 */
	public void build ( WizardBuilderSupport support ) {
		support.putRequiredService( "productService" );
	}
}
