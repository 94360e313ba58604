/*
 * Points a product component's install location at the folder where an existing reference file is
 * found, and can switch the component off. execute picks the base folder, which is either the
 * resolved absolute install location or the second field of the secondary-destination panel.
 * searchReferenceFile then looks for referenceFile in a cached listing of that folder and stores
 * the result in the shared referenceFileLocation field. When a location is found, it is written as
 * the component's installLocation in product.xml. If checkFile is set, the version of that file
 * (Windows) or bundle (macOS) then decides whether the component stays active. When no location is
 * found, the component is deactivated only if turnOffComponentIfNoReference is set.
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

public class SetComponentLocationByReferenceFile extends WizardAction
{
    private String componentId = "";

    private String referenceFile = "";

    /**
     * Result of searchReferenceFile, read by execute; empty means nothing was found and no default
     * applied. execute resets it first because the field outlives one run.
     */
    private String referenceFileLocation = "";

    /**
     * Folder name relative to the base folder, used when the base folder is missing or the search
     * fails, unless turnOffComponentIfNoReference is set.
     */
    private String defaultLocation = "";

    private boolean intoSecondaryDestination = false;

    /**
     * When true, a failed search leaves referenceFileLocation empty instead of falling back to
     * defaultLocation, and execute then sets the component inactive.
     */
    private boolean turnOffComponentIfNoReference = false;

    /**
     * Name of a file (Windows) or bundle (macOS) inside the found folder whose version is compared
     * with version and buildNumber; empty skips the check.
     */
    private String checkFile = "";

    /**
     * Either major or major.minor; on Windows it is packed into one int, and on macOS it is
     * compared as text with the first two CFBundleVersion parts.
     */
    private String version = "";

    /**
     * Must parse as an int whenever the version check runs.
     */
    private String buildNumber = "";

    public void execute( WizardBeanEvent event )
    {
        referenceFileLocation = "";

        String installLocation = resolveString( "$P(absoluteInstallLocation)" );

        if( intoSecondaryDestination )
        {
            WizardBean mywizard = getWizardTree().findWizardBean( "gssecondarydestinationuserinputpanel" );
            GSSecondaryDestinationUserInputPanel gSSecondaryDestinationUserInputPanel = (GSSecondaryDestinationUserInputPanel) mywizard;

            int fieldNum = (gSSecondaryDestinationUserInputPanel.getFields()).length;
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = gSSecondaryDestinationUserInputPanel.getFields();

            // Index 1 is the panel's second field, so this branch needs the
            // gssecondarydestinationuserinputpanel bean to exist and to have at least two fields.
            installLocation = userInputField[1].getValue();
        }

        searchReferenceFile( installLocation );

        if( referenceFileLocation.length() > 0 )
        {
            // we need absolute path:
            File temp = new File( referenceFileLocation );
            // A relative result is made absolute against the process working folder before it is
            // stored.
            referenceFileLocation = temp.getAbsolutePath();

            try
            {
                ProductService ps = (ProductService) getService( "productService" );
                String tempstring = (String) ps.getProductBeanProperty( "/product.xml", componentId, "installLocation" );

                // From here on the component installs into the folder found by the search.
                ps.setProductBeanProperty( "/product.xml", componentId, "installLocation", referenceFileLocation );

                tempstring = (String) ps.getProductBeanProperty( "/product.xml", componentId, "installLocation" );

                if( !checkFile.equals( "" ) )
                {
                    // Win:
                    if( !OS.isMacOSX() )
                    {
                        File theCheckFile = new File( referenceFileLocation, checkFile );
                        if( theCheckFile.exists() )
                        {
                            try
                            {
                                Win32Service ws = (Win32Service) getServices().getService( "win32Service" );
                                // MS and LS are the upper and lower 32-bit halves of the file's
                                // fixed version info.
                                int mostVersion = ws.getFixedFileInfo( theCheckFile.getAbsolutePath() ).getFileVersionMS();
                                int leastVersion = ws.getFixedFileInfo( theCheckFile.getAbsolutePath() ).getFileVersionLS();

                                int mostVersionFileToInstall = 0;
                                // Packs version the way MS is laid out: "5.2" gives 5 * 65536 + 2
                                // = 327682, and "5" alone gives 327680; a version with two dots or
                                // with non-digits makes parseInt throw NumberFormatException,
                                // which none of these catches handle.
                                int posDot = version.indexOf( "." );

                                if( posDot == -1 )
                                {
                                    mostVersionFileToInstall = Integer.parseInt( version ) * 65536;
                                }
                                else
                                {
                                    mostVersionFileToInstall = Integer.parseInt( version.substring( 0, posDot ) ) * 65536
                                            + Integer.parseInt( version.substring( posDot + 1 ) );
                                }

                                // buildNumber is compared directly with the LS value.
                                int leastVersionFileToInstall = Integer.parseInt( buildNumber );

                                boolean foundFileCanOverwrite = false;
                                // Overwriting is allowed only for the same packed version with a
                                // lower LS, for example a found file at 5.2 with LS 100 against
                                // buildNumber 120; any other combination deactivates the
                                // component.
                                if( mostVersion == mostVersionFileToInstall && leastVersion < leastVersionFileToInstall )
                                {
                                    foundFileCanOverwrite = true;
                                }

                                if( !foundFileCanOverwrite )
                                {
                                    try
                                    {
                                        ps.setProductBeanProperty( "/product.xml", componentId, "active", "False" );
                                    }
                                    catch( ServiceException e )
                                    {
                                    }
                                }
                            }
                            catch( ServiceException se )
                            {
                            }
                        }
                    }
                    else
                    {
                        // On macOS, checkFile names a bundle, and its version is read from the
                        // CFBundleVersion key of its Contents/Info.plist.
                        String path = referenceFileLocation + "/" + checkFile + "/Contents/Info.plist";
                        File theCheckFile = new File( path );
                        if( theCheckFile.exists() )
                        {
                            try
                            {
                                GSMacPropertyListService pls = (GSMacPropertyListService) GSServiceManager.getServiceManager()
                                        .getService( GSMacPropertyListService.NAME, this );

                                GSMacPropertyList propertyList = null;
                                try
                                {
                                    // If the plist cannot be opened, propertyList stays null and
                                    // the component keeps its current state.
                                    propertyList = pls.openPropertyList( path );
                                }
                                catch( IOException ioex )
                                {
                                }

                                if( propertyList != null )
                                {
                                    String versionString = propertyList.getProperty( "/CFBundleVersion" );

                                    int posDot = versionString.indexOf( "." );
                                    int posLastDot = versionString.lastIndexOf( "." );

                                    // Only versions with at least two dots are compared; "5.2" has
                                    // one dot, so nothing happens and the component stays active.
                                    if( posDot != posLastDot )
                                    {

                                        int posDot2 = versionString.indexOf( ".", posDot + 1 );

                                        String versionFound = versionString.substring( 0, posDot2 );
                                        String buildNumberFound = versionString.substring( posLastDot + 1 );

                                        boolean foundFileCanOverwrite = false;
                                        // As on Windows, only the same version with a lower build
                                        // keeps the component active; a build part that is not an
                                        // integer throws NumberFormatException.
                                        if( versionFound.equals( version ) && Integer.parseInt( buildNumberFound ) < Integer.parseInt( buildNumber ) )
                                        {
                                            foundFileCanOverwrite = true;
                                        }

                                        if( !foundFileCanOverwrite )
                                        {
                                            try
                                            {
                                                ps.setProductBeanProperty( "/product.xml", componentId, "active", "False" );
                                            }
                                            catch( ServiceException e )
                                            {
                                            }
                                        }
                                    }
                                }
                            }
                            catch( GSServiceException gssex )
                            {
                            }
                        }
                    }
                }
            }
            catch( ServiceException e )
            {
                // Only product service failures reach this log; failures in the check branches are
                // swallowed where they occur.
                logEvent( this, "err", e );
            }
        }
        else
        {
            if( this.turnOffComponentIfNoReference )
            {
                try
                {
                    ProductService ps = (ProductService) getService( "productService" );
                    ps.setProductBeanProperty( "/product.xml", componentId, "active", "False" );
                }
                catch( ServiceException e )
                {
                }
            }
        }
    }

    /**
     * Fills referenceFileLocation from the base folder. A missing base folder or a failed search
     * falls back to path plus defaultLocation when that is allowed and non-empty. A found file
     * yields its folder, moved up one level for each leading "..\" in referenceFile.
     */
    private void searchReferenceFile( String path )
    {
        File anchor;

        File dir = new File( path );
        if( !dir.exists() )
        {
            if( !this.turnOffComponentIfNoReference )
            {
                if( this.defaultLocation.length() > 0 )
                {
                    referenceFileLocation = path + File.separator + this.defaultLocation;
                }
            }
            return;
        }

        int relativeRootPathLength = path.length();

        // The listing comes from GSFileListCache, and filter is applied once for each of five
        // names, each time with the root path length.
        GSFileList fileList = GSFileListCache.getFileList( new File( path ) ).filter( "_backup", relativeRootPathLength ).filter(
                "PreviousLP_XMLConverter", relativeRootPathLength ).filter( "Start BIM Server Control Center.app", relativeRootPathLength ).filter(
                "uninstaller.app", relativeRootPathLength ).filter( "JVM", relativeRootPathLength );

        String tempReferenceFile = referenceFile;
        // Leading "..\" prefixes are dropped for the search, so "..\bin\app.exe" is searched as
        // "bin\app.exe"; they are counted again after a match.
        while( tempReferenceFile.startsWith( "..\\" ) )
        {
            tempReferenceFile = tempReferenceFile.substring( 3 );
        }
        try
        {
            // More than one match counts as no match, so the default location applies.
            anchor = fileList.search( new File( resolveString( tempReferenceFile ) ) );
        }
        catch( GSFileList.MulipleMatchesException mex )
        {
            anchor = null;
        }

        if( anchor != null )
        {
            // if referenceFile starts with "..\" the reference location has to be calculated.
            if( this.referenceFile.startsWith( "..\\" ) )
            {
                tempReferenceFile = this.referenceFile;
                while( tempReferenceFile.startsWith( "..\\" ) )
                {
                    // Each prefix moves one folder up, stopping at the file system root; for
                    // example, "..\ref.txt" found at /inst/x/app/ref.txt moves the anchor to
                    // /inst/x/app, and the parent taken below gives /inst/x.
                    File parentAnchor = anchor.getParentFile();
                    if( parentAnchor == null )
                    {
                        break;
                    }
                    anchor = parentAnchor;
                    tempReferenceFile = tempReferenceFile.substring( 3 );
                }

                if( anchor.getParentFile() != null )
                {
                    referenceFileLocation = anchor.getParentFile().getAbsolutePath();
                }
                else
                {
                    referenceFileLocation = anchor.getAbsolutePath();
                }
            }
            else
            {
                // Without prefixes, the result is the folder that contains the found file.
                referenceFileLocation = anchor.getParentFile().getAbsolutePath();
            }
        }
        else
        {
            if( !this.turnOffComponentIfNoReference )
            {
                if( this.defaultLocation.length() > 0 )
                {
                    referenceFileLocation = path + File.separator + this.defaultLocation;
                }
            }
        }
    }

    /**
     * Declares both services execute may use and bundles the listed support classes plus the
     * directory-iterator and file-list-cache packages; an IOException while packaging is logged
     * and the build goes on.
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

    public void setComponentId( String componentId )
    {
        this.componentId = componentId;
    }

    public String getComponentId()
    {
        return this.componentId;
    }

    /**
     * The name may start with "..\" prefixes and is passed through resolveString before the
     * search.
     */
    public void setReferenceFile( String referenceFile )
    {
        this.referenceFile = referenceFile;
    }

    public String getReferenceFile()
    {
        return this.referenceFile;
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

    public void setTurnOffComponentIfNoReference( boolean turnOffComponentIfNoReference )
    {
        this.turnOffComponentIfNoReference = turnOffComponentIfNoReference;
    }

    public boolean isTurnOffComponentIfNoReference()
    {
        return this.turnOffComponentIfNoReference;
    }

    public void setCheckFile( String checkFile )
    {
        this.checkFile = checkFile;
    }

    public String getCheckFile()
    {
        return this.checkFile;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public String getVersion()
    {
        return this.version;
    }

    public void setBuildNumber( String buildNumber )
    {
        this.buildNumber = buildNumber;
    }

    public String getBuildNumber()
    {
        return this.buildNumber;
    }
}
