/*
 * Makes GSMacDirectoryIterator objects that all share one Mac file utils service. A static helper
 * registers the iterator interfaces, both Mac classes, the service manager and that service with a
 * product builder.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;
import java.io.IOException;

public class GSMacDirectoryIteratorFactory implements DirectoryIteratorFactory
{
	private GSMacFileUtilsService m_mfService;
	
	public GSMacDirectoryIteratorFactory( GSMacFileUtilsService mfService )
	{
		// A missing service is rejected here, since every iterator made later needs it to spot
		// symbolic links.
		if( mfService == null )
			throw new IllegalArgumentException( "Invalid mac file utils service." );
			
		m_mfService = mfService;
	}
	
	public DirectoryIterator getDirectoryIterator( File directory, boolean recursive )
	{
		// The iterator's constructor throws IllegalArgumentException if the directory is null,
		// missing or not a directory.
		return new GSMacDirectoryIterator( m_mfService, directory, recursive );
	}

	/**
	 * Registers the iterator interfaces, both Mac classes and the service manager with the
	 * builder, then puts the Mac file utils service.
	 */
	public static void putClasses( ProductAction action, ProductBuilderSupport support )
	{
		// Each Class is loaded on first use and cached in the static fields below, and only its
		// name is passed to putClass.
		try
		{
			// Classes
			support.putClass( ( directoryIteratorClass == null ?
								( directoryIteratorClass = classForName( "com.bellano.ishield.DirectoryIterator" ) ) :
								directoryIteratorClass ).getName() );
			
			support.putClass( ( directoryIteratorFactoryClass == null ?
								( directoryIteratorFactoryClass = classForName( "com.bellano.ishield.DirectoryIteratorFactory" ) ) :
								directoryIteratorFactoryClass ).getName() );
			
			support.putClass( ( gsMacDirectoryIteratorClass == null ?
								( gsMacDirectoryIteratorClass = classForName( "com.bellano.ishield.GSMacDirectoryIterator" ) ) :
								gsMacDirectoryIteratorClass ).getName() );
			
			support.putClass( ( gsMacDirectoryIteratorFactoryClass == null ?
								( gsMacDirectoryIteratorFactoryClass = classForName( "com.bellano.ishield.GSMacDirectoryIteratorFactory" ) ) :
								gsMacDirectoryIteratorFactoryClass ).getName() );

			GSServiceManager.putClasses( support );

			// Services
			try
			{
				// A failed service registration is logged on its own, so the classes already
				// registered stay in place.
				GSServiceManager.getServiceManager().putService( ( gsMacFileUtilsServiceClass == null ?
									( gsMacFileUtilsServiceClass = classForName( "com.bellano.ishield.services.GSMacFileUtilsService" ) ) :
									gsMacFileUtilsServiceClass ).getName(), action, support );
			}
			catch( GSServiceException gssex )
			{
				support.logEvent( action, "err", gssex );
			}
		}
		catch( IOException ioex )
		{
			// An IOException from putClass skips the later registrations and is logged against the
			// given action.
			support.logEvent( action, "err", ioex );
		}
	}

	static Class directoryIteratorClass;
	static Class directoryIteratorFactoryClass;
	static Class gsMacDirectoryIteratorClass;
	static Class gsMacDirectoryIteratorFactoryClass;
	
	static Class gsMacFileUtilsServiceClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so the lookup fits inside the
	 * ternary expressions above.
	 */
	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch( ClassNotFoundException cnfex )
		{
			throw new NoClassDefFoundError( cnfex.getMessage() );
		}
	}
}
