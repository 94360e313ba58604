package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

/**
 * Applies the choice of the templates panel: with "factory" the company's templates are copied
 * (copy templates product action active) instead of the product's own (files action inactive);
 * otherwise the other way round. The action ids come from SetTemplatesUserInputPanelByComponent.
 */
public class SetTemplatesActions extends WizardAction
{
	private String filesActionId = "";
	private String copyTemplatesProductActionId = "";

	public void execute( WizardBeanEvent event )
	{
		// Nothing was handed over when the component is not going to be installed.
		if( copyTemplatesProductActionId.length() == 0 )
			return;

		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) getWizardTree().findWizardBean( "templatesuserinputpanel" );
		boolean factory = userInputPanelBellano.isActive() && "factory".equals( userInputPanelBellano.getFields()[0].getValue() );
		try
		{
			ProductService ps = (ProductService) getService( "productService" );
			ps.setProductBeanProperty( "/product.xml", copyTemplatesProductActionId, "active", factory ? "True" : "False" );
			if( filesActionId.length() > 0 )
				ps.setProductBeanProperty( "/product.xml", filesActionId, "active", factory ? "False" : "True" );
		}
		catch( ServiceException e )
		{
			logEvent( this, "err", e );
		}
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
	}

	public void setFilesActionId( String filesActionId )
	{
		this.filesActionId = filesActionId;
	}

	public void setCopyTemplatesProductActionId( String copyTemplatesProductActionId )
	{
		this.copyTemplatesProductActionId = copyTemplatesProductActionId;
	}
}
