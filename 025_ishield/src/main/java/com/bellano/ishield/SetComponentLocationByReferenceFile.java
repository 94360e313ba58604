/*
 * Looks for a file named referenceFile, compared ignoring case, anywhere under the resolved
 * absolute install location. If it finds one, the folder that holds it becomes the installLocation
 * of the product bean componentId in /product.xml. execute clears the shared referenceFileLocation
 * field, searchReferenceFile fills it by recursion, and execute then reads it back. build declares
 * the product service that execute fetches.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;

public class SetComponentLocationByReferenceFile extends com.installshield.wizard.WizardAction {
    
    private String componentId = "";
    private String referenceFile = "";
    private String referenceFileLocation = "";

	public void execute(WizardBeanEvent event)
	{
    	// The recursion only ever sets this field, and a non-empty value is what stops the search,
    	// so it must be cleared before each run or an earlier result would be reused.
    	referenceFileLocation = "";
	    String installLocation = resolveString("$P(absoluteInstallLocation)");
	    
        searchReferenceFile(installLocation);
        
        if (referenceFileLocation.length() > 0)
        {
            File temp = new File(referenceFileLocation);
			// Stores the matched folder as an absolute path before writing it to the product bean.
			referenceFileLocation = temp.getAbsolutePath();

            try
            {
                // A service failure is logged, and the install location keeps its previous value.
                ProductService ps = (ProductService)getService("productService");
                String tempstring = (String)ps.getProductBeanProperty("/product.xml", componentId, "installLocation");

                ps.setProductBeanProperty("/product.xml", componentId, "installLocation", referenceFileLocation);
                
                tempstring = (String)ps.getProductBeanProperty("/product.xml", componentId, "installLocation");
            }
            catch (com.installshield.wizard.service.ServiceException e)
            {
                logEvent(this, "err", e);
            }
        }
	}
	
	/**
	 * Walks depth-first in the order listFiles returns, and the first matching file wins. Only
	 * files are compared by name; every other entry is searched into.
	 */
	private void searchReferenceFile(String path) {
	    File folder = new File(path);
	    File[] items = folder.listFiles();
	    // listFiles returns null for unreadable or missing folders
	    if (items == null) {
	        return;
	    }
	    int itemsNum = items.length;
	    
	    for (int i = 0; i < itemsNum; i++) {
	        String name = items[i].getName();
	        
	        if (items[i].isFile()) {
	            if (name.compareToIgnoreCase(referenceFile) == 0) {
	                referenceFileLocation = path;
	                
	                return;
	            }
	        } else {
                searchReferenceFile(path + '/' + name);
                
                // Once any deeper call has set the location, every level returns at once without
                // scanning its remaining entries.
                if (referenceFileLocation.length() > 0) {
                    return;
                }
	        }
	    }
    }

	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		support.putRequiredService("productService");
	}
	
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
}
