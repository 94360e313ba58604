/*
 * Removes every directory that the install tree's file list matches under the name "Resources
 * Disabled" below the resolved install location, deleting each tree from the bottom up. The list
 * comes from GSFileListCache after four filter calls, and build adds the directory-iterator and
 * file-list-cache packages through GSPackageBuilder.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

public class DeleteResourcesDisabledWizardAction extends WizardAction
{
    public void execute( WizardBeanEvent event )
    {

        String installLocation = resolveString("$P(absoluteInstallLocation)");

        // When the install directory is absent there is nothing to search, so the action ends
        // quietly.
        if( !(new File(installLocation)).exists()  ) return;

        GSFileList fileList = GSFileListCache.getFileList(new File(installLocation))
                .filter("_backup").filter("PreviousLP_XMLConverter")
                .filter("Start BIM Server Control Center.app")
                .filter("uninstaller.app");

        File f[] = null;
        // If the search throws MulipleMatchesException, f stays null and nothing is deleted.
        try {
            f = fileList.searchMore(new File("Resources Disabled"));
        } catch (GSFileList.MulipleMatchesException ex) {}

        if( f != null )
        {
            for(int fileIndex = 0; fileIndex < f.length; fileIndex++)
            {
                File folder = f[fileIndex];
                if( folder.isDirectory() )
                {
                    // Contents are removed first, since File.delete removes only empty directories.
                    deleteTree( folder );
                }
            }
        }
    }

    private static void deleteTree( File file )
    {
        boolean isLink;
        try
        {
            File parent = file.getParentFile();
            // Only the parent is canonicalized, so comparing this entry's canonical and absolute
            // forms shows whether the entry itself is a symbolic link.
            File real = parent == null ? file : new File( parent.getCanonicalFile(), file.getName() );
            isLink = !real.getCanonicalFile().equals( real.getAbsoluteFile() );
        }
        catch (IOException ioex)
        {
            // If a path cannot be canonicalized, that entry and everything below it are left in
            // place.
            return;
        }
        // A link to a directory is not descended into; only the link entry is removed and its
        // target's contents stay.
        File children[] = ( file.isDirectory() && !isLink ) ? file.listFiles() : null;
        if( children != null )
        {
            for(int i = 0; i < children.length; i++)
            {
                deleteTree( children[i] );
            }
        }
        // Delete results are ignored; a child that fails to delete leaves its parent non-empty, so
        // the parent's delete fails too.
        file.delete();
    }

    public void build( WizardBuilderSupport support )
    {
        super.build( support );
        try
        {
            GSPackageBuilder.buildPackage(support, GSDirectoryIteratorPackage.class.getName());
            GSPackageBuilder.buildPackage( support, GSFileListCachePackage.class.getName());
        }
        catch (IOException ioex)
        {
            logEvent( this, "err", ioex );
        }
    }
}
