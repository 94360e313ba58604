/*
 * Forwards a component id and two action ids to the translators panel and its action bean, but
 * only when that component is about to be installed. execute checks isComponentSelectedToInstall
 * first and, on false, returns without touching either bean. The panel is looked up as
 * settranslatorsuserinputpanel and the actions as settranslatorsactions. The ids stored here come
 * from the setters.
 */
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

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
    Worker class for the SetTranslatorsUserInputPanel: passes the component and action ids
    to the panel and its actions when the component is to be installed
 */
public class SetTranslatorsUserInputPanelByComponent extends WizardAction
{
	/**
	 * Id in /product.xml, used both for the install check and as the value handed to the panel.
	 */
	private String componentId = "";
	private String filesActionId = "";
	/**
	 * Handed on unchanged to the settranslatorsactions bean; never resolved or checked here.
	 */
	private String copyTranslatorsProductActionId = "";

	public SetTranslatorsUserInputPanelByComponent()
	{
	}

	public void execute(WizardBeanEvent event)
	{
		if (!isComponentSelectedToInstall())
			return;

		// The cast assumes the bean with this id is a SetTranslatorsUserInputPanel; a bean of
		// another type makes the cast throw.
		WizardBean wizardBean = getWizardTree().findWizardBean("settranslatorsuserinputpanel");
		SetTranslatorsUserInputPanel setTranslatorsUserInputPanel = (SetTranslatorsUserInputPanel)wizardBean;
		setTranslatorsUserInputPanel.setComponentId(componentId);

		wizardBean = getWizardTree().findWizardBean("settranslatorsactions");
		SetTranslatorsActions setTranslatorsActions = (SetTranslatorsActions)wizardBean;
		setTranslatorsActions.setCopyTranslatorsProductActionId(copyTranslatorsProductActionId);
		setTranslatorsActions.setFilesActionId(filesActionId);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Determines whether the component is to be installed or not
	private boolean isComponentSelectedToInstall()
	{
		// Returns false for a component that is active but already installed. It also returns
		// false when the component's parent is not a feature, or the parent feature is hidden or
		// inactive.
		try
		{
			ProductService productService = (ProductService)getService("productService");
			Boolean active = (Boolean)productService.getProductBeanProperty("/product.xml", componentId, "active");
			if (!active.booleanValue())
				return false;

			Boolean installed = (Boolean)productService.getProductBeanProperty("/product.xml", componentId, "installed");
			if (installed.booleanValue())
				return false;

			ProductTree tree = productService.getSoftwareObjectTree( "/product.xml", null );
			ProductBean bean = tree.getBean( componentId );
			ProductBean parent = tree.getParent( bean );
			// A null parent also fails this test.
			if (!(parent instanceof ProductFeature))
				return false;

			String parentFeatureID = parent.getBeanId(); 
			
			Boolean featureVisible = (Boolean)productService.getProductBeanProperty("/product.xml", parentFeatureID, "visible");
			if (!featureVisible.booleanValue())
				return false;

			Boolean featureActive = (Boolean)productService.getProductBeanProperty("/product.xml", parentFeatureID, "active");
			if (!featureActive.booleanValue())
				return false;

			return true;
		}
		catch(ServiceException ex) {}

		return false;
	}

	/**
	 * Registers productService as required, which isComponentSelectedToInstall relies on.
	 */
	public void build( WizardBuilderSupport support ) 
	{
		support.putRequiredService("productService");
	}

	public void setComponentId( String componentId )
	{
		this.componentId = componentId;
	}

	public String getComponentId()
	{
		return componentId;
	}

	public void setFilesActionId( String filesActionId )
	{
		this.filesActionId = filesActionId;
	}

	public String getFilesActionId()
	{
		return filesActionId;
	}

	public void setCopyTranslatorsProductActionId( String copyTranslatorsProductActionId )
	{
		this.copyTranslatorsProductActionId = copyTranslatorsProductActionId;
	}

	public String getCopyTranslatorsProductActionId()
	{
		return copyTranslatorsProductActionId;
	}
}
