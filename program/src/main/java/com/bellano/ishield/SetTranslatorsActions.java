/*
 * Passes the translators panel choice to the shared SetWorkEnvironmentActions.setActions, so this
 * class and the default library and translator list classes differ only in panel id and property
 * names.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * Applies the choice of the translators panel ("translatorsuserinputpanel"), as
 * SetWorkEnvironmentActions does for a work environment. The ids come from
 * SetTranslatorsUserInputPanelByComponent.
 */
public class SetTranslatorsActions extends WizardAction
{
	/**
	 * Both default to "", so an id missing from the installer definition reaches setActions as an
	 * empty string.
	 */
	private String filesActionId = "";
	private String copyTranslatorsProductActionId = "";

	public void execute( WizardBeanEvent event )
	{
		// The argument order matches the other two classes: the copy action id first, then the
		// files action id.
		SetWorkEnvironmentActions.setActions( this, "translatorsuserinputpanel", 0, copyTranslatorsProductActionId, filesActionId );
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

	public void setCopyTranslatorsProductActionId( String copyTranslatorsProductActionId )
	{
		this.copyTranslatorsProductActionId = copyTranslatorsProductActionId;
	}
}
