/*
 * Shows the wizard's summary panel as one text area and can append a warning when files would stay
 * behind in the install folder. initialize creates the text component and entering fills it, so
 * initialize must run first. The warning comes from a scan of the install folder that skips
 * entries known to be harmless. On Mac OS X, file names are normalized before they are compared
 * and the folder path is shown in HFS style. build registers the services and classes that the
 * panel needs, and windowClosing detaches the Mac authentication service before it exits the
 * wizard.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.wizardbeans.SummaryPanelSwingImpl;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingText;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

public class GSSummaryPanelSwingImpl extends SummaryPanelSwingImpl {
	
    /**
     * Stays null until initialize creates it, and entering writes to it without a check.
     */
    private SwingText text = null;

    public void entering( WizardBeanEvent event ) {
        // The summary and the folder scan are redone each time the panel is entered, so the
        // warning reflects the folder contents at that moment.
        String summary = resolveString( ( (GSSummaryPanel) getPanel() ).getSummary() );
        if ( ((GSSummaryPanel)getPanel()).isShowUndeletedWarning())
            text.setText( summary + getUndeletedWarningText());
        else
            text.setText( summary );
        
        GSLogAll gsLogAll = null;
        // The logging bean is looked up by its id; when the tree has no such bean, nothing is
        // logged.
        WizardBean wizardBean = getPanel().getWizardTree().findWizardBean( "gslogall" );
        if ( wizardBean != null)
            gsLogAll = (GSLogAll)wizardBean;
        if ( gsLogAll != null)
        	gsLogAll.log( "GSSummaryPanelSwingImpl entering (id:"+getPanel().getBeanId()+")");
    }
	
    /**
     * The <code>initialize()</code> method configures the bean's GUI.
     * @param event the <code>WizardBeanEvent</code> associated with the wizard. 
     */
    public void initialize( WizardBeanEvent event ) {
        super.initialize( event );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( text = new SwingText("",1,true), BorderLayout.CENTER );
        // Screen readers announce the text area by the resolved panel description.
        text.getAccessibleContext().setAccessibleName( resolveString( getPanel().getDescription() ) );
    }
    
	/**
	 * Checks the installation folder for files that are left behind on 
	 * uninstallation. The uninstaller folder, empty "uninstall." folders,
	 * a few known system files and the names in the panel's exclusion list
	 * are ignored.
	 * 
	 * @return	the warning message if a remaining file was found, 
	 * otherwise an empty string
	 */
	String getUndeletedWarningText()
	{
		// The resolved install location is the only folder scanned; subfolders are not searched,
		// except for the "uninstall." emptiness check below.
		File installationFolder = new File( resolveString("$P(absoluteInstallLocation)") );
		
		File [] files = installationFolder.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, so no warning
		// is shown.
		if ( files == null)
			return "";

		int length = files.length;
		if ( length <= 0)
			return "";
		
		// The loop returns at the first entry that no rule excludes, so the text holds at most one
		// warning however many files remain.
		for ( int i = 0; i < length; ++i) {
			boolean nameToShowWarning = true;
			String foundName = files [i].getName();
			
			// on Mac the comparison should be done on normalized file names
			if (OS.isMacOSX())
				{
				// The service is fetched again for every entry; when the fetch fails the error is
				// logged and the raw name is compared instead.
				GSMacUtilsService muService = null;
				try {
					muService = (GSMacUtilsService)
					GSServiceManager.getServiceManager().getService ( GSMacUtilsService.NAME, this.getPanel() );
				} catch (GSServiceException gssex) 
				{
					logEvent(this, "err", "Failed to get mac utils service due to: " + gssex.toString());
				}
				
				if (muService != null)
					foundName = muService.normalize(foundName);
				}
			
			// Comparisons ignore case, so "GSSHELLX.DLL" matches "GSShellX.dll". When the
			// uninstaller location cannot be read, it compares against "", which matches no real
			// file name.
			if (foundName.compareToIgnoreCase(getUninstallerFolderName()) == 0 )
				nameToShowWarning = false;
			
			// "uninstall." entries count only if they are non-empty folders
			if ( foundName.toLowerCase().startsWith( "uninstall."))
			{
				// listFiles is null for a plain file, so a file such as "uninstall.log" is
				// ignored; an empty folder is ignored too, but a folder that has content still
				// triggers the warning.
				File [] filesTemp = files[i].listFiles();
				if (filesTemp == null)
					nameToShowWarning = false;
				else 
					if (filesTemp.length == 0) nameToShowWarning = false;
			}
			
			if (( foundName.compareToIgnoreCase("GSShellX.dll")) == 0 )
				nameToShowWarning = false;

			if (( foundName.compareToIgnoreCase("MSVCP71.dll")) == 0 )
				nameToShowWarning = false;

			if (( foundName.compareToIgnoreCase("MSVCR71.dll")) == 0 )
				nameToShowWarning = false;
			
			if (( foundName.compareToIgnoreCase(".DS_Store")) == 0 )
				nameToShowWarning = false;
			
			// Names from the panel's exclusion list are compared case-insensitively; the list must
			// not be null, or the length read throws.
			int filesNum = ((GSSummaryPanel)getPanel()).getNames().length;
			for ( int j = 0; j <  filesNum; ++j)
				if (( foundName.compareToIgnoreCase( ((GSSummaryPanel)getPanel()).getNames()[j] )) == 0 )
							nameToShowWarning = false;
			
			if ( nameToShowWarning)
			{
				String absoluteInstallLocationPlatform;
				// If the HFS conversion is unavailable it yields null, and the code below falls
				// back to the plain resolved path.
				if (OS.isMacOSX()) 
					absoluteInstallLocationPlatform = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
				else 
					absoluteInstallLocationPlatform = resolveString("$P(absoluteInstallLocation)");
				if (absoluteInstallLocationPlatform == null)
					absoluteInstallLocationPlatform = resolveString("$P(absoluteInstallLocation)");
				
				// The localized message gets the install path as its argument and is prefixed with
				// a paragraph tag so it starts below the summary.
				return resolveString("<p>$L(GR_Strings, UninstallSummaryPanelUndeletedWarning.message, " + absoluteInstallLocationPlatform + ")");
			}
		}

		return "";
	}
	
    /**
     * Reads the uninstaller archive from the product tree and returns its install location; a
     * ServiceException yields "" instead.
     */
    private String getUninstallerFolderName () {
        try {
            ProductService service = (ProductService) getPanel().getServices().getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty ("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        } catch (ServiceException e) {
            return "";
        }
    }

    /**
     * Returns null when the Mac file utilities service cannot be obtained; the failure is logged.
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;
		try {
			mfService = 
			(GSMacFileUtilsService)
			GSServiceManager.getServiceManager().getService ( GSMacFileUtilsService.class.getName(), this.getPanel() );
		} catch (GSServiceException gssex) 
		{
			logEvent(this, "err", gssex);
		}
		
		if ( mfService != null )
		    return mfService.toHfsStylePath( path );

		return null;
	}
	
    /**
     * The <code>build()</code> method registers the required services and 
     * the classes needed by this panel at runtime.
     */
    public void build( WizardBuilderSupport support ) {
        // service policy mapping
    	support.putRequiredService("productService");

        // Any IOException from publishing classes is logged and stops the remaining registrations;
        // the Mac service is registered only when build itself runs on Mac OS X.
        try {
            GSServiceManager.putClasses( support );
            // publish dependent classes needed at runtime
            support.putClass( OS.class.getName() );
            support.putClass( "com.installshield.product.wizardbeans.SummaryPanel" );
            support.putClass( "com.installshield.product.wizardbeans.SummaryPanelSwingImpl" );
            
		    if ( OS.isMacOSX()) 
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(),
							support );
				} catch (GSServiceException gssex) 
				{
					logEvent(this, "err", gssex);
				}
		    
		} catch ( IOException ioex ) {
			logEvent( this, "err", ioex );
		}		
    }
    
    
    /**
     * Closing the window exits with code 0 right away; on Mac the authentication service is
     * detached first.
     */
    public void windowClosing( WindowEvent we ) 
    {
        if ( OS.isMacOSX())
        	detachAuth();
        
        getPanel().getWizard().exit(0);
    }
    
    
    /**
     * Returns before detaching when no logging bean exists, because that bean is also the context
     * used to fetch the service.
     */
    private void detachAuth()
    {
        // log handler
    	WizardBean wizardBean = getWizard().getWizardTree().findWizardBean( "gslogall" );
    	if ( wizardBean == null)
    		return;
    	
    	GSLogAll gsLogAll = null;
    	if ( wizardBean != null)
    		gsLogAll = (GSLogAll)wizardBean;
    	if ( gsLogAll != null)
    		gsLogAll.log( "GSSummaryPanelSwingImpl detach (id:"+getPanel().getBeanId()+")");

    	// auth handler
    	GSMacAuthenticationService maService = null;
    	// A failed service lookup is ignored and leaves maService null, so nothing is detached.
    	try {
    		maService = (GSMacAuthenticationService) (Object) GSServiceManager.getServiceManager().getService ( GSMacAuthenticationService.NAME, wizardBean );
    	}
    	catch (GSServiceException gssex)
    	{
    		// ignore errors
    	}
    	if ( maService == null)
    		return;
    	
    	maService.detach(true);
    }
    
    
}
