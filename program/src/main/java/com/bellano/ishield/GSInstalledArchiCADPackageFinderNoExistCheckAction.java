package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * The GSInstalledArchiCADPackageFinderNoExistCheckAction class is the action wrapper of
 * the GSInstalledArchiCADPackageFinderNoExistCheck class.
 */
public class GSInstalledArchiCADPackageFinderNoExistCheckAction extends GSInstalledProductFinderAction
{
	/**
	 * Constructs an <code>GSInstalledArchiCADPackageFinderNoExistCheckAction</code>
	 * object with the default values set.
	 */
	public GSInstalledArchiCADPackageFinderNoExistCheckAction()
	{
		// The default finder has all fields null. The search methods use them without null checks,
		// so they must be set first.
		super( new GSInstalledArchiCADPackageFinderNoExistCheck() );
	}

	/**
	 * Gets the installed product finder associated with the action.
	 *
	 * @return the finder associated with the action.
	 */
	public GSInstalledArchiCADPackageFinderNoExistCheck getFinder()
	{
		return (GSInstalledArchiCADPackageFinderNoExistCheck) m_finder;
	}

	/**
	 * Specifies the installed product finder to use.
	 *
	 * <p>The installed product finder is the one used to search
	 * for installed product.</p>
	 *
	 * @param finder the installed product finder to use.
	 */
	public void setFinder ( GSInstalledArchiCADPackageFinderNoExistCheck finder )
	{
		// A null finder is rejected, so this setter never leaves the action without a finder.
		if( finder == null )
		{
			throw new IllegalArgumentException( "Invalid installed product finder." );
		}
		m_finder = finder;
	}

	/**
	 * Builds the action.
	 *
	 * @param support the <code>WizardBuilderSupport</code> object.
	 */
	public void build( WizardBuilderSupport support )
	{
		super.build( support );

		try
		{
			// The finder and helper classes are put into the build so they can be loaded at run
			// time.
			support.putClass( GSInstalledProductFinderAction.class.getName() );
			support.putClass( GSInstalledArchiCADPackageFinderNoExistCheck.class.getName() );
			support.putClass( OS.class.getName() );
			try
			{
				// register the service manager classes
				GSServiceManager.putClasses( support );
				// The build platform decides here: the Windows registry service is added only when
				// building outside Mac OS X.
				if( ! OS.isMacOSX() )
				{
					try
					{
						GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
					}
					catch( GSServiceException gssex )
					{
						logEvent( this, "err", gssex );
					}

				}
			}
			catch( IOException ioex )
			{
				logEvent( this, "err", ioex );
			}
			// This runs even if the first call failed with an IOException. An IOException here
			// skips the Mac service through the outer catch.
			GSServiceManager.putClasses( support );
			try
			{
				// The property list service is added on every build platform.
				GSServiceManager.getServiceManager().putService( GSMacPropertyListService.NAME, support );
			}
			catch(GSServiceException gssex)
			{
				logEvent( this, "err", gssex );
			}

		}
		catch( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}
}
