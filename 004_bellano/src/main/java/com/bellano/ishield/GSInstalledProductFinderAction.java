/*
 * Wraps a product finder as an installer wizard action. When executed, it gives the finder the
 * wizard services, the wizard tree and the service manager, then runs three searches in a fixed
 * order: really installed, only registered, then the general search. For each search it stores how
 * many products were found and the first one, and exposes them through getters that later beans
 * can read or override with the setters. When a bean with id "gslogall" is present, each search
 * result is also written to it. The build step registers the helper classes with the builder.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;

import java.io.IOException;

public class GSInstalledProductFinderAction extends WizardAction {
    
    /**
     * Set only by the finder constructor or by a subclass; while it is null, execute logs an error
     * and leaves every result field as it was.
     */
    protected GSInstalledProductFinder m_finder;
    /**
     * Each product field holds element 0 of its search's array, or null when that search returned
     * null or an empty array; the matching count field holds the array length, or 0.
     */
    protected GSInstalledProduct m_product;
    protected GSInstalledProduct m_realInstalledProduct;
    protected GSInstalledProduct m_onlyRegisteredProduct;
    protected int occurrenceFound;
    protected int realInstalledOccurrenceFound;
    protected int onlyRegisteredOccurrenceFound;
    
    /**
     * Leaves m_finder null, so execute does no search unless a subclass assigns a finder first.
     */
    protected GSInstalledProductFinderAction() {
    }
    
    protected GSInstalledProductFinderAction(GSInstalledProductFinder finder) {
        
        // never allow a null finder
        if (finder == null) {
            throw new IllegalArgumentException("Invalid installed product finder.");
        }
        
        m_finder = finder;
    }
    
    public GSInstalledProduct getProduct() {
        return m_product;
    }
    
    public void setProduct(GSInstalledProduct product) {
        m_product = product;
    }
    
    public GSInstalledProduct getRealInstalledProduct() {
        return m_realInstalledProduct;
    }
    
    public void setRealInstalledProduct(GSInstalledProduct realInstalledProduct) {
        m_realInstalledProduct = realInstalledProduct;
    }
    
    public GSInstalledProduct getOnlyRegisteredProduct() {
        return m_onlyRegisteredProduct;
    }
    
    public void setOnlyRegisteredProduct(GSInstalledProduct onlyRegisteredProduct) {
        m_onlyRegisteredProduct = onlyRegisteredProduct;
    }
    
    public int getOccurrenceFound() {
        return occurrenceFound;
    }
    
    public void setOccurrenceFound(int occurrenceFound) {
        this.occurrenceFound = occurrenceFound;
    }
    
    public int getRealInstalledOccurrenceFound() {
        return realInstalledOccurrenceFound;
    }
    
    public void setRealInstalledOccurrenceFound(int realInstalledOccurrenceFound) {
        this.realInstalledOccurrenceFound = realInstalledOccurrenceFound;
    }
    
    public int getOnlyRegisteredOccurrenceFound() {
        return onlyRegisteredOccurrenceFound;
    }
    
    public void setOnlyRegisteredOccurrenceFound(int onlyRegisteredOccurrenceFound) {
        this.onlyRegisteredOccurrenceFound = onlyRegisteredOccurrenceFound;
    }
    
    /**
     * Each helper class is handed to the builder support in turn. An IOException is logged and not
     * rethrown, so the build goes on, but any classes after the failing call in this list are not
     * registered.
     */
    public void build(com.installshield.wizard.WizardBuilderSupport support) {
        super.build(support);
        try {
            support.putClass(com.bellano.ishield.GSInstalledProduct.class.getName()); // GSInstalledProduct
            support.putClass(com.bellano.ishield.GSInstalledProductFinder.class.getName()); // GSInstalledProductFinder
            support.putClass(com.bellano.ishield.GSProductVersion.class.getName()); // GSProductVersion
            support.putClass(com.bellano.ishield.GSProductVersionComparator.class.getName()); // GSProductVersionComparator
            support.putClass(com.bellano.ishield.GSInstalledProductCheckPanel.class.getName()); // GSInstalledProductCheckPanel
        }  catch ( IOException ioex ) {
            logEvent( this, "err", ioex );
        }
        
    }
    

    /**
     * Searches run in this order and share the finder configured just above. Results are only
     * overwritten inside the non-null finder branch, so a missing finder keeps values from earlier
     * runs or from the setters.
     */
    public void execute(com.installshield.wizard.WizardBeanEvent event) {

        System.out.println("GSInstalledProductFinderAction.execute");

        GSLogAll    gsLogAll = null;
        com.installshield.wizard.WizardBean wizardBean = null;
        // The logging bean is optional; when no bean has this id, gsLogAll stays null and every
        // log call below is skipped.
        wizardBean = getWizardTree().findWizardBean("gslogall");
        if ( wizardBean != null ) {
            gsLogAll = (GSLogAll)wizardBean;
        }
        
        
        
        if (m_finder == null) {
            logEvent(this, "err", "Installed product finder is not specified.");
        } else {
            
            
            // give finder access to services
            m_finder.setServices(getServices());
            
            // give finder access to tree
            m_finder.setWizardTree(getWizardTree());
            
            m_finder.setStServices(getServices());
            
	    m_finder.setStGSServiceManager(GSServiceManager.getServiceManager());

            GSInstalledProduct[] productsRealInstalled = m_finder.searchRealInstalled();
            // Reset before testing the result, so a null or empty array leaves count 0 and product
            // null rather than values from an earlier execute.
            realInstalledOccurrenceFound = 0;
            m_realInstalledProduct = null;
            if ((productsRealInstalled != null) && (productsRealInstalled.length > 0)) {        
                realInstalledOccurrenceFound = productsRealInstalled.length;
                // For example, a search returning three products gives a count of 3 and keeps
                // products[0]; the other two are only counted.
                m_realInstalledProduct = productsRealInstalled[0];
            }
            if ( gsLogAll != null )
                gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") realInstalledProductOccurrenceFound: " + Integer.toString(realInstalledOccurrenceFound) );
            
            GSInstalledProduct[] productsOnlyRegistered = m_finder.searchOnlyRegistered();
            onlyRegisteredOccurrenceFound = 0;
            m_onlyRegisteredProduct = null;
            if ((productsOnlyRegistered != null)&&(productsOnlyRegistered.length>0)) {        
                onlyRegisteredOccurrenceFound = productsOnlyRegistered.length;
                m_onlyRegisteredProduct = productsOnlyRegistered[0];
            }
            if ( gsLogAll != null )
                gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") onlyRegisteredOccurrenceFound: " + Integer.toString(onlyRegisteredOccurrenceFound) );
            
        
            // invoke the finder
            GSInstalledProduct[] products = m_finder.search();
            // Same rule as the two searches above: count is the array length and the first element
            // becomes m_product, otherwise both are cleared in the else branch.
            if ((products != null)&&(products.length>0)) {
                
                occurrenceFound = products.length;
                
                // only the first one is considered
                System.out.println("Installed products found, selected: "+products[0]);
                m_product = products[0];
                
                if ( gsLogAll != null )
                    gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") installed products found, selected: "+products[0] );
            }
            else {
                
                // installed product not found
                System.out.println("Installed product not found.");
                m_product = null;
                occurrenceFound = 0;
                if ( gsLogAll != null )
                    gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") installed products not found." );
            }
        }
    }
}
