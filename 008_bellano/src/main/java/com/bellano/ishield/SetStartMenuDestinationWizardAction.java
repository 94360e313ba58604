/*
 * Gives the start menu destination panel a destination configured on this action. resolveString
 * runs at execute time, so the stored value may contain placeholders.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
    Sets the Start Menu destination
 */
public class SetStartMenuDestinationWizardAction extends WizardAction
{
	/**
	 * Kept unresolved: the setter stores it as given, and execute resolves it each time it runs.
	 */
	private String startMenuDestination = "";

	public SetStartMenuDestinationWizardAction()
	{
	}

	public void execute(WizardBeanEvent event)
	{
		WizardBean wizardBean = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
		StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)wizardBean;
		startMenuDestinationBellano.setStartMenuDestination(resolveString(startMenuDestination));
	}

	public void build( WizardBuilderSupport support ) 
	{
	}

	public void setStartMenuDestination( String startMenuDestination )
	{
		this.startMenuDestination = startMenuDestination;
	}

	public String getStartMenuDestination()
	{
		return startMenuDestination;
	}
}
