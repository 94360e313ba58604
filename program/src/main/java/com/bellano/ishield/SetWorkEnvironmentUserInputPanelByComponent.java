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
 * Wizard action that acts only when the component is chosen for a fresh install, then passes its
 * configured IDs and defaults on to three other wizard beans.
 */
public class SetWorkEnvironmentUserInputPanelByComponent extends WizardAction {
	
	private String setWorkEnvironmentUserInputPanelWizardActionId=""; // SetWorkEnvironmentUserInputPanel wizard bean's ID
	private String setWorkEnvironmentActionsWizardActionId=""; // SetWorkEnvironmentActions wizard bean's ID
	private String workEnvironmentUserInputPanelId=""; // WorkEnvironmentUserInputPanel wizard panel's ID
	private String componentId=""; // Represents the ID of the product tree item for which working with current user settings and working with default settings is valid.
	
	// Defaults handed over to the WorkEnvironmentUserInputPanel.
	private String[] bellanoDefaults = new String[0];
	
	private String filesActionId="";
	private String copyWorkEnvironmentProductActionId=""; // CopyWorkEnvironmentProduct wizard bean's ID

	/**
	 * Nothing is passed on unless the component check passes. Each ID must name a bean of the
	 * class it is cast to; otherwise the cast throws ClassCastException.
	 */
	public void execute(WizardBeanEvent evt) {
		if (!isComponentSelectedToInstall()) {
			return;
		}

		WizardBean bean=getWizardTree().findWizardBean(setWorkEnvironmentUserInputPanelWizardActionId);
		SetWorkEnvironmentUserInputPanel setWorkEnvironmentUserInputPanelWizardAction = (SetWorkEnvironmentUserInputPanel) bean;
		setWorkEnvironmentUserInputPanelWizardAction.setComponentId(componentId);

		bean=getWizardTree().findWizardBean(workEnvironmentUserInputPanelId);
		WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel=(WorkEnvironmentUserInputPanel) bean;
		workEnvironmentUserInputPanel.setBellanoDefaults(bellanoDefaults);
		
		bean=getWizardTree().findWizardBean(setWorkEnvironmentActionsWizardActionId);
		SetWorkEnvironmentActions setWorkEnvironmentActions=(SetWorkEnvironmentActions) bean;
		setWorkEnvironmentActions.setCopyWorkEnvironmentProductActionId(copyWorkEnvironmentProductActionId);
		setWorkEnvironmentActions.setFilesActionId(filesActionId);
		setWorkEnvironmentActions.setWorkEnvironmentUserInputPanelId(workEnvironmentUserInputPanelId);
	}
	
	// Returns true only if the component, for which working with current user settings and
	// working with default settings are valid, is selected to do the install at the moment.
	private boolean isComponentSelectedToInstall() {
		try {
			ProductService productService= (ProductService) getService("productService");
			
			// Check whether the user selected the component to do the install in the component selection panel:
			Boolean activeProp=(Boolean) productService.getProductBeanProperty("/product.xml", componentId, "active");
			if (!activeProp.booleanValue()) {
				return false;
			}
			// A component that is already installed counts as not selected, so nothing is handed
			// over in that case.
			Boolean installedProp=(Boolean) productService.getProductBeanProperty("/product.xml", componentId, "installed");
			if (installedProp.booleanValue()) {
				return false;
			}
			
			ProductTree productTree = productService.getSoftwareObjectTree("/product.xml", null);
			ProductBean pBean=productTree.getBean(componentId);
			ProductBean parentBean=productTree.getParent(pBean);
			// A component whose parent is not a ProductFeature is never treated as selected.
			if (!(parentBean instanceof ProductFeature)) {
				return false;
			}
			String parentFeatureID=parentBean.getBeanId();

			// Check that the parent feature is visible and active.
			// Further ancestor features and enabling conditions are not checked.
			Boolean visibleProp=(Boolean) productService.getProductBeanProperty("/product.xml", parentFeatureID, "visible");
			if (!visibleProp.booleanValue()) {
				return false;
			}
			activeProp=(Boolean) productService.getProductBeanProperty("/product.xml", parentFeatureID, "active");
			if (!activeProp.booleanValue()) {
				return false;
			}
		}
		catch (ServiceException se) {
			return false; // We cannot check the condition; treat the component as not selected.
		}
		return true;
	}

	/**
	 * Registers productService so that getService("productService") in
	 * isComponentSelectedToInstall can find it at run time.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
	}


	////////////////////
	// Bean properties
	////////////////////

	// The SetWorkEnvironmentUserInputPanel wizard bean's ID
	public void setSetWorkEnvironmentUserInputPanelWizardActionId(String setWorkEnvironmentUserInputPanelWizardActionId) {
		this.setWorkEnvironmentUserInputPanelWizardActionId=setWorkEnvironmentUserInputPanelWizardActionId;
	}
	public String getSetWorkEnvironmentUserInputPanelWizardActionId() {
		return setWorkEnvironmentUserInputPanelWizardActionId;
	}
	
	// The SetWorkEnvironmentActions wizard bean's ID
	public void setSetWorkEnvironmentActionsWizardActionId(String setWorkEnvironmentActionsWizardActionId) {
		this.setWorkEnvironmentActionsWizardActionId=setWorkEnvironmentActionsWizardActionId;
	}
	public String getSetWorkEnvironmentActionsWizardActionId() {
		return setWorkEnvironmentActionsWizardActionId;
	}


	// The id of the WorkEnvironmentUserInputPanel wizard panel
	public void setWorkEnvironmentUserInputPanelId(String workEnvironmentUserInputPanelId) {
		this.workEnvironmentUserInputPanelId=workEnvironmentUserInputPanelId;
	}
	public String getWorkEnvironmentUserInputPanelId() {
		return workEnvironmentUserInputPanelId;
	}

	// Represents the ID of the product tree item for which working with current user settings and working with default settings is valid.
	public void setComponentId(String componentId) {
		this.componentId=componentId;
	}
	public String getComponentId() {
		return componentId;
	}

	// Defaults handed over to the WorkEnvironmentUserInputPanel.
	public String[] getBellanoDefaults() { return bellanoDefaults; }
	/**
	 * The array is stored as given, not copied, and execute hands this same reference on.
	 */
	public void setBellanoDefaults(String[] newList) { bellanoDefaults = newList; }
	
	// Files action id handed over to the SetWorkEnvironmentActions wizard bean.
	public void setFilesActionId(String filesActionId) { this.filesActionId=filesActionId; }
	public String getFilesActionId() { return filesActionId; }

	// CopyWorkEnvironmentProduct wizard bean's id
	public void setCopyWorkEnvironmentProductActionId(String copyWorkEnvironmentProductActionId) { this.copyWorkEnvironmentProductActionId=copyWorkEnvironmentProductActionId; }
	public String getCopyWorkEnvironmentProductActionId() { return copyWorkEnvironmentProductActionId; }
}
