/*
 * Passes the translator list XML choice to SetWorkEnvironmentActions.setActions with this action,
 * the panel id and both product action ids, and adds no logic of its own.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * Applies the choice of the translator list panel ("translatorlistxmluserinputpanel"), as
 * SetWorkEnvironmentActions does for a work environment. The ids come from
 * SetTranslatorListXmlUserInputPanelByComponent.
 */
public class SetTranslatorListXmlActions extends WizardAction
{
	private String filesActionId = "";
	/**
	 * Written only by its setter; unlike filesActionId it has no getter.
	 */
	private String copyTranslatorListXmlProductActionId = "";

	public void execute( WizardBeanEvent event )
	{
		SetWorkEnvironmentActions.setActions( this, "translatorlistxmluserinputpanel", 0, copyTranslatorListXmlProductActionId, filesActionId );
	}

	public void build( WizardBuilderSupport support )
	{
		// Declares productService as required by this bean; it is the service SetTemplatesActions
		// uses to set a product action's active property.
		support.putRequiredService( "productService" );
	}

	public void setFilesActionId( String filesActionId )
	{
		this.filesActionId = filesActionId;
	}

	public String getFilesActionId()
	{
		return filesActionId;
	}

	public void setCopyTranslatorListXmlProductActionId( String copyTranslatorListXmlProductActionId )
	{
		this.copyTranslatorListXmlProductActionId = copyTranslatorListXmlProductActionId;
	}
}
