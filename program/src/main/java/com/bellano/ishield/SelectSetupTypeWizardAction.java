package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * Selects setupTypeID on the panel whose bean ID is setupTypePanelBellanoID. Both default to
 * empty strings, so they must be set as bean properties.
 */
public class SelectSetupTypeWizardAction extends WizardAction
{
	private String setupTypePanelBellanoID;
	private String setupTypeID;
	
	public SelectSetupTypeWizardAction()
	{
		setupTypePanelBellanoID = "";
		setupTypeID = "";
	}
	
	public void execute( WizardBeanEvent event )
	{
		// The bean found must be a SetupTypePanelBellano.
		WizardBean mywizard = getWizardTree().findWizardBean( setupTypePanelBellanoID );
		SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano)mywizard;

		setupTypePanelBellano.setSelectedSetupTypeId( setupTypeID );
	}

	public void build( WizardBuilderSupport support )
	{
	}
	
	public void setSetupTypePanelBellanoID( String setupTypePanelBellanoID )
	{
		this.setupTypePanelBellanoID = setupTypePanelBellanoID;
	}

	public String getSetupTypePanelBellanoID()
	{
		return this.setupTypePanelBellanoID;
	}

	public void setSetupTypeID( String setupTypeID )
	{
		this.setupTypeID = setupTypeID;
	}

	public String getSetupTypeID()
	{
		return this.setupTypeID;
	}
}
