/*
 * Copies one file into the installed product, first creating every missing folder above its target
 * and recording each new folder with the install support. install builds the target path from the
 * resolved install location, calls CreateSubSubDir, then hands off to CopyFile's own install.
 * uninstall leaves all removal to CopyFile. getRequiredBytes sizes the source file under a
 * CompanyDefaults folder, found through translatorListXmlPath, and build registers the CopyFile
 * class before the parent build runs.
 */
package com.bellano.ishield;

import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.actions.CopyFile;

import java.io.File;
import java.io.IOException;

public class CopyTranslatorListXmlProductAction extends CopyFile {
    /**
     * Path below CompanyDefaults/ used only for the size estimate; with the empty default the size
     * check looks at CompanyDefaults/ itself.
     */
    private String translatorListXmlPath = "";
    static Class copyFileClass;
	public void build(ProductBuilderSupport support){
        try {
            // The Class object is looked up once and cached in copyFileClass for all instances; if
            // putClass throws IOException, super.build is skipped.
            support.putClass(((copyFileClass==null)?(copyFileClass= loadClass("com.installshield.product.actions.CopyFile")):copyFileClass).getName());
        } catch (IOException ex) {
            return;
        }
        super.build(support);
    }

    public void install(ProductActionSupport support) throws ProductException {
        String path = this.resolveString("$P(absoluteInstallLocation)");
        // The target is joined with '/', so on Windows the path can mix separators: "C:\App" and
        // target "lib" give "C:\App/lib". This is why CreateSubSubDir looks for both separators.
        path = path + "/" + super.getTarget();
        CreateSubSubDir(path, support);
        super.install(support);
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        super.uninstall(support);
    }
    
    /**
     * Recurses toward the root by cutting at the last '/' or '\', then creates each missing folder
     * on the way back. It stops with false at the first failed mkdir. A missing path without either
     * separator makes substring throw.
     */
    private boolean CreateSubSubDir(String path, ProductActionSupport support){
        File folder = new File(path);
        if (!folder.exists()) {
            // For "C:\App/lib" the last '/' is at 6 and the last '\' at 2, so the parent is
            // "C:\App".
            int lastSlashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            String parentFolder = path.substring(0, lastSlashIndex);
            if (CreateSubSubDir(parentFolder, support) == false) return false;
            boolean created = folder.mkdir();
            if (created) support.putInstalledDirectory(folder.getAbsolutePath());
            return created;
        }
        return true;
    }
    
    public RequiredBytesTable getRequiredBytes() {
        RequiredBytesTable rbt = new RequiredBytesTable();
        
        // This is a relative path, so it is resolved against the process working directory; a
        // missing file counts as 0 bytes and the table still gets an entry.
        File translatorListXmlFile = new File("CompanyDefaults/" + translatorListXmlPath);
        long size = 0;
        if (translatorListXmlFile.exists()){
            size = translatorListXmlFile.length();
        }
       
        rbt.addBytes(getProductTree().getInstallLocation(this), size);
        
        return rbt;
    }

    public void setTranslatorListXmlPath(String translatorListXmlPath) {
        this.translatorListXmlPath = translatorListXmlPath;
    }

    public String getTranslatorListXmlPath() {
        return translatorListXmlPath;
    }
    static Class loadClass(String class_name) {
        try {
            return Class.forName(class_name);     
        }
        catch(ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error, so build needs no catch for it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
