/*
 * Points a product component's install location at the folder where a reference file was found,
 * and may switch the component off. execute picks a search root: the install location, or the
 * second field of the secondary destination panel. searchReferenceFile scans that root and leaves
 * its result in the referenceFileLocation field, which execute reads right after. A found folder
 * is written into the component's bean in /product.xml. An optional check file's version is then
 * compared with version and buildNumber, and the component is deactivated unless the found file
 * has the same version and a lower build.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;

/**
 * Set a component's install location based on the location of a reference file.
 */
public class SetComponentLocationByReferenceFile extends WizardAction
{

	/**
	 * Bean id of the component in /product.xml whose installLocation and active properties are
	 * changed.
	 */
	private String componentId = "";
    /**
     * File name searched for under the root; each leading "..\" is stripped for the search and
     * then moves the result one folder further up.
     */
    private String referenceFile = "";
    /**
     * Output of searchReferenceFile, empty when nothing was found; execute clears it first because
     * the field keeps its value between runs.
     */
    private String referenceFileLocation = "";
    /**
     * Folder name appended to the search root as a fallback, used only while
     * turnOffComponentIfNoReference is false and this is non-empty.
     */
    private String defaultLocation = "";
    private boolean intoSecondaryDestination = false;
    private boolean turnOffComponentIfNoReference = false;
    /**
     * Name of the file (Windows) or bundle (macOS) inside the found folder whose version is
     * compared; empty skips the check.
     */
    private String checkFile = "";
    /**
     * Either "major" or "major.minor", each part parsed as an int on Windows; on macOS it is
     * compared as text with the first two parts of CFBundleVersion.
     */
    private String version = "";
    /**
     * Build number; must parse as an int whenever a version check runs.
     */
    private String buildNumber = "";


    public void execute( WizardBeanEvent event )
    {
		referenceFileLocation	= "";
		String installLocation = resolveString( "$P(absoluteInstallLocation)" );
		// The secondary destination replaces the install location with the value of the panel's
		// second input field (index 1).
		if( intoSecondaryDestination )
		{
		    WizardBean mywizard			= getWizardTree().findWizardBean ( "gssecondarydestinationuserinputpanel" );
		    GSSecondaryDestinationUserInputPanel secondaryPanel	= ( GSSecondaryDestinationUserInputPanel )( Object )mywizard;
		    int	fieldCount		= secondaryPanel.getFields().length;
		    UserInputField[] userInputFields = new UserInputField[fieldCount];

		    userInputFields 		= secondaryPanel.getFields();
		    installLocation		= userInputFields[1].getValue();
		}
        searchReferenceFile( installLocation );
        if( referenceFileLocation.length() > 0 )
        {
            // Normalised to an absolute path before being stored as the component's
            // installLocation.
            File temp = new File( referenceFileLocation );
            referenceFileLocation = temp.getAbsolutePath();
            String tempstring;

            try
            {
				ProductService ps = ( ProductService )getService( "productService" );
                tempstring = ( String )ps.getProductBeanProperty( "/product.xml", componentId, "installLocation");
                ps.setProductBeanProperty( "/product.xml", componentId, "installLocation", referenceFileLocation );
                tempstring = ( String )ps.getProductBeanProperty( "/product.xml", componentId, "installLocation");

                // The version check runs only when a check file is named and exists; a missing
                // check file leaves the component active.
                if( !checkFile.equals( "" ) )
                {
					if( !OS.isMacOSX() )
					{
	                    // For Windows
                   		File theCheckFile = new File( referenceFileLocation, checkFile );
                   		if( theCheckFile.exists() )
                   		{
							try
							{
								// If the Win32 service call fails, the exception is swallowed and
								// the component stays active.
								Win32Service ws = ( Win32Service )getServices().getService( "win32Service" );
								int mostVersion = ws.getFixedFileInfo( theCheckFile.getAbsolutePath() ).getFileVersionMS();
								int leastVersion = ws.getFixedFileInfo( theCheckFile.getAbsolutePath() ).getFileVersionLS();
								int mostVersionFileToInstall = 0;
								// Packs version into the file's high version word: "3.2" gives
								// 3*65536+2 = 196610 and "3" gives 196608, matching the
								// major-high, minor-low layout of getFileVersionMS.
								int posDot = version.indexOf( "." );
								if( posDot == -1 ) mostVersionFileToInstall = Integer.parseInt( version ) * 65536;
								else mostVersionFileToInstall = Integer.parseInt( version.substring( 0, posDot ) ) * 65536 + Integer.parseInt( version.substring( posDot + 1 ) );
								int leastVersionFileToInstall = Integer.parseInt( buildNumber );
	                            boolean foundFileCanOverwrite = false;
	                            // The installed file may be replaced only when its high word
	                            // equals the packed version and its low word is below buildNumber;
	                            // e.g. 196610 with low word 1400 against build 1500 stays active,
	                            // while a different version or an equal or higher build sets
	                            // active to False.
	                            if( ( mostVersion == mostVersionFileToInstall ) && ( leastVersion < leastVersionFileToInstall ) ) foundFileCanOverwrite = true;
	                            if( !foundFileCanOverwrite ) try { ps.setProductBeanProperty( "/product.xml", componentId, "active", "False" ); } catch( ServiceException e ) { }
							}
                            catch( ServiceException se ) { }
                        }
                    }
					else
					{
	                    // For Mac OS
						String path = referenceFileLocation + "/" + checkFile + "/Contents/Info.plist";
						// Reads the bundle's Info.plist at <found
						// folder>/<checkFile>/Contents/Info.plist.
						File theCheckFile = new File( path );
						if( theCheckFile.exists() )
						{
							try
							{
								GSMacPropertyListService pls = ( GSMacPropertyListService )GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, this );
								GSMacPropertyList propertyList = null;
								try { propertyList = pls.openPropertyList( path ); }
								catch( IOException ioex ) { }
								if( propertyList != null )
								{
									// CFBundleVersion needs at least two dots to be checked:
									// "21.0.1500" splits into version "21.0" and build "1500";
									// with one dot or none posDot equals posLastDot and the
									// component stays active.
									String versionString = propertyList.getProperty( "/CFBundleVersion" );
									int posDot = versionString.indexOf( "." );
									int posLastDot = versionString.lastIndexOf( "." );
									if( posDot != posLastDot )
									{
										int posDot2 = versionString.indexOf( ".", posDot + 1 );
										String versionFound = versionString.substring( 0, posDot2 );
										String buildNumberFound = versionString.substring( posLastDot + 1 );
										boolean foundFileCanOverwrite = false;
										// Same rule as on Windows, e.g. found "21.0" build 1500
										// against version "21.0" and buildNumber 1600 keeps the
										// component active.
										if( versionFound.equals( version ) && Integer.parseInt( buildNumberFound ) < Integer.parseInt( buildNumber ) )
											foundFileCanOverwrite = true;
										if( !foundFileCanOverwrite ) try { ps.setProductBeanProperty( "/product.xml", componentId, "active", "False" ); } catch( ServiceException e ) { }
									}
								}
							}
							catch( GSServiceException gssex ) { }
						}
					}
                }
            }
         	catch( ServiceException e )
         	{
         		// A product service failure is logged and the remaining steps of this branch are
         		// skipped.
         		logEvent( this, "err", e );
         	}
       }
       else if( turnOffComponentIfNoReference )
       {
            try
            {
				ProductService ps = ( ProductService )getService( "productService" );
                ps.setProductBeanProperty( "/product.xml", componentId, "active", "False" );
            }
         	catch( ServiceException e )
         	{
         	}
        }
    }

    /**
     * Searches path for referenceFile and stores the folder to use in referenceFileLocation; when
     * nothing is found it may fall back to path plus defaultLocation, otherwise the field stays
     * empty.
     */
    private void searchReferenceFile( String path )
    {
        // A root that does not exist cannot be scanned, so only the default-location fallback
        // applies.
        if( !new File( path ).exists() )
        {
            if( !turnOffComponentIfNoReference )
                if( defaultLocation.length() > 0 )
                    referenceFileLocation = path + File.separator + defaultLocation;
            return;
        }
        // Cached listing of the root with a fixed set of names filtered out, so matches inside
        // them are ignored.
        GSFileList fileList = GSFileListCache.getFileList( new File( path ) ).filter( "_backup" ).filter( "PreviousLP_XMLConverter" ).filter( "Start BIM Server Control Center.app" ).filter( "uninstaller.app" );

		File anchor;
		// Leading "..\" prefixes are removed for the search only; the original referenceFile still
		// drives the walk upward below.
		String tempReferenceFile = referenceFile;
		while( tempReferenceFile.startsWith( "..\\" ) )
			tempReferenceFile = tempReferenceFile.substring( 3 );
		// A name matching more than one file counts as not found.
		try { anchor = fileList.search( new File( resolveString( tempReferenceFile ) ) ); }
		catch( GSFileList.MulipleMatchesException e ) { anchor = null; }

        // Without a prefix the stored folder is the one holding the found file.
        if( anchor != null )
        {
			// Each prefix climbs one parent, stopping at a filesystem root: for "..\..\x.dll"
			// found at C:\A\B\C\x.dll the anchor becomes C:\A\B and the stored folder is its
			// parent C:\A.
			if( referenceFile.startsWith( "..\\" ) )
			{
				tempReferenceFile = referenceFile;
				while( tempReferenceFile.startsWith( "..\\" ) )
				{
					tempReferenceFile = tempReferenceFile.substring( 3 );
					File parentAnchor = anchor.getParentFile();
					if( parentAnchor == null ) break;
					anchor = parentAnchor;
				}
				if( anchor.getParentFile() != null )
					referenceFileLocation = anchor.getParentFile().getAbsolutePath();
				else
					referenceFileLocation = anchor.getAbsolutePath();
			}
			else
	            referenceFileLocation = anchor.getParentFile().getAbsolutePath();
        }
        else
        {
            // Same fallback as for a missing root.
            if( !turnOffComponentIfNoReference )
                if( defaultLocation.length() > 0 )
                 	referenceFileLocation = path + File.separator + defaultLocation;
        }
    }

	/**
	 * Declares the services and packages the helper classes that execute and searchReferenceFile
	 * need at install time; a packaging IOException is only logged.
	 */
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
		support.putRequiredService( "win32Service" );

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

	/**
	 * Bean property accessors; the values are read by execute and searchReferenceFile.
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setReferenceFile(String referenceFile) {
		this.referenceFile = referenceFile;
	}

	public String getReferenceFile() {
		return referenceFile;
	}

	public void setDefaultLocation(String defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public String getDefaultLocation() {
		return defaultLocation;
	}

	public void setIntoSecondaryDestination(boolean intoSecondaryDestination) {
		this.intoSecondaryDestination = intoSecondaryDestination;
	}

	public boolean isIntoSecondaryDestination() {
		return intoSecondaryDestination;
	}

	public void setTurnOffComponentIfNoReference(boolean turnOffComponentIfNoReference) {
		this.turnOffComponentIfNoReference = turnOffComponentIfNoReference;
	}

	public boolean isTurnOffComponentIfNoReference() {
		return turnOffComponentIfNoReference;
	}

	public void setCheckFile(String checkFile) {
		this.checkFile = checkFile;
	}

	public String getCheckFile() {
		return checkFile;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getBuildNumber() {
		return buildNumber;
	}
}
