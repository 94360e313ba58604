/*
 * Resolves any variables in the configured start-menu destination through resolveString and passes
 * the result to the startmenudestinationgraphisoft bean when the action runs.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetStartMenuDestinationWizardAction extends WizardAction
{
	private String startMenuDestination = "";

	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

		if( wizardBean != null )
			gsLogAll = (GSLogAll)wizardBean;

		if( gsLogAll != null )
			gsLogAll.log( "SetStartMenuDestinationWizardAction (" + getBeanId() + ")" );

		wizardBean = getWizardTree().findWizardBean( "startmenudestinationgraphisoft" );
		// The bean is cast and used without a null check, so it must exist in the wizard tree and
		// be a StartMenuDestinationBellano.
		StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)wizardBean;

		if( gsLogAll != null )
			gsLogAll.log( "SetStartMenuDestinationWizardAction (" + getBeanId() + "): startMenuDestination: " + resolveString(startMenuDestination) );
    
		startMenuDestinationBellano.setStartMenuDestination( resolveString(startMenuDestination) );
	}

	/**
	 * Declares nothing, since execute uses only wizard beans and resolveString.
	 */
	public void build(WizardBuilderSupport support)
	{
	}

	public void setStartMenuDestination(String val)
	{
		startMenuDestination = val;
	}

	public String getStartMenuDestination()
	{
		return startMenuDestination;
	}
}
