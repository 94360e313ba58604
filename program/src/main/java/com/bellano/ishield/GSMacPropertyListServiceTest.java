/*
 * A product action that registers the property list service with the service manager at build
 * time. At install time it opens the configured property list file and shows the value of one
 * named property in a Swing dialog. If the service or the file cannot be obtained, the error is
 * logged and no dialog appears.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.IOException;

import javax.swing.JOptionPane;

public class GSMacPropertyListServiceTest extends ProductAction
{
	private String m_propertyListFile;
	private String m_propertyToGet;

	public String getPropertyListFile() {
		return m_propertyListFile;
	}

	public void setPropertyListFile( String propertyListFile ) {
		m_propertyListFile = propertyListFile;
	}

	public String getPropertyToGet() {
		return m_propertyToGet;
	}

	public void setPropertyToGet( String propertyToGet ) {
		m_propertyToGet = propertyToGet;
	}

	public void build(ProductBuilderSupport support)
	{
		try
		{
			// Classes
			GSServiceManager.putClasses( support );

			// Services
			try
			{
				// Registering the service here lets install get it at run time with getService.
				GSServiceManager.getServiceManager().putService( GSMacPropertyListService.NAME, this, support );
			}
			catch( GSServiceException gssex )
			{
				support.logEvent( this, "err", gssex );
			}
		}
		catch( IOException ioex )
		{
			support.logEvent( this, "err", ioex );
		}
	}

	public void install( ProductActionSupport support ) throws ProductException
	{
		GSMacPropertyListService mplService = null;

		try
		{
			// If the lookup fails, the error is logged and mplService stays null, so install does
			// nothing more.
			mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, this, support );
		}
		catch( GSServiceException gssex )
		{
			support.logEvent( this, "err", gssex );
		}

		if( mplService != null )
		{
			GSMacPropertyList propertyList = null;

			try
			{
				// If the file cannot be opened, the error is logged and propertyList stays null,
				// so no dialog is shown.
				propertyList = mplService.openPropertyList( m_propertyListFile );
			}
			catch( IOException ioex )
			{
				support.logEvent( this, "err", ioex );
			}

			if( propertyList != null )
			{
				// A null parent shows the dialog without an owner window, with the value of
				// m_propertyToGet as its message.
				JOptionPane.showMessageDialog( null, propertyList.getProperty( m_propertyToGet ) );
			}
		}
	}
}
