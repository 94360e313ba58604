/*
 * Builds the HTML preview text for a multi-product hotfix, hands it to the preview display panel
 * and sets the product bean's installLocation. execute finds the check panels and finder actions
 * by bean id and returns without touching the panel if any of the three checked beans is missing.
 * It then appends one block each for ArchiCAD (panel action 2 or 3), BIM Server (finder status 2)
 * and BIM Server Manager (panel action 2 or 3). On Mac OS X, panel paths are shown in HFS form
 * through toHfsStylePath. build registers the services, bundles and classes these steps rely on.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;

public class SetMultiHotfixInstallPreviewSimpleTextWizardAction extends WizardAction
{
	/**
	 * Rebuilt from the heading on every execute, so blocks from an earlier run never carry over.
	 */
	private String		text;

	public void execute( WizardBeanEvent event )
	{
		WizardBean				wizardBean;

		wizardBean = getWizardTree().findWizardBean( "installpreviewtextdisplaypanelgraphisoft" );
		// This panel both shows the final text and receives the ArchiCAD-running check flag.
		CheckDestinationTextDisplayPanelBellano	checkdestinationtextDisplayPanelBellano = (com.bellano.ishield.CheckDestinationTextDisplayPanelBellano) wizardBean;

		wizardBean = getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
		if ( wizardBean == null )
			return;
		GSInstalledProductCheckPanel	gsInstalledProductCheckPanelArchiCAD = (com.bellano.ishield.GSInstalledProductCheckPanel) wizardBean;

		wizardBean = getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
		if ( wizardBean == null )
			return;
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;	

		wizardBean = getWizardTree().findWizardBean( "gsinstalledproductcheckpanelbimservermanager" );
		if ( wizardBean == null )
			return;
		GSInstalledProductCheckPanel	gsInstalledProductCheckPanelBIMServerManager = (com.bellano.ishield.GSInstalledProductCheckPanel) wizardBean;

		// Each product adds a block after this line, separated by "<br><br>", with the name
		// indented by two &nbsp; and its path by four.
		text = "$L(GR_Strings, HotfixInstaller.productUpdateLocation, $P(displayName))";

		// action 2 updates the found installation, action 3 uses another location
		if ( (gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == 2) ||
			 (gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == 3) ) {

			text = text + "<br><br>";

			wizardBean = (WizardBean) getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction" );
			GSInstalledArchiCADPackageFinderAction	gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBean;
			// The name is "ArchiCAD " plus the finder's major code, so a major code of 21 displays
			// "ArchiCAD 21".
			String productName = "ArchiCAD " + gsInstalledArchiCADPackageFinderAction.getFinder().getProductVersionMajorCode();
			text = text + "&nbsp;&nbsp;" + productName + ":<br>&nbsp;&nbsp;&nbsp;&nbsp;";

			// location keeps the native path even on Mac, so the product bean gets the native path
			// while only the displayed text uses the HFS form.
			String location = "";

			if ( gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == 2 ) {
				location = gsInstalledProductCheckPanelArchiCAD.getProduct().getProductInstallLocation().getAbsolutePath();
				
				if ( OS.isMacOSX() ) {
						String	HfsStyleLocation = toHfsStylePath( location );
						text = text + HfsStyleLocation;
					} else {
						text = text + location;
					}
			} else {
				location = gsInstalledProductCheckPanelArchiCAD.getAnotherLocation();

				if ( OS.isMacOSX() ) {
						String	HfsStyleLocation = toHfsStylePath( location );
						text = text + HfsStyleLocation;
					} else {
						text = text + location;
					}
				}
			// The running check is switched on only when an ArchiCAD block is shown, and switched
			// off in the else branch.
			checkdestinationtextDisplayPanelBellano.setCheckArchiCADRunning( true );

			// Only the ArchiCAD location is stored as installLocation, because the BIM Server and
			// BIM Server Manager blocks below are display-only.
			try {
				( (ProductService) getService( "productService" )).setProductBeanProperty( "/product.xml", null, "installLocation", location );
			} catch ( ServiceException sex ) {
				logEvent( this, "err", sex );
			}			
		} else {
			checkdestinationtextDisplayPanelBellano.setCheckArchiCADRunning( false );
		}

		// The BIM Server location is appended exactly as the finder returns it, with no HFS
		// conversion even on Mac.
		if ( gsInstalledBIMServerFinderAction.getFoundStatus() == 2 ) {

			text = text + "<br><br>";

			String productName = "$L(GR_Strings, Product.BIMServer.localizedName)";
			text = text + "&nbsp;&nbsp;" + productName + ":<br>&nbsp;&nbsp;&nbsp;&nbsp;";

			String location = gsInstalledBIMServerFinderAction.getFoundInstallLocation();
			text = text + location;
		}

		if ( (gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() == 2) ||
			 (gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() == 3) ) {

			text = text + "<br><br>";

			String productName = "$L(GR_Strings, Product.BIMServerManager.localizedName)";
			text = text + "&nbsp;&nbsp;" + productName + ":<br>&nbsp;&nbsp;&nbsp;&nbsp;";

			if ( gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() == 2 ) {
				String location = gsInstalledProductCheckPanelBIMServerManager.getProduct().getProductInstallLocation().getAbsolutePath();

				if ( OS.isMacOSX() ) {
						String	HfsStyleLocation = toHfsStylePath( location );
						text = text + HfsStyleLocation;
					} else {
						text = text + location;
				}
			} else {
				String location = gsInstalledProductCheckPanelBIMServerManager.getAnotherLocation();

				if ( OS.isMacOSX() ) {
					String HfsStyleLocation = toHfsStylePath( location );
					text = text + HfsStyleLocation;
				} else {
					text = text + location;
				}
			}
		} 

		// The text is set even when no block was added, in which case the panel shows only the
		// heading.
		checkdestinationtextDisplayPanelBellano.setText( text );

		wizardBean = getWizardTree().findWizardBean( "play" );
		PlayHotfixWizardAction	playHotfixWizardAction = (com.bellano.ishield.PlayHotfixWizardAction) wizardBean;
		// An auto value of exactly "YES" overwrites installLocation with the ArchiCAD product's
		// detected location, replacing the value stored above, including an action-3 other
		// location.
		if ( playHotfixWizardAction.getAuto().equals( "YES" ) ) {

			String location = gsInstalledProductCheckPanelArchiCAD.getProduct().getProductInstallLocation().getAbsolutePath();

			try {
				( (ProductService) getService( "productService" )).setProductBeanProperty( "/product.xml", null, "installLocation", location );
			} catch ( ServiceException sex ) {
				logEvent( this, "err", sex );
			}
		}
	}

	/**
	 * Asks fileService for all partition names and returns the one containing the product's
	 * absoluteInstallLocation. Any ServiceException yields an empty string.
	 */
	public String getPartitionName() {
		try {
			FileService fileService = ((FileService)getService("fileService"));
			String[] partitionNames = fileService.getPartitionNames();
			ProductService productService = (ProductService)getService("productService");
			String absoluteInstallLocation = (String)productService.getProductBeanProperty(
				"/product.xml", null, "absoluteInstallLocation");
			return fileService.getPartitionName(absoluteInstallLocation, partitionNames);
		}
		catch (ServiceException e) {
			return "";
		}
	}

	public String getPartitionName2() {
		String partitionName = getPartitionName();
		// When the partition resolves to the same string as "/", the absolute install location is
		// returned instead.
		if (partitionName.equals(resolveString("/")))
			partitionName = resolveString("$P(absoluteInstallLocation)");
		return partitionName;
	}

	/**
	 * Returns the path unconverted when the Mac file utils service cannot be obtained.
	 */
	private String toHfsStylePath( String path )
	{
		GSMacFileUtilsService mfService = null;

		try {
			// The service is looked up again on each call, and a lookup failure is logged.
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.class.getName(), this );
		} catch (GSServiceException gssex) {
			logEvent( this, "err", gssex );
		}
		return	( mfService != null ) ? mfService.toHfsStylePath( path ) : path;
	}

	public	void	build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
		support.putRequiredService( "fileService" );

		try {
			support.putResourceBundles( "GR_Strings" );
			support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );
			// Packages the service manager classes so the lookup in toHfsStylePath can run in the
			// built installer.
			GSServiceManager.putClasses( support );
			support.putClass( OS.class.getName() );

			// Whether the Mac file utils service is packaged depends on OS.isMacOSX() at the time
			// build runs.
			if ( OS.isMacOSX() ) {
				try {
					GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.class.getName(), support );
				} catch (GSServiceException gssex) {
					logEvent( this, "err", gssex );
				}
			}
		} catch ( IOException ioex ) {
			logEvent( this, "err", ioex );
		}
	}
}
