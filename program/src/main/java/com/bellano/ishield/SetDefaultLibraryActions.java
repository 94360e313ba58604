/*
 * Switches the product actions for the default library copy by handing this action, its panel id
 * and both configured action ids to the shared SetWorkEnvironmentActions.setActions, which holds
 * all the logic.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * Applies the choice of the default library panel ("defaultlibraryuserinputpanel"), as
 * SetWorkEnvironmentActions does for a work environment. The ids come from
 * SetDefaultLibraryUserInputPanelByComponent.
 */
public class SetDefaultLibraryActions extends WizardAction
{
	/**
	 * Both ids start as "", which is what setActions receives for any id the installer definition
	 * leaves unset.
	 */
	private String filesActionId = "";
	private String copyDefaultLibraryProductActionId = "";

	public void execute( WizardBeanEvent event )
	{
		// The copy action id goes before the files action id.
		SetWorkEnvironmentActions.setActions( this, "defaultlibraryuserinputpanel", 0, copyDefaultLibraryProductActionId, filesActionId );
	}

	public void build( WizardBuilderSupport support )
	{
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

	public void setCopyDefaultLibraryProductActionId( String copyDefaultLibraryProductActionId )
	{
		this.copyDefaultLibraryProductActionId = copyDefaultLibraryProductActionId;
	}
}
