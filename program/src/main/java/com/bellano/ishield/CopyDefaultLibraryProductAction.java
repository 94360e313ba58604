/*
 * Places a single default library file in the installed product, first making sure the folders
 * along its target path exist. install resolves the install location, appends the target, and
 * creates missing folders from the top down, recording each new one. Only then does it run
 * CopyFile's install. getRequiredBytes reports the size of the CompanyDefaults copy named by
 * defaultLibraryPath, and build registers CopyFile by name before handing off to the parent build.
 */
package com.bellano.ishield;

import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.actions.CopyFile;

import java.io.File;
import java.io.IOException;

public class CopyDefaultLibraryProductAction extends CopyFile {
    private String defaultLibraryPath = "";
    /**
     * Filled by build on first use with the CopyFile Class, shared across all instances.
     */
    static Class copyFileClass;
	public void build(ProductBuilderSupport support){
        try {
            // If putClass throws IOException, the method returns early and super.build does not
            // run.
            support.putClass(((copyFileClass==null)?(copyFileClass= loadClass("com.installshield.product.actions.CopyFile")):copyFileClass).getName());
        } catch (IOException ex) {
            return;
        }
        super.build(support);
    }

    public void install(ProductActionSupport support) throws ProductException {
        String path = resolveString("$P(absoluteInstallLocation)");
        // For location "/opt/app" and target "lib" this gives "/opt/app/lib".
        path = path + "/" + super.getTarget();
        CreateSubSubDir(path, support);
        super.install(support);
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        super.uninstall(support);
    }
    
    /**
     * Walks up one '/' or '\' segment at a time to the first existing folder, then creates folders
     * downward. Each new folder is recorded so uninstall can remove it. A missing path must
     * contain '/' or '\', or substring(0, -1) throws.
     */
    private boolean CreateSubSubDir(String path, ProductActionSupport support){
        File folder = new File(path);
        if (!folder.exists()) {
            int lastSlashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            // With "/opt/app/lib" the cut is at index 8, so the parent checked next is "/opt/app".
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
        
        // Resolved against the working directory; a missing file is charged as 0 bytes instead of
        // being skipped.
        File defaultLibraryFile = new File("CompanyDefaults/" + defaultLibraryPath);
        long size = 0;
        if (defaultLibraryFile.exists()){
            size = defaultLibraryFile.length();
        }
       
        // The bytes are charged to the install location that the product tree reports for this
        // action.
        rbt.addBytes(getProductTree().getInstallLocation(this), size);
        
        return rbt;
    }

    public void setDefaultLibraryPath(String defaultLibraryPath) {
        this.defaultLibraryPath = defaultLibraryPath;
    }

    public String getDefaultLibraryPath() {
        return defaultLibraryPath;
    }
    static Class loadClass(String class_name) {
        try {
            return Class.forName(class_name);     
        }
        catch(ClassNotFoundException e) {
            // Reports a missing class as an Error instead of a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
