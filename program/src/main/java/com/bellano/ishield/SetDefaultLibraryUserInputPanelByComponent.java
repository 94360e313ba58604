package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

/**
 * Wizard action class to pass the component id and action ids to "setdefaultlibraryuserinputpanel" and "setdefaultlibraryactions" when a component is selected to install
 */
public class SetDefaultLibraryUserInputPanelByComponent extends WizardAction {
    
    /**
     * String Id of the component which selected state is monitored.
     */
    private String componentId = "";
    /**
     * This is passed on to "setdefaultlibraryactions" through setFilesActionId.
     */
    private String filesActionId = "";
    private String copyDefaultLibraryProductActionId = "";
    
    /**
     * Method for passing the component id and action ids to "setdefaultlibraryuserinputpanel" and "setdefaultlibraryactions" if the component is selected to install
     */
    public void execute(WizardBeanEvent event) {
        // Nothing is passed to either bean unless the component qualifies.
        if ( !isComponentSelectedToInstall() )
            return;
        
        WizardBean wizardBean = getWizardTree().findWizardBean("setdefaultlibraryuserinputpanel");
        SetDefaultLibraryUserInputPanel setDefaultLibraryUserInputPanel = (SetDefaultLibraryUserInputPanel)wizardBean;
        setDefaultLibraryUserInputPanel.setComponentId(componentId);
        
        wizardBean = getWizardTree().findWizardBean("setdefaultlibraryactions");
        SetDefaultLibraryActions setDefaultLibraryActions = (SetDefaultLibraryActions)wizardBean;
        setDefaultLibraryActions.setCopyDefaultLibraryProductActionId(copyDefaultLibraryProductActionId);
        setDefaultLibraryActions.setFilesActionId(filesActionId);
    }
    
    
    
    /**
     * Returns true only when the component is active, not yet installed, a direct child of a
     * ProductFeature, and that feature is both visible and active. The checks run in this order,
     * and the first failing one returns false.
     */
    private boolean isComponentSelectedToInstall()
    {
        try {
            ProductService ps = (ProductService) super.getService( "productService" );
            
            Boolean Active = (Boolean) ps.getProductBeanProperty( "/product.xml", componentId, "active" );
            if ( ! Active.booleanValue() )
                return false;
            
            Boolean Installed = (Boolean) ps.getProductBeanProperty( "/product.xml", componentId, "installed" );
            // An already installed component does not qualify.
            if ( Installed.booleanValue() )
                return false;
            
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean b = t.getBean(componentId);
            // Only the direct parent is checked, so a component nested deeper than the first level
            // inside a feature is rejected.
            ProductBean parent =t.getParent(b);
            
            /* Check if this component is first-level component inside a feature */
            if ( !( parent instanceof ProductFeature ) )
                return false;
            
            /* Check if parent feature is visible and active */
            String parentFeatureID = parent.getBeanId();
            // The bean id here is the parent feature's, not the component's.
            Boolean featureVisible = (Boolean) ps.getProductBeanProperty("/product.xml", parentFeatureID,"visible");
            if ( !featureVisible.booleanValue() )
                return false;
            
            Boolean featureActive = (Boolean) ps.getProductBeanProperty("/product.xml", parentFeatureID, "active");
            if ( ! featureActive.booleanValue() )
                return false;
            
        } catch (ServiceException e) {
            // Any product service failure counts as not selected.
            return false;
        }
        
        
        return true;
    }
    
    //~ Build  *******************************************************************************
    
    public void build( WizardBuilderSupport support ) {
        // Declares productService so that isComponentSelectedToInstall can obtain it.
        support.putRequiredService( "productService" );
    }
    
    //~ Getters / Setters ********************************************************************
    
    /**
     * Sets the String Id of the component which selected state is monitored.
     *
     * @param componentId String Id of one component in the setup, e.g "$P(/product.xml,obj.base)"
     */
    public void setComponentId( String componentId ) {
        this.componentId = componentId;
    }
    
    public String getComponentId() {
        return this.componentId;
    }
    
    public void setFilesActionId( String filesActionId ) {
        this.filesActionId = filesActionId;
    }
    
    public String getFilesActionId() {
        return this.filesActionId;
    }
    
    public void setCopyDefaultLibraryProductActionId( String copyDefaultLibraryProductActionId ) {
        this.copyDefaultLibraryProductActionId = copyDefaultLibraryProductActionId;
    }
    
    public String getCopyDefaultLibraryProductActionId() {
        return this.copyDefaultLibraryProductActionId;
    }
    
    
}
