/*
 * Copies a directory into the installed product after creating any missing folders above its
 * target, recording each new one with the install support. install resolves the target under the
 * install location, creates its ancestors, then runs CopyDirectory's install; uninstall defers
 * entirely to the parent. getRequiredBytes estimates space by walking the CompanyDefaults copy of
 * translatorsPath with getSizeOfFolder and charging the total to this action's install location.
 */
package com.bellano.ishield;

import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.actions.CopyDirectory;

import java.io.File;
import java.io.IOException;

public class CopyTranslatorsProductAction extends CopyDirectory {
    private String translatorsPath = "";
    static Class copyDirectoryClass;
	public void build(ProductBuilderSupport support){
        try {
            // Registers CopyDirectory by name and looks up its Class only on first use; an
            // IOException from putClass returns before super.build.
            support.putClass(((copyDirectoryClass==null)?(copyDirectoryClass= loadClass("com.installshield.product.actions.CopyDirectory")):copyDirectoryClass).getName());
        } catch (IOException ex) {
            return;
        }
        super.build(support);
    }

    public void install(ProductActionSupport support) throws ProductException {
        String path = this.resolveString("$P(absoluteInstallLocation)");
        // The install location and target are joined with '/', which is why CreateSubSubDir also
        // splits on '\' for Windows-style locations.
        path = path + "/" + super.getTarget();
        CreateSubSubDir(path, support);
        super.install(support);
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        super.uninstall(support);
    }
    
    /**
     * Splits on '/' or '\'. Missing ancestors are created from the top down, and the first failure
     * returns false.
     */
    private boolean CreateSubSubDir(String path, ProductActionSupport support){
        File folder = new File(path);
        if (!folder.exists()) {
            int lastSlashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            // Example: "/opt/app/tr" is cut at index 8 to "/opt/app", which is checked the same
            // way before "tr" is created.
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
        
        // Relative to the working directory, like the other CompanyDefaults lookups; a missing
        // folder leaves the estimate at 0.
        File translatorsFolder = new File("CompanyDefaults/" + translatorsPath);
        long size = 0;
        if (translatorsFolder.exists()){
            size = getSizeOfFolder("CompanyDefaults/" + translatorsPath);
        }
       
        rbt.addBytes(getProductTree().getInstallLocation(this), size);
        
        return rbt;
    }
    
    private long getSizeOfFolder(String Path){
        File folder = new File(Path);
        long size = 0;
        File[] listFilesFolders;
        // Path must name a readable directory, because listFiles returns null for anything else
        // and .length would then throw NullPointerException.
        int length = folder.listFiles().length;
        listFilesFolders = folder.listFiles();
        
        for (int i = 0 ; i < length ; i++){
            // Subfolders recurse and files add their length, so folder entries add nothing
            // themselves: a 10-byte file plus a subfolder holding a 5-byte file totals 15.
            if (listFilesFolders[i].isDirectory()) size += getSizeOfFolder( Path + "/" + listFilesFolders[i].getName());
            else size += listFilesFolders[i].length();
        }
        
        return size;
    }

    public void setTranslatorsPath(String translatorsPath) {
        this.translatorsPath = translatorsPath;
    }

    public String getTranslatorsPath() {
        return translatorsPath;
    }
    static Class loadClass(String class_name) {
        try {
            return Class.forName(class_name);     
        }
        catch(ClassNotFoundException e) {
            // Wraps ClassNotFoundException as NoClassDefFoundError so callers need no checked
            // handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
