package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
Installed BIM Server Manager package finder action.
*/

public class GSInstalledBIMServerManagerPackageFinderAction extends GSInstalledProductFinderAction {

	//////////////////////////////////////////////////////////////////////
	// Constructors & finalizer.										//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a default <code>GSInstalledBIMServerManagerPackageFinderAction</code>
	 * object.
	 */
	public GSInstalledBIMServerManagerPackageFinderAction() {

		//	Creates a finder.
		super(new GSInstalledBIMServerManagerPackageFinder());

	} // Constructor

	//////////////////////////////////////////////////////////////////////
	// Public member access.											//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Gets the product finder object of type
	 * <code>GSInstalledBIMServerManagerPackageFinder</code>.
	 * 
	 * @return The product finder object.
	 */
	public GSInstalledBIMServerManagerPackageFinder getFinder() {

		return (GSInstalledBIMServerManagerPackageFinder)m_finder;

	} // getFinder()


	/**
	 * Sets the product finder object of type
	 * <code>GSInstalledBIMServerManagerPackageFinder</code>.
	 * 
	 * @param finder The product finder object.
	 */
	public void setFinder(GSInstalledBIMServerManagerPackageFinder finder) {

		if (finder == null) {
			throw new IllegalArgumentException("Invalid installed product finder.");
		} // if

		m_finder = finder;

	} // setFinder()

	//////////////////////////////////////////////////////////////////////
	// Overridden methods.												//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Adds the needed classes and the services the finder looks up to the wizard builder.
	 * 
	 * @param support The wizard builder support.
	 */
	public void build(WizardBuilderSupport support) {

		super.build(support);

		try {
			support.putClass(GSInstalledProductFinderAction.class.getName());
			support.putClass(GSInstalledBIMServerManagerPackageFinder.class.getName());
			support.putClass(OS.class.getName());

			GSServiceManager.putClasses(support);
			try {
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
				GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
			}
			catch(GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		} // try
		catch (IOException ioex) {
			logEvent(this, "err", ioex);
		} // catch

	} // build()

} // GSInstalledBIMServerManagerPackageFinderAction
