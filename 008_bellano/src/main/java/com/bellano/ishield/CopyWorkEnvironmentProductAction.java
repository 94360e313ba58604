/*
 * Copies the work environment folder into the install location on install and removes it again on
 * uninstall. install creates any missing ancestors of the target, recording each with the install
 * support, then runs CopyDirectory's install. uninstall reverses the order: the parent first
 * removes the copied contents, and DeleteSubSubDir then removes the emptied target and climbs
 * through the parents. getRequiredBytes works out the source folder from defaultProfilePath and
 * adds up its files recursively.
 */
package com.bellano.ishield;

import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.actions.CopyDirectory;

import java.io.File;
import java.io.IOException;

/**
 * Copies the work environment folder. On uninstall it also removes the target folder and any
 * parents left empty, up to and including the install location.
 */
public class CopyWorkEnvironmentProductAction extends CopyDirectory {
    /**
     * Path of the default profile below CompanyDefaults/. Only the part before its last '/' is
     * used, to choose the folder to measure.
     */
    private String defaultProfilePath = "";
    static Class copyDirectoryClass;
	public void build(ProductBuilderSupport support){
        try {
            // The CopyDirectory Class lookup is cached and shared by all instances; if putClass
            // throws IOException, the parent build is skipped.
            support.putClass(((copyDirectoryClass==null)?(copyDirectoryClass= loadClass("com.installshield.product.actions.CopyDirectory")):copyDirectoryClass).getName());
        } catch (IOException ex) {
            return;
        }
        super.build(support);
    }

    public void install(ProductActionSupport support) throws ProductException {
        String path = this.resolveString("$P(absoluteInstallLocation)");
        path = path + "/" + super.getTarget();
        CreateSubSubDir(path, support);
        super.install(support);
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        // Runs first so the copied files are already gone, since DeleteSubSubDir only removes
        // folders that are empty or hold just .DS_Store.
        super.uninstall(support);
        String path = this.resolveString("$P(absoluteInstallLocation)");
        path = path + "/" + super.getTarget();
        DeleteSubSubDir(path, support);
    }
    
    private boolean CreateSubSubDir(String path, ProductActionSupport support){
        File folder = new File(path);
        if (!folder.exists()) {
            // Unlike the sibling copy actions, this finds the parent with File.getParent instead
            // of searching for separators; once no parent remains it returns null, and new
            // File(null) throws.
            String parentFolder = folder.getParent();
            if (CreateSubSubDir(parentFolder, support) == false) return false;
            boolean created = folder.mkdir();
            // Only folders this call actually created are recorded; folders that already existed
            // are left out.
            if (created) support.putInstalledDirectory(folder.getAbsolutePath());
            return created;
        }
        return true;
    }
    
    /**
     * Deletes a folder that is empty or holds only .DS_Store, then repeats on its parent. It stops
     * at the first folder holding anything else or that fails to delete. It does not climb past
     * the install location.
     */
    private void DeleteSubSubDir(String path, ProductActionSupport support){
        File folder = new File(path);
        
        if (folder.exists()) {
            int filesNum = folder.listFiles().length;
            if (filesNum > 0){
                if (filesNum == 1){
                    File[] files = folder.listFiles();
                    // .DS_Store is deleted first because File.delete fails on a non-empty folder;
                    // any other single entry leaves the folder in place and ends the climb.
                    if (files[0].getName().compareTo(".DS_Store") == 0){
                        files[0].delete();
                        if (folder.delete()){
                            // File.equals compares pathnames, so the climb stops once the folder
                            // just deleted matches the resolved install location; otherwise its
                            // parent is tried next.
                            if (!folder.equals(new File(this.resolveString("$P(absoluteInstallLocation)"))))
                                DeleteSubSubDir(folder.getParent(), support);
                        }
                    }
                }
            }
            else{
                // An empty folder is deleted directly; a failed delete ends the climb without
                // touching parents.
                if (folder.delete()){
                    if (!folder.equals(new File(this.resolveString("$P(absoluteInstallLocation)"))))
                        DeleteSubSubDir(folder.getParent(), support);
                }
            }
        }
    }
    
    public RequiredBytesTable getRequiredBytes() {
        RequiredBytesTable rbt = new RequiredBytesTable();
        
        // The size covers the whole folder that holds the profile. For example,
        // "Profiles/Default.prf" measures "CompanyDefaults/Profiles"; a path without '/' measures
        // "CompanyDefaults/".
        int pos = defaultProfilePath.lastIndexOf('/');
        String workEnvironmentFolderPath = "CompanyDefaults/" + defaultProfilePath.substring(0, Math.max(pos, 0));
        
        File workEnvironmentFolder = new File(workEnvironmentFolderPath);
        long size = 0;
        if (workEnvironmentFolder.exists()){
            size = getSizeOfFolder(workEnvironmentFolderPath);
        }
       
        rbt.addBytes(getProductTree().getInstallLocation(this), size);
        
        return rbt;
    }
    
    private long getSizeOfFolder(String Path){
        File folder = new File(Path);
        long size = 0;
        File[] listFilesFolders;
        // listFiles returns null if Path is not a readable directory, and this line would then
        // throw.
        int length = folder.listFiles().length;
        listFilesFolders = folder.listFiles();
        
        for (int i = 0 ; i < length ; i++){
            // Subfolders add their recursive total and files add their length, e.g. one 4-byte
            // file plus a subfolder with a 6-byte file gives 10.
            if (listFilesFolders[i].isDirectory()) size += getSizeOfFolder( Path + "/" + listFilesFolders[i].getName());
            else size += listFilesFolders[i].length();
        }
        
        return size;
    }

    public void setDefaultProfilePath(String defaultProfilePath) {
        this.defaultProfilePath = defaultProfilePath;
    }

    public String getDefaultProfilePath() {
        return defaultProfilePath;
    }
    static Class loadClass(String class_name) {
        try {
            return Class.forName(class_name);     
        }
        catch(ClassNotFoundException e) {
            // Converts the checked lookup failure into an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
