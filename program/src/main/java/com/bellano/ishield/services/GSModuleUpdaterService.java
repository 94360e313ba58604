package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.File;
import java.io.IOException;

/**
 * Service wrapper that passes each call straight to ModuleUpdater.
 */
public class GSModuleUpdaterService extends GSService {

    public final static String NAME = GSModuleUpdaterService.class.getName();

    @Override
    public void init(File homeDirectory) {
        // This must run before ModuleUpdater is first loaded. Its static initializer reads the
        // property only once.
        System.setProperty("com.bellano.ishield.services.ModuleUpdater.library.path", homeDirectory.getAbsolutePath());
    }

    public void update(File backup, File modified, File original, File asArchived) throws IOException {
        ModuleUpdater.update(backup, modified, original, asArchived);
    }
}
