/*
 * Composes the preview text shown by the installpreviewtextdisplaypanelgraphisoft panel. The text
 * has a localized line with the product display name, the install location inside a blockquote,
 * and optionally an IFC warning. On macOS the location is converted to an HFS-style path through
 * GSMacFileUtilsService, which is obtained from GSServiceManager. build registers that service,
 * the two resource bundles and helper classes. The text keeps its $L and $P references unresolved,
 * except the macOS path, which must be resolved before conversion. Two helpers return the
 * partition name of the install location through fileService and productService.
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

/**
 * Execute to set install text to display in CheckDestinationTextDisplayPanelBellano.
 */
public class SetInstallPreviewSimpleTextWizardAction extends WizardAction {

    /**
     * Rebuilt from the start on every execute and held here only while the text is being
     * assembled.
     */
    private String text;

    public void execute(WizardBeanEvent event) {
        WizardBean mywizard = getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft");
        CheckDestinationTextDisplayPanelBellano checkdestinationtextDisplayPanelBellano = (CheckDestinationTextDisplayPanelBellano)mywizard;
        text = "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.beInstalledInDir, " +
                "$P(displayName))";
        if(OS.isMacOSX()) {
            // The $P reference is resolved first because the converter receives a literal path
            // string. A null result, which occurs when no service is available, falls back to the
            // unresolved $P(absoluteInstallLocation).
            String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
            text += "<blockquote>" + (HfsStyleAbsoluteInstallLocation != null ? HfsStyleAbsoluteInstallLocation : "$P(absoluteInstallLocation)") + "</blockquote>";
        }
        else {
            text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";
        }
        // The warning is added for ACTION_APPLY_HOTFIX with PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE,
        // or for ACTION_CHOOSE_ANOTHER while wronghotfixdestinationpanel is active.
        boolean toWriteOlderIFCInstallationWarning = false;
        // If no gsinstalledproductcheckpanel exists, the warning stays off.
        mywizard = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
        if (mywizard != null) {
            GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
            if (gsInstalledProductCheckPanel.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX) {
                if (gsInstalledProductCheckPanel.getProductStatus() == GSInstalledProductCheckPanel.PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE) {
                    toWriteOlderIFCInstallationWarning = true;
                }
            }
            else if (gsInstalledProductCheckPanel.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER) {
                mywizard = getWizardTree().findWizardBean("wronghotfixdestinationpanel");
                if (mywizard != null && mywizard.isActive()) {
                    toWriteOlderIFCInstallationWarning = true;
                }
            }
        }
        if (toWriteOlderIFCInstallationWarning) {
            text += "<br>";
            text += "$L(GR_Strings, HotfixSummaryPanelIFC.warning)";
        }
        // Replaces whatever text the panel held before.
        checkdestinationtextDisplayPanelBellano.setText(text);
    }

    public String getPartitionName() {
        // A ServiceException from either service makes the method return an empty string instead
        // of failing.
        try {
            FileService fileservice = (FileService)getService("fileService");
            String[] partitionNames = fileservice.getPartitionNames();
            ProductService productservice = (ProductService)getService("productService");
            String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
            return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
        }
        catch(ServiceException serviceexception) {
            return "";
        }
    }

    public String getPartitionName2() {
        String partitionName = getPartitionName();
        // When the partition name equals the resolved "/", the whole resolved install location is
        // returned instead of the bare root. An empty result from getPartitionName passes through
        // unchanged, since it does not equal "/".
        if(partitionName.equals(resolveString("/"))) {
            partitionName = resolveString("$P(absoluteInstallLocation)");
        }
        return partitionName;
    }

    private String toHfsStylePath(String path) {
        GSMacFileUtilsService mfService = null;
        try {
            // A lookup failure is logged and leaves mfService null. The method then returns null,
            // and execute falls back to the unresolved path.
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
        }
        catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
        }
        if(mfService != null) {
            return mfService.toHfsStylePath(path);
        }
        else {
            return null;
        }
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
        // An IOException from any step skips the steps after it in this block and is only logged.
        try {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            /* add GSServiceManager to the project */
            GSServiceManager.putClasses(support);
            support.putClass(OS.class.getName());
            // OS.isMacOSX is evaluated while the build runs, so the Mac file service is registered
            // only when the build runs on macOS.
            if(OS.isMacOSX()) {
                try {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                }
                catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }
}
