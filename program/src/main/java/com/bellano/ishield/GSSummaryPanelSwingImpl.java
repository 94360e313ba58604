/*
 * Swing view of the closing summary panel: initialize creates an HTML text area, and entering
 * fills it each time the panel is shown. The text is the panel's summary, or a localized
 * uninstalled-without-errors message when the setup-type panel chose onlybcm. A warning is
 * appended when the panel asks for it and the install folder still holds an entry not on the
 * expected list. build packs the services this relies on, and closing the window detaches macOS
 * authentication before exiting.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.wizardbeans.SummaryPanel;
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

public class GSSummaryPanelSwingImpl extends SummaryPanelSwingImpl
{
	/**
	 * Created in initialize and written in entering, so initialize must run before entering.
	 */
	private SwingText text = null;
	
	/**
	 * Called when the wizard is about to "enter" this panel.
	 * 
	 * @param evt	 Wizard bean event.
	 */
	public void entering( WizardBeanEvent evt )
	{
		String summary = resolveString(((GSSummaryPanel)getPanel()).getSummary());
		// The setup-type bean is optional; without it the panel's own summary is kept.
		WizardBean wb = getPanel().getWizardTree().findWizardBean("selectcomponentstouninstallsetuptypepanelgraphisoft");
		if (wb != null)
		{
			SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano) wb;
			if (setupTypePanelBellano.getSelectedSetupTypeId().equals("onlybcm"))
			{
				summary = resolveString("$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.uninstalledWithoutErrors, "+resolveString("$L(GR_Strings, BIMServerManager.localizedName)")+")");
			}
		}

		if (((GSSummaryPanel)getPanel()).isShowUndeletedWarning()) text.setText( summary + getUndeletedWarningText() );
		else text.setText( summary );
		
		// Find logger service (null if not available)
		GSLogAll gsLogAll = null;
		wb = getPanel().getWizardTree().findWizardBean("gslogall");
		if (wb != null) gsLogAll = (GSLogAll)wb;
		if (gsLogAll != null) gsLogAll.log( "GSSummaryPanelSwingImpl entering (id:"+getPanel().getBeanId()+")" );
	}
	
	/**
	 * Called when this panel is initialized.
	 * 
	 * @param evt	 Wizard bean event.
	 */
	public void initialize( WizardBeanEvent evt )
	{
		// The superclass is initialized first; the content pane then gets one HTML text area
		// filling the center, named for accessibility with the panel's description.
		super.initialize( evt );
		
        getContentPane().setLayout( new BorderLayout());
        getContentPane().add( text = new SwingText( "", SwingText.HTML, true), BorderLayout.CENTER );
    	text.getAccessibleContext().setAccessibleName(resolveString(getPanel().getDescription()));
	}
    
    /*
     * Returns the warning text if the installation folder still holds
     * files that are not expected there, otherwise an empty string.
     */
    String getUndeletedWarningText()
    {                               
        // Scans only the top level of the install folder and returns the warning for the first
        // entry not recognized as expected; otherwise the result is empty.
        File  installationFolder = new File( resolveString("$P(absoluteInstallLocation)") );
        // listFiles() returns null when the install folder is missing; then nothing warns.
        File[]  listed = installationFolder.listFiles();
        if (listed == null) return "";
        int   length = listed.length;
		String foundName;
		
        if (length <= 0) return "";
        
        File[]  files = listed;     
		
        for( int i = 0 ; i < length ; i++ )
        {
        	boolean nameToShowWarning = true;
            foundName = files[i].getName();
            // On macOS the name is normalized by the utilities service before comparing; if the
            // service cannot be obtained, the error is logged and the raw name is used.
            if (OS.isMacOSX())
            {
            	GSMacUtilsService muService = null;
    			try
    			{
    				muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getPanel());
    			}
    			catch (GSServiceException gssex)
    			{
    				logEvent(this, "err", "Failed to get mac utils service due to: " + gssex.toString());
    			}
    			if (muService != null)
    			{
    				foundName = muService.normalize(foundName);
    			}
            }
            
            // The uninstaller's own folder is expected; if its name cannot be read, the empty
            // string matches no listed entry.
            if (foundName.compareToIgnoreCase(getUninstallerFolderName()) == 0)
            {
            	nameToShowWarning = false;
            }
            // An entry starting with uninstall. is ignored when it is a plain file (listFiles
            // gives null) or an empty folder; a non-empty one still triggers the warning.
            if (foundName.toLowerCase().startsWith("uninstall."))
            {
            	File[] filesTemp = files[i].listFiles();
            	if (filesTemp == null) nameToShowWarning = false;
            	else if (filesTemp.length == 0) nameToShowWarning = false;
            }
            if (foundName.compareToIgnoreCase("GSShellX.dll") == 0) nameToShowWarning = false;
            if (foundName.compareToIgnoreCase("MSVCP71.dll") == 0) nameToShowWarning = false;
            if (foundName.compareToIgnoreCase("MSVCR71.dll") == 0) nameToShowWarning = false;
            if (foundName.compareToIgnoreCase(".DS_Store") == 0) nameToShowWarning = false;
            
            // Names configured on the panel are skipped too, compared without regard to case.
            int filesNum = ((GSSummaryPanel)getPanel()).getNames().length;
            for (int j = 0; j < filesNum; j++)
            {
            	if (foundName.compareToIgnoreCase(((GSSummaryPanel)getPanel()).getNames()[j]) == 0)
            	{
    	            nameToShowWarning = false;
            	}
            }
            
            if (nameToShowWarning == false)
            {
            	continue;
            }
            
            // On macOS the location shown is converted by the file-utilities service, with the
            // plain path used when that conversion returns null.
            String absoluteInstallLocationPlatform;
            if (OS.isMacOSX())
            {
            	absoluteInstallLocationPlatform = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
            	if (absoluteInstallLocationPlatform == null) absoluteInstallLocationPlatform = resolveString("$P(absoluteInstallLocation)");
            }
            else
            {
            	absoluteInstallLocationPlatform = resolveString("$P(absoluteInstallLocation)");
            }
            
            	 
            return resolveString("<p>$L(GR_Strings, UninstallSummaryPanelUndeletedWarning.message, "+
				absoluteInstallLocationPlatform+")");
        }
        
        return "";
    }
	
	/**
	 * Reads the uninstaller archive's install location from the product tree; a ServiceException
	 * yields an empty string.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService)getPanel().getServices().getService("productService");
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation();
		}
		catch (ServiceException sex)
		{
			return "";
		}
	}
    
    /**
     * Returns null when the service cannot be obtained, after logging the error.
     */
    private String toHfsStylePath(String path)
    {
    	GSMacFileUtilsService mfService = null;
    	
    	try
    	{
    		mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), getPanel());
    	}
    	catch (GSServiceException gssex)
    	{
    		logEvent(this, "err", gssex);
    	}
    	if (mfService != null)
    	{
    		return mfService.toHfsStylePath(path);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * Puts the required services and classes into the build.
     * 
     * @param builder	 Wizard builder support.
     */
    public void build( WizardBuilderSupport builder )
    {
    	// Declares productService and packs the service classes, OS and the summary panel classes
    	// into the build.
    	builder.putRequiredService("productService");
    	// Includes all of our services
    	try
    	{
    		GSServiceManager.putClasses(builder);
    	    builder.putClass( OS.class.getName() );
    		builder.putClass( SummaryPanel.class.getName() );
    		builder.putClass( SummaryPanelSwingImpl.class.getName() );
    		// The macOS file-utilities service is added only when the build itself runs on macOS;
    		// a failure to add it is logged and the rest of the build continues.
    		if (OS.isMacOSX())
    		{
    			try
    			{
    				GSServiceManager.getServiceManager().putService(com.bellano.ishield.services.GSMacFileUtilsService.class.getName(), builder);
    			}
    			catch (GSServiceException gssex)
    			{
    				logEvent(this, "err", gssex);
    			}
    		}
    	}
    	catch (IOException ioex)
    	{
    		logEvent(this, "err", ioex);
    	}
    }
    
    /**
     * Closing the window ends the whole wizard with status 0, after detaching authentication on
     * macOS.
     */
    public void windowClosing(WindowEvent winEvt)
    {
    	if (OS.isMacOSX()) detachAuth();
    	getPanel().getWizard().exit(0);
    }
    
    /**
     * Returns at once when no logger bean exists, because that bean is also the context passed
     * when fetching the authentication service; a failed lookup is ignored and nothing is
     * detached.
     */
    private void detachAuth()
    {
		WizardBean wb = getWizard().getWizardTree().findWizardBean("gslogall");
    	if (wb == null) return;
    	
		// Find logger service (null if not available)
		GSLogAll gsLogAll = null;
		if (wb != null) gsLogAll = (GSLogAll)wb;
		if (gsLogAll != null) gsLogAll.log( "GSSummaryPanelSwingImpl detach (id:"+getPanel().getBeanId()+")" );
    	
    	GSMacAuthenticationService maService = null;
    	
    	try
    	{
    		maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wb);
    	}
    	catch (GSServiceException gssex)
    	{
    		
    	}
    	if (maService == null) return;
    	
    	maService.detach(true);
    }
}
