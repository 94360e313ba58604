/*
 * Checks after installation that a configured list of files exists under a component's install
 * location, and reports the ones that are missing. execute reads from /product.xml, through the
 * product service, whether the feature and the component are active, whether the component is
 * installed, and where it is installed. It checks nothing unless all three flags are true. Each
 * missing path is added to the first field of a finish panel, and that panel is activated, along
 * with an optional action bean. When a log bean is present, each file's result is logged, and
 * build declares productService so it can be fetched at run time.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;

public class CheckInstalledComponentFiles extends AsynchronousWizardAction {
	

    /**
     * Passed through resolveString before the file loop, so it may hold resolvable placeholders;
     * it becomes the wizard's status text while the files are checked.
     */
    private String   description;
    
    private String componentBeanId = "";
    private String featureBeanId = "";
    /**
     * Paths relative to the component's install location; the empty default makes the loop check
     * nothing.
     */
    private String[] files = new String[0];
	
    
    public CheckInstalledComponentFiles() {
        description = "";
    }
    
    public void execute(WizardBeanEvent event) {
    	// The log bean is optional; every later use of gslog is guarded against null.
    	WizardBean logallbean = getWizardTree().findWizardBean("gslogall");
    	GSLogAll gslog = null;
    	if (logallbean != null)
    		gslog = (GSLogAll) logallbean;

    	// This panel is cast without a null test and is written to both for missing files and for
    	// service errors.
    	WizardBean missingfilespanelbean = getWizardTree().findWizardBean("missinginstalledfilesfinishuserinputpanelgraphisoft");
    	FinishUserInputPanelBellano missingfilespanel = (FinishUserInputPanelBellano) missingfilespanelbean;
    	
    	WizardBean missingfilescreatorcheckfilesbean = getWizardTree().findWizardBean("createcalledinstallationcheckingfilesfailedfilewizardaction");
    	CreateCalledInstallationCheckingFilesFailedFileWizardAction missingfilescreatorcheckfiles = null;
    	if (missingfilescreatorcheckfilesbean != null)
    		missingfilescreatorcheckfiles = (CreateCalledInstallationCheckingFilesFailedFileWizardAction) missingfilescreatorcheckfilesbean;
    	
    	try {
        	ProductService ps = (ProductService) getService("productService");
            Boolean selectedfeature = (Boolean) ps.getProductBeanProperty("/product.xml", featureBeanId, "active");
            Boolean selectedcomponent = (Boolean) ps.getProductBeanProperty("/product.xml", componentBeanId, "active");

            String installLocation = (String) ps.getProductBeanProperty("/product.xml", componentBeanId, "installLocation");
            Boolean installed = (Boolean) ps.getProductBeanProperty("/product.xml", componentBeanId, "installed");
            
            // Returns before the status text changes when the feature or component is deselected
            // or the component is not installed.
            if (!selectedfeature.booleanValue() || !selectedcomponent.booleanValue() || !installed.booleanValue())
            	return;
        	
    		getState().setStatusDescription(resolveString(description));
    		
    		for (int i = 0; i < files.length; i++) {
    			// The joined path is installLocation, a slash and the entry; for example,
    			// "/opt/app" and "bin/tool" give "/opt/app/bin/tool".
    			File file = new File(installLocation + "/" + files[i]);
    			if (!file.exists()) {
					if (gslog != null)
						gslog.log("CheckInstalledComponentFiles (Id: " + getBeanId() + "): " + file.getAbsolutePath() + " does not exist.");

					// Each missing file adds an indented line to the first field; "Missing:" with
					// /a and /b absent becomes "Missing:\n    /a\n    /b", and setFields writes
					// the array back.
					UserInputField fields[] = missingfilespanel.getFields();
					String value = fields[0].getValue();
					value += "\n    " + file.getAbsolutePath();
					fields[0].setValue(value);
					missingfilespanel.setFields(fields);

	            	missingfilespanel.setActive(true);
					if (missingfilescreatorcheckfiles != null)
						missingfilescreatorcheckfiles.setActive(true);
					
					fields = missingfilespanel.getFields();
					value = fields[0].getValue();
    			} else {
					if (gslog != null)
						gslog.log("CheckInstalledComponentFiles (Id: " + getBeanId() + "): " + file.getAbsolutePath() + " exists.");
    			}
    		}

        } catch (ServiceException e) {
        	// If the product service fails, the error is logged and shown on the finish panel.
        	if (gslog != null)
        		gslog.log("CheckInstalledComponentFiles (Id: " + getBeanId() + "): product service error: " + e.getMessage());
        	// Shows the service error text on the same panel field and activates the same beans as
        	// a missing file does.
        	UserInputField fields[] = missingfilespanel.getFields();
        	fields[0].setValue(fields[0].getValue() + "\n    " + e.getMessage());
        	missingfilespanel.setFields(fields);
        	missingfilespanel.setActive(true);
        	if (missingfilescreatorcheckfiles != null)
        		missingfilescreatorcheckfiles.setActive(true);
        	return;
        }    	
    }

    public void build(WizardBuilderSupport support) {
    	// Declaring the service at build time lets getService("productService") in execute
    	// succeed; the progress renderer, if set, is built too.
    	support.putRequiredService("productService");
        if (getProgressRenderer() != null) {
            getProgressRenderer().build(support);
        }
    }

    
    public void setFeatureBeanId(String featureBeanId) {
        this.featureBeanId = featureBeanId;
    }
    public String getFeatureBeanId() {
        return featureBeanId;
    }
    
    public void setComponentBeanId(String componentBeanId) {
        this.componentBeanId = componentBeanId;
    }
    public String getComponentBeanId() {
        return componentBeanId;
    }
    
    public String[] getFiles() {
		return files;
	}
	public void setFiles(String[] files) {
		this.files = files;
	}


	public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

}
