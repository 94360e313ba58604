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
 * Stand-in for the installer framework's product action that copies a folder with everything in
 * it. Source and target are relative to the component's install location (or absolute). An
 * existing target folder gets the copy as a subfolder named after the source; otherwise the
 * target is created and the contents go into it. Uninstall deletes the copy.
 */
public class CopyDirectory extends ProductAction {

    private String source = "";
    private String target = "";
    private boolean removeOnUninstall = true;
    private String copiedDirectory = "";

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

    public String getCopiedDirectory() {
        return copiedDirectory;
    }

    public void setCopiedDirectory(String copiedDirectory) {
        this.copiedDirectory = copiedDirectory;
    }

    private File resolve(String path) {
        File file = new File(resolveString(path));
        return file.isAbsolute() ? file : new File(getProductTree().getInstallLocation(this), file.getPath());
    }

    public RequiredBytesTable getRequiredBytes() {
        RequiredBytesTable table = new RequiredBytesTable();
        table.addBytes(resolve(target).getPath(), size(resolve(source)));
        return table;
    }

    static long size(File file) {
        File[] list = file.listFiles();
        if (list == null) {
            return file.length();
        }
        long total = 0;
        for (int i = 0; i < list.length; i++) {
            total += size(list[i]);
        }
        return total;
    }

    public void install(ProductActionSupport support) throws ProductException {
        File from = resolve(source);
        File to = resolve(target);
        if (!from.isDirectory()) {
            throw new ProductException(601, "err", from + " is not an existing directory");
        }
        if (to.isDirectory()) {
            to = new File(to, from.getName());
        }
        try {
            copy(from, to);
        } catch (IOException e) {
            throw new ProductException(601, "err", "cannot copy " + from + " to " + to + ": " + e);
        }
        copiedDirectory = to.getAbsolutePath();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            File[] list = from.listFiles();
            for (int i = 0; i < list.length; i++) {
                copy(list[i], new File(to, list[i].getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        if (removeOnUninstall && copiedDirectory.length() > 0) {
            delete(new File(copiedDirectory));
        }
    }

    static void delete(File file) {
        File[] list = file.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        file.delete();
    }
}
