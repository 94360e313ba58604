/*
 * Registers an exec action for install and uninstall by appending "<beanId>" tokens to Run.dat and
 * UnRunTemp.dat in the uninstaller folder. Both install and replace derive the two bean ids from
 * this action's own bean id. Each entry is written at most once, and the folder is created if it
 * is missing. Other wizard actions later read these files to decide which exec beans to activate.
 */
package com.bellano.ishield;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class CustomExecAction extends ProductAction {
    public void build(ProductBuilderSupport support) {
        support.putRequiredService("productService");
    }

    /**
     * Keeps the part of this bean id after its first 23 characters; a suffix "X" writes
     * "<execwizardactionX>" to Run.dat and "<execwizardactionuninstallX>" to UnRunTemp.dat.
     */
    public void install(ProductActionSupport support) {
        String beanId = this.getBeanId();
        beanId = beanId.substring(23);
        String beanIdUninstall = "execwizardactionuninstall" + beanId;
        beanId = "execwizardaction" + beanId;
        this.WriteRunOrUnRun(true, beanId);
        this.WriteRunOrUnRun(false, beanIdUninstall);
    }

    /**
     * Reinstalling over an existing product registers the same entries as a fresh install.
     */
    public void replace(ProductAction oldAction, ProductActionSupport support)
        throws ProductException {

        String beanId = this.getBeanId();
        beanId = beanId.substring(23);
        String beanIdUninstall = "execwizardactionuninstall" + beanId;
        beanId = "execwizardaction" + beanId;
        this.WriteRunOrUnRun(true, beanId);
        this.WriteRunOrUnRun(false, beanIdUninstall);
    }

    /**
     * Does nothing on uninstall, so the entries stay in the files.
     */
    public void uninstall(ProductActionSupport support) {
    }

    private String getUninstallerFolderName() {
        try {
            ProductService service = (ProductService) getService(
                "productService");
            UninstallerArchive ua = (UninstallerArchive) service.
                getProductTreeProperty("/product.xml", "uninstallerArchive");

            return ua.getInstallLocation();
        }
        catch (ServiceException e) {
            return "";
        }
    }

    /**
     * A true flag targets Run.dat and a false flag targets UnRunTemp.dat.
     */
    private void WriteRunOrUnRun(boolean runorunrun, String beanId) {
        String content = "";
        try {
            StringBuffer buffer = new StringBuffer();
            String Path = this.resolveString("$P(absoluteInstallLocation)");
            if (runorunrun) {
                Path += this.resolveString("/" + this.
                                           getUninstallerFolderName() + "/Run.dat"
                                           );
            }
            else {
                Path += this.resolveString("/" + this.
                                           getUninstallerFolderName() +
                                           "/UnRunTemp.dat");
            }

            FileInputStream fis = new FileInputStream(Path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            while ( (ch = in.read()) > -1) {
                buffer.append( (char) ch);
            }
            in.close();
            content = buffer.toString();
        }
        catch (IOException ex) {
            // A missing or unreadable file counts as empty, so the file is created with just the
            // new entry.
            content = "";
        }

        String entry = "<";
        entry += beanId;
        entry += ">";
        // Rewrites the file only when the "<beanId>" token is absent, which keeps repeated
        // installs from duplicating entries.
        if (content.indexOf(entry) == -1) {
            try {
                String Path = this.resolveString("$P(absoluteInstallLocation)");
                Path += this.resolveString("/" + this.
                                           getUninstallerFolderName() + "");
                // The uninstaller folder may not exist yet at this point, so it and any missing
                // parents are created before writing.
                CreateSubSubDir(Path);
                if (runorunrun) {
                    Path += this.resolveString("/Run.dat");
                }
                else {
                    Path += this.resolveString("/UnRunTemp.dat");
                }
                File dest = new File(Path);
                FileOutputStream out = new FileOutputStream(dest);
                content = content + entry;
                int length = content.length();
                out.write(content.getBytes(), 0, length);
                out.close();
            }
            catch (IOException ex) {
            }

        }
    }

    /**
     * Creates each missing directory from the top down by splitting the path at its last '/'. It
     * returns true when the folder exists or every mkdir succeeded.
     */
    private boolean CreateSubSubDir(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            int lastSlashIndex = path.lastIndexOf('/');
            String parentFolder = path.substring(0, lastSlashIndex);
            if (!CreateSubSubDir(parentFolder)) {
                return false;
            }
            else {
                return folder.mkdir();
            }
        }
        else {
            return true;
        }
    }
}
