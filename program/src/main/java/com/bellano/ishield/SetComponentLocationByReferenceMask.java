/*
 * Picks an install location for one product component by scanning the immediate subfolders of a
 * base directory. The chosen subfolder is the first one holding at least referenceMaskOccurrence
 * entries whose names end with referenceMask, ignoring case. The base is the product's absolute
 * install location or, when intoSecondaryDestination is set, the second field of the secondary
 * destination panel. If the base is missing, unlistable or empty, or no subfolder qualifies,
 * defaultLocation under the base is used when it is set. The result is made absolute and stored as
 * the component's installLocation through the product service.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;

/**
* This class searches reference mask into given direcotries.
* The occurrence of reference mask can be given in reference mask occurrence property.
* The first matched folder counting will be given back.
*/

public class SetComponentLocationByReferenceMask extends WizardAction

{

	/**
	 * Bean id in /product.xml whose installLocation is overwritten.
	 */
	private String componentId = "";
	/**
	 * Name suffix that is counted, not a wildcard pattern.
	 */
	private String referenceMask = "";
	/**
	 * Subfolder name appended to the base when the search finds nothing; empty means no fallback.
	 */
	private String defaultLocation = "";
	/**
	 * Minimum number of matching entries; at the default 0, the first subfolder that can be listed
	 * qualifies even if it is empty.
	 */
	private int referenceMaskOccurrence = 0; 

	private boolean intoSecondaryDestination = false;

	/**
	 * Result of the last search; empty means the property is left alone.
	 */
	private String referenceMaskLocation = "";


	public void execute( WizardBeanEvent event )
	{
		// Cleared on each run so a result from an earlier run is not reused.
		this.referenceMaskLocation = "";

		String installLocation = resolveString( "$P(absoluteInstallLocation)");

		if ( this.intoSecondaryDestination )
		{
			// The cast requires that bean to be a GSSecondaryDestinationUserInputPanel.
			WizardBean mywizard = getWizardTree().findWizardBean( "gssecondarydestinationuserinputpanel" );
			GSSecondaryDestinationUserInputPanel gSSecondaryDestinationUserInputPanel = (GSSecondaryDestinationUserInputPanel)mywizard;

			int fieldNumGSSecondaryDestinationUserInputPanel = gSSecondaryDestinationUserInputPanel.getFields().length;	
			UserInputField[] userInputFieldGSSecondaryDestinationUserInputPanel = new UserInputField[fieldNumGSSecondaryDestinationUserInputPanel];
			userInputFieldGSSecondaryDestinationUserInputPanel = gSSecondaryDestinationUserInputPanel.getFields();

			// Index 1 is read, so the panel needs at least two fields.
			installLocation = userInputFieldGSSecondaryDestinationUserInputPanel[1].getValue();
		}

		searchReferenceMask( installLocation );


		// Empty only when nothing qualified and no defaultLocation is set.
		if ( referenceMaskLocation.length() > 0 )
		{
			File temp = new File( referenceMaskLocation );
			// Relative results are resolved against the current working directory before they are
			// stored.
			referenceMaskLocation = temp.getAbsolutePath();


			try
			{
				ProductService ps = (ProductService)getService( "productService" );
				String tempstring = (String)ps.getProductBeanProperty( "/product.xml", componentId, "installLocation");
				// Writes the component's installLocation in /product.xml; a ServiceException skips
				// it and is logged.
				ps.setProductBeanProperty( "/product.xml", componentId, "installLocation", referenceMaskLocation);
				tempstring = (String)ps.getProductBeanProperty( "/product.xml", componentId, "installLocation");
			}
			catch( ServiceException e )
			{
				logEvent( this, "err", e );
			}
		}
	}


	private void searchReferenceMask( String path )
	{

		// A missing base falls straight to the default, without scanning.
		if ( new File( path ).exists() == false )
		{
			if ( defaultLocation.length() > 0 )
			{
				referenceMaskLocation = path + File.separator + defaultLocation;
			}

			return;
		}

		File installationFolder = new File( path );
		File[] folders = installationFolder.listFiles();

		// listFiles returns null when the path cannot be listed as a directory.
		if ( folders == null )
		{
			if ( defaultLocation.length() > 0 )
			{
				referenceMaskLocation = path + File.separator + defaultLocation;
			}

			return;
		}

		if ( folders.length == 0 )
		{
			if ( defaultLocation.length() > 0 )
			{
				referenceMaskLocation = path + File.separator + defaultLocation;
			}

			return;
		}

		// Both sides are uppercased, so a mask ".dll" also matches "A.DLL".
		String referenceMaskUpper = this.referenceMask.toUpperCase();

		// Subfolders are taken in the order listFiles returns them, and the first one that
		// qualifies wins.
		for ( int i=0; i<folders.length; i++)
		{
			if ( folders[i].isDirectory() )
			{
				File[] files = folders[i].listFiles();

				if ( files != null )
				{
					int occurrence = 0;

					for ( int j=0; j<files.length; j++ )
					{
						// Files and subfolders whose names end with the mask both count.
						if ( files[j].getName().toUpperCase().endsWith(referenceMaskUpper) )
						{
							++occurrence;
						}
					}


					// Example: with mask ".txt" and occurrence 2, a folder holding a.txt, B.TXT
					// and c.doc counts 2 and is chosen.
					if ( occurrence >= referenceMaskOccurrence )
					{
						// Built from the raw base path; execute makes it absolute afterwards.
						referenceMaskLocation = path + File.separator + folders[i].getName();
						return;
					}

				}
			}
		}

		// Reached when no subfolder had enough matches.
		if ( defaultLocation.length() > 0 )
		{
			referenceMaskLocation = path + File.separator + defaultLocation;
		}
	}


	/**
	 * Declares the product service that execute looks up, and registers helper classes and
	 * packages; IOExceptions are logged.
	 */
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );

		try
		{
			support.putClass( GSAbstractFiles.class.getName() );
			support.putClass( GSLogFileFactory.class.getName() );
			support.putClass( GSLogFile.class.getName() );
			
			GSPackageBuilder.buildPackage( support, GSDirectoryIteratorPackage.class.getName() );
			GSPackageBuilder.buildPackage( support, GSFileListCachePackage.class.getName() );
		}
		catch( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}

	}


	public void setComponentId( String componentId )
	{
		this.componentId = componentId;
	}


	public String getComponentId()
	{
		return this.componentId;
	}


	public void setReferenceMask( String referenceMask )
	{
		this.referenceMask = referenceMask;
	}


	public String getReferenceMask()
	{
		return this.referenceMask;
	}


	public void setReferenceMaskOccurrence( int referenceMaskOccurrence )
	{
		this.referenceMaskOccurrence = referenceMaskOccurrence;
	}


	public int getReferenceMaskOccurrence()
	{
		return this.referenceMaskOccurrence;
	}


	public void setDefaultLocation( String defaultLocation )
	{
		this.defaultLocation = defaultLocation;
	}


	public String getDefaultLocation()
	{
		return this.defaultLocation;
	}


	public void setIntoSecondaryDestination( boolean intoSecondaryDestination )
	{
		this.intoSecondaryDestination = intoSecondaryDestination;
	}


	public boolean isIntoSecondaryDestination()
	{
		return this.intoSecondaryDestination;
	}


}
