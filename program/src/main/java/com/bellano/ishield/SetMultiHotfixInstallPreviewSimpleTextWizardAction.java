/*
 * Builds the HTML preview text shown by the install preview panel, listing each location that will
 * be hotfixed, and sets the product installLocation to match. execute reads the installed product
 * check panel's selected action to decide whether an ArchiCAD location is listed and which one. It
 * then reads the EBS information action to decide whether a BIM Server location is listed, and
 * finally lets auto play mode override installLocation. It also tells the preview panel whether to
 * check for a running ArchiCAD, and build registers the services, bundles and classes these steps
 * fetch at run time.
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

public class SetMultiHotfixInstallPreviewSimpleTextWizardAction extends WizardAction {

    /**
     * Rebuilt from the header on every execute call and then handed to the preview panel.
     */
    private String text;

    public SetMultiHotfixInstallPreviewSimpleTextWizardAction() {
        super();
    }

    public void execute(WizardBeanEvent event) {

        WizardBean mywizard;

        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }
        
        // Destination text panel
        
        mywizard = getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft");
        CheckDestinationTextDisplayPanelBellano checkdestinationtextDisplayPanelBellano = (CheckDestinationTextDisplayPanelBellano) mywizard;
        mywizard = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");

        // If the product check panel or the EBS information bean is missing, execute returns
        // before writing any text or installLocation, leaving the preview panel unchanged.
        if (mywizard == null) {
            return;
	}
        GSInstalledProductCheckPanel gsInstalledProductCheckPanelArchiCAD = (GSInstalledProductCheckPanel) mywizard;
        
        // ebsinformation: BIM Server information ***********************************
        
        mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
        if (mywizard == null) {
            return;
        }
        
        GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction) mywizard;
        
        // **************************************************************************
        
        if (gsLogAll != null){
            gsLogAll.log("SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + ")");
        }
        
        // The text starts with the header line. Each product section is then appended after two
        // line breaks and indented with non-breaking spaces.
        text = "$L(GR_Strings, HotfixInstaller.productUpdateLocation, $P(displayName))";
        
        // ACTION_APPLY_HOTFIX: hotfix the offered installation, ACTION_CHOOSE_ANOTHER: hotfix another location
        if (gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX
          || gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER) {

            text = text + "<br><br>";
            
            mywizard = getWizardTree().findWizardBean("graphisoftinstalledarchicadpackagefinderaction");
            GSInstalledArchiCADPackageFinderAction gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) mywizard;

            // The label uses the finder's major code and, unless the minor code is 00, a dot and
            // the minor code without its first character. For example, major 22 with minor 05
            // gives ArchiCAD 22.5, and minor 00 gives ArchiCAD 22.
            String productName = "ArchiCAD " + gsInstalledArchiCADPackageFinderAction.getFinder().getProductVersionMajorCode();

            if (!gsInstalledArchiCADPackageFinderAction.getFinder().getProductVersionMinorCode().equals("00")) {
                productName = productName + "." + gsInstalledArchiCADPackageFinderAction.getFinder().getProductVersionMinorCode().substring(1);
            }

            text = text + "&nbsp;&nbsp;" + productName + ":<br>&nbsp;&nbsp;&nbsp;&nbsp;";

	    // ACTION_APPLY_HOTFIX uses the offered product's location; ACTION_CHOOSE_ANOTHER uses the
	    // location the user entered.
	    String location = "";

            if (gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX) {

                location = gsInstalledProductCheckPanelArchiCAD.getProduct().getProductInstallLocation().getAbsolutePath();
                
                // On macOS only the displayed text uses the HFS style path; location keeps the
                // absolute path, which is what installLocation receives below.
                if (OS.isMacOSX()){
                    String HfsStyleLocation = toHfsStylePath(location);
                    text = text + HfsStyleLocation;
                } else {
                    text = text + location;
                }
                
                if (gsLogAll != null){
		    gsLogAll.log("SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): add offered ArchiCAD hotfix location: " + location);
		}
                
            } else {
                // For ACTION_CHOOSE_ANOTHER the path comes from the user's entry on the check
                // panel rather than from the offered product.
                location = gsInstalledProductCheckPanelArchiCAD.getAnotherLocation();
                
                if (OS.isMacOSX()){
                    String HfsStyleLocation = toHfsStylePath(location);
                    text = text + HfsStyleLocation;
                } else {
                    text = text + location;
                }
                
                if (gsLogAll != null){
		    gsLogAll.log("SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): add other ArchiCAD hotfix location: " + location);
		}
            }
            
            // check whether ArchiCAD is running

	    checkdestinationtextDisplayPanelBellano.setCheckArchiCADRunning(true);

	    // set the product installLocation

            try {
		// installLocation is set here only for ACTION_APPLY_HOTFIX and ACTION_CHOOSE_ANOTHER. For
		// other actions it is left as is, apart from play mode below.
		ProductService productSvc = (ProductService)getService( "productService" );
		// A ServiceException here is only logged, so the preview is still built even if
		// installLocation was not updated.
		productSvc.setProductBeanProperty("/product.xml", null, "installLocation", location );
            } catch ( ServiceException sex ) {
                logEvent( this, "err", sex);
            };
            
        } else {
            // With no ArchiCAD section listed, the preview panel is told not to check for a
            // running ArchiCAD.
            checkdestinationtextDisplayPanelBellano.setCheckArchiCADRunning(false);
            if (gsLogAll != null){
		gsLogAll.log("SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): ArchiCAD will not be hotfixed");
            }
        }

		// BIM Server
        // ----------

        boolean bimServerHotfixableFound = false;
        // BIM Server is listed only when the same-installation check reports found and at least
        // one of the portal server or BIM model server checks also reports found. Each check is an
        // exact comparison with the string found.
        if ( ! getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") ) {
            // There is no reg/installed product pair
        } else if (getEBSInformationWizardAction.getHotfixablePortalServerFound().equals("found")
            || getEBSInformationWizardAction.getHotfixableBIMModelServerFound().equals("found")) {
            // According to the EBS Information, installed/registered products are in the same location
            // and Portal Server or BIM Model Server or both can be hotfixed in this location.
            bimServerHotfixableFound = true;
        }

        if (bimServerHotfixableFound) {

            text = text + "<br><br>";
            
            String productName = "$L(GR_Strings, Product.BIMServer.localizedName)";
            
            text = text + "&nbsp;&nbsp;" + productName + ":<br>&nbsp;&nbsp;&nbsp;&nbsp;";
            // Unlike the ArchiCAD path, this location is added as reported, without HFS conversion
            // on macOS, and it does not change installLocation.
            String location = getEBSInformationWizardAction.getInstalledOrRegisteredPortalServerLocationPlatform();
            text = text + location;
                
            if (gsLogAll != null){
		gsLogAll.log("SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): add BIM Server hotfix location: " + location);
            }
		
        } else {
		
            if (gsLogAll != null){
		gsLogAll.log("SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): BIM Server will not be hotfixed");
            }
        }
		
        // end of BIM Server
        // -----------------

        checkdestinationtextDisplayPanelBellano.setText(text);
        if (gsLogAll != null){
            gsLogAll.log( "SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): the preview text: " + text);
        }
        
		// In play mode use the installed product's location
        
        mywizard = getWizardTree().findWizardBean("play");
        PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) mywizard;
        // In auto play mode, installLocation is overwritten with the offered product's location
        // even when ACTION_CHOOSE_ANOTHER chose another one. This runs after the preview text is
        // set, so the text still shows the other location. The play bean must exist.
        if (playHotfixWizardAction.getAuto().equals("YES") && gsInstalledProductCheckPanelArchiCAD.getProduct()!= null) {

            // The absolute path is used here without HFS conversion, matching what the apply
            // branch stores.
            String location = gsInstalledProductCheckPanelArchiCAD.getProduct().getProductInstallLocation().getAbsolutePath();

            if (gsLogAll != null){
		gsLogAll.log( "SetMultiHotfixInstallPreviewSimpleTextWizardAction (id=" + getBeanId() + "): in play mode set the absolute location to: " + location);
            }

	    try {
                ProductService productSvc = (ProductService)getService( "productService" );
		productSvc.setProductBeanProperty("/product.xml", null, "installLocation", location );
            } catch ( ServiceException sex ) {
                logEvent( this, "err", sex);
            };
        }
    }

    /**
     * Asks the file service which of its known partitions holds the absolute install location read
     * from /product.xml. A ServiceException from either service yields an empty string.
     */
    public String getPartitionName() {

        String partitionNames[];
        String absoluteInstallLocation;
        FileService fileservice;

        try {

            // get the partitionname
            fileservice = (FileService) getService("fileService");
            partitionNames = fileservice.getPartitionNames();

            ProductService productservice = (ProductService) getService("productService");
            absoluteInstallLocation = (String) productservice.getProductBeanProperty("/product.xml", null,
                    "absoluteInstallLocation");
            return (fileservice.getPartitionName(absoluteInstallLocation, partitionNames));
        } catch (ServiceException e) {
            return ("");
        }
    }

    /**
     * Falls back to the resolved absolute install location when the partition equals the resolved
     * root path; otherwise the partition name is returned unchanged.
     */
    public String getPartitionName2() {
        String partitionName = getPartitionName();

        if (partitionName.equals(resolveString("/")))
            partitionName = resolveString("$P(absoluteInstallLocation)");
        return partitionName;
    }
    
    /**
     * Returns the path unconverted when the Mac file utilities service cannot be obtained. The
     * error is only logged.
     */
    private String toHfsStylePath( String str ) {
        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.class.getName(), this );
        } catch (GSServiceException gssex) {
		logEvent( this, "err", gssex);
        }
        if (mfService!=null)
            return mfService.toHfsStylePath(str);
        else
            return str;
    }

    /**
     * Declares productService and fileService, which execute and getPartitionName fetch, and adds
     * the string bundles and classes needed at run time. Only when OS.isMacOSX is true at build
     * time does it also add the Mac file utilities service that toHfsStylePath looks up. An
     * IOException from adding bundles or classes is logged, and the remaining registrations in the
     * block are skipped.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
        try{
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses(support);
            support.putClass(OS.class.getName());
            if (OS.isMacOSX()){
                try {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                } catch (GSServiceException gssex) {
		    logEvent(this, "err", gssex);
                }
            }
        } catch (IOException ioex) { logEvent(this, "err", ioex); } 
    }
}
