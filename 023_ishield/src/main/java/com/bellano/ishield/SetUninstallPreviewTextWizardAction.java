/*
 * Builds the HTML shown on the uninstall preview text panel. The message has four parts: a
 * localized line naming the product, the install location in a blockquote, a second localized
 * line, and a blockquote that lists installed, visible features. It is built up in the text field:
 * execute starts it, getFeatures opens /product.xml and hands the root to ReadChildren, which
 * appends feature names, and execute then closes the blockquote and passes the whole string to the
 * panel. The shared featureListed flag decides whether a <br> goes before each name, so it must be
 * reset before every walk. On Mac OS X the location is converted to an HFS-style path through a
 * service that build bundles only on that platform.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;

public class SetUninstallPreviewTextWizardAction extends WizardAction
{
    /**
     * Working buffer for the panel message. Each execute call reassigns it before anything is
     * appended.
     */
    private String text;
    /**
     * Stays false until the first feature name is appended; each later name is preceded by <br>.
     */
    private boolean featureListed = false;
    public void execute(WizardBeanEvent event)
    {
        //Setup Java Log Subsystem
        GSLogAll gsLogAll = null;
        WizardBean mywizardLog = getWizardTree().findWizardBean("gslogall");
        if (mywizardLog != null)
            gsLogAll = (GSLogAll)mywizardLog;
        if (gsLogAll != null)
            gsLogAll.log("SetUninstallPreviewTextWizardAction (" + getBeanId() + ")");
    
        WizardBean  mywizard = getWizardTree().findWizardBean("uninstallpreviewtextdisplaypanelgraphisoft");
        TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano)mywizard;

        // The $L and $P expressions are written into the text unresolved. Only the Mac branch
        // below resolves the location here.
        text = "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.beUninstalledFromDir, $P(displayName))";

        // On Mac OS X the location must be a real path before toHfsStylePath can convert it, so it
        // is resolved first; elsewhere the $P expression is left in the text.
        if(OS.isMacOSX())
        {
            String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
            text += "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";    
        }    
        else
        {
            text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";
        }    
        text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";        
        text += "<blockquote>";
        // Resetting the flag stops a second run of execute from starting the feature list with
        // <br> carried over from the previous run.
        featureListed = false;
        getFeatures();
        text += "</blockquote>";             
            
        textDisplayPanelBellano.setText(text);
    }    
   
    public void getFeatures()
    {
        try 
        {
            ProductService ps = (ProductService) getService(ProductService.NAME);
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
            // The root itself is never listed; the walk starts at its children with an empty
            // indent.
            ReadChildren(ps, t, root, "");
        } 
        catch (ServiceException e) 
        {
            // On failure the feature blockquote stays empty, but execute still finishes and sets
            // the text on the panel.
            logEvent(this, "err", e);
        }    
    } 

    /**
     * Depth-first walk in child order. Children of the root get indent "", and each deeper level
     * adds three "&nbsp;". The walk also descends through non-features and through hidden or
     * uninstalled features, so their visible installed children are still listed.
     */
    public void ReadChildren(ProductService ps, ProductTree t, ProductBean root, String indent)
    {
        int c = t.getChildCount(root);
        
        for (int i = 0; i < c; i++) 
        {
            ProductBean b = t.getChild(root, i);           
            
            if(b instanceof ProductFeature)
            {
                String beanId = b.getBeanId();
                if(b instanceof ProductFeature)
                {
                   
                    try
                    {
                        // A ServiceException skips this feature and its children; later siblings
                        // are still listed.
                        Boolean Visible = (Boolean) ps.getProductBeanProperty("/product.xml", beanId, "visible");                        
                        if(Visible)
                        {
                            Boolean Installed = (Boolean) ps.getProductBeanProperty("/product.xml", beanId, "installed");
                            if(Installed)
                            {
                                String featureLocalizedName = (String) ps.getProductBeanProperty("/product.xml", beanId, "localizedDisplayName");
                                // Example: top-level features A and B, with C under A, produce
                                // "A<br>&nbsp;&nbsp;&nbsp;C<br>B", because C is appended during
                                // the recursion into A, before B is reached.
                                if(featureListed==false)
                                    featureListed = true;
                                else
                                    text += "<br>";
                                    
                                text += indent + featureLocalizedName;                                
                            }
                        }
                    }
                    catch (ServiceException e) 
                    {
                        logEvent(this, "err", e);
                        continue;
                    }    
            
                }
            }
            ReadChildren(ps, t, b, indent + "&nbsp;&nbsp;&nbsp;");
        }
    }

    /**
     * Returns the partition from the file service's list that holds the product's absolute install
     * location, or "" when any of the service calls throws a ServiceException.
     */
    public String getPartitionName()
    {
        try
        {
            FileService fileservice = (FileService)getService(FileService.NAME);
            String[] partitionNames = fileservice.getPartitionNames();    
            
            ProductService productservice = (ProductService)getService(ProductService.NAME);
            String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");    
            return fileservice.getPartitionName( absoluteInstallLocation, partitionNames );
        }
        catch (ServiceException e)
        {
            return "";
        }        
    }
    
    /**
     * Falls back to the install location itself when the partition equals the resolved "/" root.
     * Otherwise it returns getPartitionName's result unchanged, including "" after a failure.
     */
    public String getPartitionName2()
    {
        String partitionName = getPartitionName();
        if(partitionName.equals(resolveString("/")))
            partitionName = resolveString("$P(absoluteInstallLocation)");       
        
        return partitionName;
    }
    
    /**
     * Returns the path unchanged when GSMacFileUtilsService cannot be obtained; the error is
     * logged.
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;
        try 
        {
             mfService = (GSMacFileUtilsService)
                GSServiceManager.getServiceManager().getService(
                    GSMacFileUtilsService.class.getName(), this);
        } 
        catch (GSServiceException gssex) 
        {
            logEvent(this, "err", gssex);
        }
        if(mfService != null)
        {
            return mfService.toHfsStylePath(path);
        }
        return path;
    }
    /**
     * Bundles the services, resource bundles and helper classes that execute relies on. The Mac
     * file utility service is added only when the build itself runs on Mac OS X. An IOException is
     * logged, and any bundling steps after the failing call are skipped.
     */
    public void build(WizardBuilderSupport support)
    {
        support.putRequiredService(ProductService.NAME);      
        support.putRequiredService(FileService.NAME);
        try 
        {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses( support );
            support.putClass( OS.class.getName() );            
            if(OS.isMacOSX())
            {
                try 
                {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                } 
                catch (GSServiceException gssex)
                {
                    logEvent(this,"err",gssex);
                } 
            }
        } 
        catch (IOException ioex)
        {
            logEvent(this,"err",ioex);
        } 
    }
}
