package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldChoice;

import java.io.File;
import java.io.FileFilter;

/**
 * Fills the templates panel's third field with the template files (.TPL) of the company defaults
 * folder. The panel is shown only when the component will be installed and such files exist.
 */
public class SetTemplatesUserInputPanel extends WizardAction
{
	// folder of the templates, relative to CompanyDefaults
	private String templatesPath = "";
	private String componentId = "";

	public void execute( WizardBeanEvent event )
	{
		WizardBean wizardBean = getWizardTree().findWizardBean( "templatesuserinputpanel" );
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) wizardBean;
		// Hidden first, so every early return leaves the panel hidden.
		userInputPanelBellano.setActive( false );

		if( !SetTemplatesUserInputPanelByComponent.isComponentSelectedToInstall( this, componentId ) )
			return;

		// Relative path, so it resolves against the working directory. Only the folder's own
		// files count, as CopyTemplatesProductAction copies no subfolders.
		File[] templates = new File( "CompanyDefaults/" + templatesPath ).listFiles( new FileFilter()
		{
			public boolean accept( File file )
			{
				return file.isFile() && file.getName().toUpperCase().endsWith( ".TPL" );
			}
		} );
		if( templates == null || templates.length == 0 )
			return;

		UserInputFieldChoice[] userInputFieldChoiceArray = new UserInputFieldChoice[ templates.length ];
		for( int i = 0; i < templates.length; i++ )
		{
			userInputFieldChoiceArray[i] = new UserInputFieldChoice();
			userInputFieldChoiceArray[i].setDisplayName( templates[i].getName() );
		}

		// The choices go to the third field.
		UserInputField[] userInputField = userInputPanelBellano.getFields();
		userInputField[2].setChoices( userInputFieldChoiceArray );

		userInputPanelBellano.setActive( true );
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
	}

	public void setTemplatesPath( String templatesPath )
	{
		this.templatesPath = templatesPath;
	}

	public String getTemplatesPath()
	{
		return templatesPath;
	}

	public void setComponentId( String componentId )
	{
		this.componentId = componentId;
	}
}
