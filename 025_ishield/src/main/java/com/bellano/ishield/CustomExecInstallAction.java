/*
 * Reads Run.dat from the uninstaller folder as a list of "<id>" tokens. For each id, it activates
 * the exec action bean with that id together with its delete-after-exec and reboot-required
 * companion beans, then deletes Run.dat. If the file cannot be read, execute returns and nothing
 * is activated.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class CustomExecInstallAction extends WizardAction {
	public void execute(WizardBeanEvent event) {
		StringBuffer buffer;
		String Path = "";
		String execInstall = "";
		int ch;
		try {
			buffer = new StringBuffer(); // Buffer for reading the file
			Path = resolveString("$P(absoluteInstallLocation)");
			Path += resolveString("/" + getUninstallerFolderName() + "/Run.dat");
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
		    while ((ch = in.read()) > -1) {
		    	buffer.append((char)ch);
		    }
		    in.close();
		    execInstall = buffer.toString();
		} catch ( IOException ex) {
			return;
		}
		String beanId="";
		WizardBean mywizard;
		int j;
		Integer integer;
		String deleteAfterExecWizardActionId;
		String setRebootRequiredId;
		int length = execInstall.length();
		int pos = 0;
		// Each '>' ends a token that began at pos. Stripping the first and last character removes
		// the brackets; for example, "<abc><def>" yields abc and then def.
		for (int i=0;i<length;i++) { 
			if (execInstall.charAt(i) == '>') {
				beanId = execInstall.substring(pos,i+1);
				beanId = beanId.substring(1,beanId.length()-1);
				mywizard = getWizardTree().findWizardBean(beanId);
				// A listed id with no bean in the tree is not activated.
				ExecWizardAction execWizardAction = (ExecWizardAction)mywizard;
				if (execWizardAction != null)
					execWizardAction.setActive(true);
				// Companion ids reuse the exec id without its first 16 characters, and an id
				// shorter than that makes substring throw. These lookups run even when no exec
				// bean was found.
				deleteAfterExecWizardActionId = beanId.substring(16);
				deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
				mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				if (mywizard != null) {
					DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
					deleteAfterExecWizardAction.setActive(true);
				}
				// Numbered companions _1, _2 and so on are activated in order until the first
				// missing number. A gap stops the chain, so _3 is never tried if _2 is absent.
				deleteAfterExecWizardActionId = beanId.substring(16);
				deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
				deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_1";
				mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				j = 2;
				while (mywizard != null) {
					DeleteAfterExecWizardAction deleteAfterExecWizardAction = (DeleteAfterExecWizardAction)mywizard;
					deleteAfterExecWizardAction.setActive(true);
					deleteAfterExecWizardActionId = beanId.substring(16);
					deleteAfterExecWizardActionId = "deleteafterexecwizardaction" + deleteAfterExecWizardActionId;
					integer = new Integer(j++);
					deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_" + integer.toString();
					mywizard = getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
				}
				setRebootRequiredId = beanId.substring(16);
				// A matching SetRebootRequired bean, if present, is activated as well.
				setRebootRequiredId = "setrebootrequired" + setRebootRequiredId;
				mywizard = getWizardTree().findWizardBean(setRebootRequiredId);
				if (mywizard != null) {
					SetRebootRequired setRebootRequired = (SetRebootRequired)mywizard;
					setRebootRequired.setActive(true);
				}
				beanId = "";
				pos = i+1;
			}
		}
		// Run.dat is removed after processing, so a later run of this action finds no file and
		// returns at once.
		File dest = new File(Path);
		dest.delete();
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
	 * Declares the product service that getUninstallerFolderName looks up.
	 */
	public void build ( WizardBuilderSupport support ) {
		support.putRequiredService( "productService" );
	}
}
