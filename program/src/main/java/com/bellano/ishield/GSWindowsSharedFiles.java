/*
 * A Windows shared-files product bean that forces the wizard value "replaceNewerResponse" to
 * "noToAll" while the base install or replace runs, then restores the earlier value, even on
 * failure. At build time it registers its base class and the service manager classes, then puts
 * the Windows file utilities service. When a file is moved onto a destination that already exists,
 * it looks up that service once and replaces the file through updateDLL. New destinations, and the
 * case where no service is available, use the base move.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinFileUtilsService;
import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.util.FileUtils;
import com.installshield.wizard.platform.win32.WindowsSharedFiles;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;

public class GSWindowsSharedFiles extends WindowsSharedFiles {

	public GSWindowsSharedFiles() {
	}
	
    public void build(ProductBuilderSupport support) {
        
        // register the product bean
        super.build(support);

        try {
	        support.putClass((windowsSharedFilesClass == null ? (windowsSharedFilesClass = loadClass("com.installshield.wizard.platform.win32.WindowsSharedFiles")) : windowsSharedFilesClass).getName());

	        GSServiceManager.putClasses(support);

	        // A service failure is only logged and does not stop the build, while an IOException
	        // from class registration skips this step entirely.
	        try {
	        	GSServiceManager.getServiceManager().putService(GSWinFileUtilsService.NAME, this, support);
	        }
	        catch( GSServiceException gssex ) {
	            logEvent(this, "err", gssex);
	        }
        }
        catch( java.io.IOException ioex ) {
            logEvent(this, "err", ioex);
        }
    }

	public void install(ProductActionSupport support) throws ProductException {
		// preserve initial value
		WizardServices ws = getServices();
		// A missing value is kept as an empty string, so the finally block writes "" back rather
		// than null.
		String originalReplaceNewerResponse = "";
		if( ws.getValue("replaceNewerResponse") != null ) {
			originalReplaceNewerResponse = (String)ws.getValue("replaceNewerResponse");
		}

		// The value stays "noToAll" only while super.install runs, and the finally block restores
		// it even if that call throws.
		ws.setValue("replaceNewerResponse", "noToAll" );

		try {
			super.install(support);
		}
		finally {
			// restore initial value
			ws.setValue("replaceNewerResponse", originalReplaceNewerResponse );
		}
	}

	public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
		// preserve initial value
		WizardServices ws = getServices();
		String originalReplaceNewerResponse = "";
		if( ws.getValue("replaceNewerResponse") != null ) {
			originalReplaceNewerResponse = (String)ws.getValue("replaceNewerResponse");
		}

		// This is the same save, force and restore sequence as in install, here wrapped around the
		// base replace.
		ws.setValue("replaceNewerResponse", "noToAll" );

		try {
			super.replace(oldAction, support);
		}
		finally {
			// restore initial value
			ws.setValue("replaceNewerResponse", originalReplaceNewerResponse );
		}
	}

	/**
	 * Stays null until the first existing destination is met, and a failed lookup leaves it null,
	 * so the lookup is tried again on the next such file.
	 */
	private Object m_fsService;
	
    /**
     * A file not installed yet takes the base move. An installed one is replaced through updateDLL
     * by the archive entry, extracted first, so that a loaded DLL is replaced too.
     */
    protected void moveFileWithFileService(String entryPath, File destination, MutableOperationState state, FileService fileService, ArchiveIndexAccessor indexAccessor, int mode, ProductActionSupport support ) throws IOException, ServiceException {
    	
    	if( !destination.exists() ) {
    		super.moveFileWithFileService(entryPath, destination, state, fileService, indexAccessor, mode, support);
    		return;
    	}

    	if( m_fsService == null ) {
	    	try {
	    		m_fsService = GSServiceManager.getServiceManager().getService(GSWinFileUtilsService.NAME, this, support);
	        }
	        catch( GSServiceException gssex ) {
	            logEvent(this, "err", gssex);
	        }
    	}
    	
    	if( m_fsService != null ) {
			// The archive entry is extracted to a temp file named after the entry, and updateDLL
			// gets it together with the destination. An IOException is logged and swallowed, so
			// the install goes on even if the file was not updated.
			try {
				((GSWinFileUtilsService)m_fsService).updateDLL(destination, new File(FileUtils.createTempFile(getResource(entryPath), FileUtils.getName(entryPath))));
	    	} 
	    	catch( IOException ioex ) {
	            logEvent(this, "err", ioex);
	    	}
    	}
    	else {
    		super.moveFileWithFileService(entryPath, destination, state, fileService, indexAccessor, mode, support);
    	}
    }

	/**
	 * A missing class becomes NoClassDefFoundError, an Error, which the IOException handler in
	 * build does not catch.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch( ClassNotFoundException cnfex ) {
			// This shouldn't happen, but convert to an Error just in case
			throw new NoClassDefFoundError(cnfex.getMessage());
		}
	}

	static Class windowsSharedFilesClass;
}
