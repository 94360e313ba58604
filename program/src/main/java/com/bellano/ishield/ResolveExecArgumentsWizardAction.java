package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.actions.ExecWizardAction;

/**
* Resolves the arguments of an ExecWizardAction found in the wizard tree.
*/
public class ResolveExecArgumentsWizardAction extends WizardAction
{
	private String execWizardActionId = "";

	public ResolveExecArgumentsWizardAction()
	{
	}

	/**
	* Invoked from within the Wizard framework.
	* @see com.installshield.wizard.WizardBeanEvent
	*/
    public void execute( WizardBeanEvent ev )
	{
		GSLogAll gsLogAll = null;

		WizardBean wizardBean = this.getWizardTree().findWizardBean( "gslogall" );
		if ( wizardBean != null )
		{
			gsLogAll = (GSLogAll)wizardBean;
		}
			
		if ( gsLogAll != null )
		{
			gsLogAll.log( "ResolveExecArgumentsWizardAction (" + this.getBeanId() + ")");
		}
		
		// With the default empty id, or when no bean has this id, nothing is changed. A bean with
		// this id that is not an ExecWizardAction makes the cast throw.
		WizardBean mywizard = this.getWizardTree().findWizardBean( execWizardActionId );
		if ( gsLogAll != null )
		{
			gsLogAll.log( "ResolveExecArgumentsWizardAction (" + this.getBeanId() + "): id: " + execWizardActionId );
		}
		if ( mywizard != null )
		{
			ExecWizardAction execWizardAction;
			execWizardAction = (ExecWizardAction) mywizard;
			// Arguments are resolved when this action executes, so it must run before the target
			// action for the resolved values to be used.
			String[] arguments = execWizardAction.getArguments();
			for ( int i = 0; i < arguments.length; i++ )
			{
				// Resolved text replaces the stored argument, so a later run sees the values from
				// the first run rather than the original placeholders.
				arguments[i] = this.resolveString( arguments[i] );
				if ( gsLogAll != null )
				{
					gsLogAll.log( "ResolveExecArgumentsWizardAction (" + this.getBeanId() + "): argument: " + arguments[i] );
				}
			}
			execWizardAction.setArguments( arguments );
		}
	}

	/**
	* Set an id to search from the wizard tree
	*
	* @param execWizardActionId to search for
	*/
	public void setExecWizardActionId( String execWizardActionId )
	{
		this.execWizardActionId = execWizardActionId;
	}

	/**
	* Returns an id from the wizard tree
	*
	* @return section Id name
	*/
	public String getExecWizardActionId()
	{
		return execWizardActionId;
	}

}
