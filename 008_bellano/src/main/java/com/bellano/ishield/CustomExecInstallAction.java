/*
 * Reads Run.dat from the uninstaller folder and, for each "<id>" token in it, activates the exec
 * bean with that id. It also activates the matching delete-after-exec beans and reboot bean, which
 * share the id's suffix. Run.dat is deleted once every token has been processed, so the same
 * entries do not trigger again. If the file cannot be read, nothing is activated and nothing is
 * deleted.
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
        WizardBean mywizard;
        String execInstall = "";
        String Path = "";

        try {
            StringBuffer buffer = new StringBuffer();
            Path = this.resolveString("$P(absoluteInstallLocation)");
            Path += this.resolveString("/" + this.
                                       getUninstallerFolderName() +
                                       "/Run.dat");
            FileInputStream fis = new FileInputStream(Path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            while ( (ch = in.read()) > -1) {
                buffer.append( (char) ch);
            }
            in.close();
            execInstall = buffer.toString();
        }
        catch (IOException ex) {
            // Without a Run.dat there is nothing to activate, and the method leaves without
            // deleting anything.
            return;
        }

        String beanId = "";
        int length = execInstall.length();
        int pos = 0;
        // Each '>' closes one token that starts at pos; "<execwizardactionA><execwizardactionB>"
        // yields the ids execwizardactionA and execwizardactionB.
        for (int i = 0; i < length; i++) {
            if (execInstall.charAt(i) == '>') {
                beanId = execInstall.substring(pos, i + 1);
                // Removes the enclosing '<' and '>' from the token.
                beanId = beanId.substring(1, beanId.length() - 1);

                mywizard = this.getWizardTree().findWizardBean(beanId);
                ExecWizardAction execWizardAction = (ExecWizardAction)
                    mywizard;
                // A listed id with no bean in the tree is not activated.
                if (execWizardAction != null) {
                    execWizardAction.setActive(true);
                }

                // Skips the 16 characters of the "execwizardaction" prefix, so execwizardactionA
                // gives suffix "A" and bean "deleteafterexecwizardactionA".
                String deleteAfterExecWizardActionId = beanId.substring(16);
                deleteAfterExecWizardActionId =
                    "deleteafterexecwizardaction" +
                    deleteAfterExecWizardActionId;
                mywizard = this.getWizardTree().findWizardBean(
                    deleteAfterExecWizardActionId);
                if (mywizard != null) {
                    DeleteAfterExecWizardAction deleteAfterExecWizardAction = (
                        DeleteAfterExecWizardAction) mywizard;
                    deleteAfterExecWizardAction.setActive(true);
                }

                deleteAfterExecWizardActionId = beanId.substring(16);
                deleteAfterExecWizardActionId =
                    "deleteafterexecwizardaction" +
                    deleteAfterExecWizardActionId;
                // Numbered delete beans start at _1; the loop below tries _2, _3 and so on.
                deleteAfterExecWizardActionId =
                    deleteAfterExecWizardActionId + "_1";
                mywizard = this.getWizardTree().findWizardBean(
                    deleteAfterExecWizardActionId);
                int j = 2;
                // Stops at the first missing number, so with beans _1, _2 and _4 only _1 and _2
                // are activated.
                while (mywizard != null) {
                    DeleteAfterExecWizardAction deleteAfterExecWizardAction = (
                        DeleteAfterExecWizardAction) mywizard;
                    deleteAfterExecWizardAction.setActive(true);

                    deleteAfterExecWizardActionId = beanId.substring(16);
                    deleteAfterExecWizardActionId =
                        "deleteafterexecwizardaction" +
                        deleteAfterExecWizardActionId;
                    Integer integer = new Integer(j++);
                    deleteAfterExecWizardActionId = deleteAfterExecWizardActionId + "_" + integer.toString();
                    mywizard = this.getWizardTree().findWizardBean(deleteAfterExecWizardActionId);
                }

                // The reboot bean uses the same suffix, so "A" looks up "setrebootrequiredA".
                String setRebootRequiredId = beanId.substring(16);
                setRebootRequiredId = "setrebootrequired" +
                    setRebootRequiredId;
                mywizard = this.getWizardTree().findWizardBean(
                    setRebootRequiredId);
                if (mywizard != null) {
                    SetRebootRequired setRebootRequired = (SetRebootRequired)
                        mywizard;
                    setRebootRequired.setActive(true);
                }
                beanId = "";
                pos = i + 1;
            }
        }
        File dest = new File(Path);
        // Path still holds the Run.dat location from the read above, so the processed list is
        // removed.
        dest.delete();
    }

    private String getUninstallerFolderName() {
        try {
            ProductService service = (ProductService)getService(
                "productService");
            UninstallerArchive ua = (UninstallerArchive)service.
                getProductTreeProperty("/product.xml", "uninstallerArchive");

            return ua.getInstallLocation();
        }
        catch (ServiceException e) {
            return "";
        }
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
    }
}
