package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
Installed ArchiCAD package finder action.
*/

public class GSInstalledArchiCADPackageFinderAction extends GSInstalledProductFinderAction {

	//////////////////////////////////////////////////////////////////////
	// Constructors & finalizer.										//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a default <code>GSInstalledArchiCADPackageFinderAction</code>
	 * object.
	 */
	public GSInstalledArchiCADPackageFinderAction() {

		//	Creates a finder. 
		super(new GSInstalledArchiCADPackageFinder());

	} // Constructor

	//////////////////////////////////////////////////////////////////////
	// Public member access.											//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Gets the product finder object of type
	 * <code>GSInstalledArchiCADPackageFinder</code>.
	 * 
	 * @return The product finder object.
	 */
	public GSInstalledArchiCADPackageFinder getFinder() {

		return (GSInstalledArchiCADPackageFinder)m_finder;

	} // getFinder() 


	/**
	 * Sets the product finder object of type
	 * <code>GSInstalledArchiCADPackageFinder</code>.
	 * 
	 * @param finder The product finder object.
	 */
	public void setFinder(GSInstalledArchiCADPackageFinder finder) {

		if (finder == null) {
			throw new IllegalArgumentException("Invalid installed product finder.");
		} // if

		m_finder = finder;

	} // setFinder()


	//////////////////////////////////////////////////////////////////////
	// Overridden methods.												//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Adds the needed classes and services to the wizard builder.
	 * 
	 * @param support The wizard builder support.
	 */
	public void build(WizardBuilderSupport support) {

		super.build(support);

		try {
			// These classes are registered so the finder can run inside the built installer. An
			// IOException here skips the remaining registrations, including the services, and is
			// only logged.
			support.putClass(GSInstalledProductFinderAction.class.getName());
			support.putClass(GSInstalledArchiCADPackageFinder.class.getName());
			support.putClass(OS.class.getName());
			support.putRequiredService("win32RegistryService");

			GSServiceManager.putClasses(support);
			try {
				// The Windows search reads the Bellano registry keys and the Mac search the
				// installation path through these services. A failure here is logged, and the build
				// goes on without them.
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
			}
			catch(GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		} // try
		catch (IOException ioex) {
			logEvent(this, "err", ioex);
		} // catch

	} // build()

} // GSInstalledArchiCADPackageFinderAction
