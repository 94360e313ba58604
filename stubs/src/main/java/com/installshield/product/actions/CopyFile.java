package com.installshield.product.actions;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the installer framework's product action that copies one file into a target
 * folder. Source and target are relative to the component's install location (or absolute); the
 * target folder must exist. Uninstall deletes the copy.
 */
public class CopyFile extends ProductAction {

    private String source = "";
    private String target = "";
    private boolean removeOnUninstall = true;
    private String copiedFile = "";

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean getRemoveOnUninstall() {
        return removeOnUninstall;
    }

    public void setRemoveOnUninstall(boolean removeOnUninstall) {
        this.removeOnUninstall = removeOnUninstall;
    }

    private File resolve(String path) {
        File file = new File(resolveString(path));
        return file.isAbsolute() ? file : new File(getProductTree().getInstallLocation(this), file.getPath());
    }

    public RequiredBytesTable getRequiredBytes() {
        RequiredBytesTable table = new RequiredBytesTable();
        table.addBytes(resolve(target).getPath(), resolve(source).length());
        return table;
    }

    public void install(ProductActionSupport support) throws ProductException {
        File from = resolve(source);
        File to = new File(resolve(target), from.getName());
        if (!from.isFile()) {
            throw new ProductException(601, "err", from + " is not an existing file");
        }
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ProductException(601, "err", "cannot copy " + from + " to " + to + ": " + e);
        }
        copiedFile = to.getAbsolutePath();
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        if (removeOnUninstall && copiedFile.length() > 0) {
            new File(copiedFile).delete();
        }
    }
}
