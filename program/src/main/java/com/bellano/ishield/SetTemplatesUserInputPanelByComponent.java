/*
 * When a configured component is set to be installed, passes its ID to the
 * "settemplatesuserinputpanel" bean and passes the files and copy-templates action IDs to the
 * "settemplatesactions" bean. The selection test is a static helper that reads bean properties of
 * "/product.xml" through the product service, which build declares as required. The three IDs are
 * plain properties that default to empty strings and are expected to be set before execute runs.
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

public class SetTemplatesUserInputPanelByComponent extends WizardAction
{
	private String componentId = "";
	private String filesActionId = "";
	private String copyTemplatesProductActionId = "";

	public void execute( WizardBeanEvent event )
	{
		// The early return leaves the panel and the actions holding whatever values they had
		// before, so they get no update for a deselected or already installed component.
		if( !isComponentSelectedToInstall( this, componentId ) )
			return;
		
		WizardBean wizardBean;
		
		wizardBean = getWizardTree().findWizardBean( "settemplatesuserinputpanel" );
		SetTemplatesUserInputPanel setTemplatesUserInputPanel = (SetTemplatesUserInputPanel) wizardBean;
		setTemplatesUserInputPanel.setComponentId( componentId );

		wizardBean = getWizardTree().findWizardBean( "settemplatesactions" );
		SetTemplatesActions setTemplatesActions = (SetTemplatesActions) wizardBean;
		setTemplatesActions.setCopyTemplatesProductActionId( copyTemplatesProductActionId );
		setTemplatesActions.setFilesActionId( filesActionId );
	}

	/**
	 * Returns true only if the component is active and not yet installed, and its direct parent is
	 * a ProductFeature that is both visible and active. Any ServiceException counts as not
	 * selected. SetTemplatesUserInputPanel asks the same before it shows the templates panel.
	 */
	static boolean isComponentSelectedToInstall( WizardAction action, String componentId )
	{
		try
		{		
			ProductService ps = (ProductService) action.getService( "productService" );

			Boolean Active = (Boolean) ps.getProductBeanProperty( "/product.xml", componentId, "active" );
			if( !Active.booleanValue() )
				return false;

			Boolean Installed = (Boolean) ps.getProductBeanProperty( "/product.xml", componentId, "installed" );
			if( Installed.booleanValue() )
				return false;

			// The software object tree is read only to find the component's direct parent; a
			// component whose parent is not a ProductFeature is rejected.
			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			
			ProductBean b = t.getBean( componentId );
			ProductBean parent = t.getParent( b );
			if( !( parent instanceof ProductFeature ) )
				return false;

			String parentFeatureID = parent.getBeanId();

			// Visibility is checked before activity, and either false value ends the test, so a
			// hidden or inactive feature makes its component count as not selected.
			Boolean featureVisible = (Boolean) ps.getProductBeanProperty( "/product.xml", parentFeatureID, "visible" );
			if( !featureVisible.booleanValue() )
				return false;

			Boolean featureActive = (Boolean) ps.getProductBeanProperty( "/product.xml", parentFeatureID, "active" );
			if( !featureActive.booleanValue() )
				return false;
		}
		catch( ServiceException e )
		{	
			return false;
		}

		return true;
	}
	
	public void build( WizardBuilderSupport support )
	{
		// Declaring the product service here makes it available to getService in the selection
		// test at run time.
		support.putRequiredService( "productService" );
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
	
	public void setCopyTemplatesProductActionId( String copyTemplatesProductActionId )
	{
		this.copyTemplatesProductActionId = copyTemplatesProductActionId;
	}
	
	public String getCopyTemplatesProductActionId()
	{ 
		return copyTemplatesProductActionId;
	}
}
