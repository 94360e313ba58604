/*
 * Stores a success message for one product on the "sethotfixfinishpanel" bean, which that bean's
 * execute later shows as a single line. The product property picks AC, BS or BM, and the message
 * property holds the text. A slot is filled only while its message is still empty, so the first
 * report for a product wins, whether it was a failure or a success.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetHotfixFinishPanelMessage extends WizardAction
{
	private String message="";
	private String product="";

	public void execute(WizardBeanEvent event)
	{
		WizardBean mywizard = getWizardTree().findWizardBean( "sethotfixfinishpanel" );
		// This assumes the bean exists; if it does not, the first getter call fails.
		SetHotfixFinishPanel setHotfixFinishPanel = ((SetHotfixFinishPanel) mywizard);

		GSLogAll gsLogAll = null;
		
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

	    if (wizardBean!=null)
	    {
	    	gsLogAll = (GSLogAll)wizardBean;
	    }
		
		if (gsLogAll!=null)
			gsLogAll.log("SetHotfixFinishPanelMessage");
		
		// Product codes are compared case-sensitively. Any other value, including the empty
		// default, changes nothing.
		if(product.equals("AC"))
		{
			if (setHotfixFinishPanel.getMessageAC().equals("")) //if not set
			{
				setHotfixFinishPanel.setMessageAC(message);
				// Clearing the failure text and setting the flag to true makes the finish panel
				// take the one-line success path.
				setHotfixFinishPanel.setFailedMessageAC("");
				setHotfixFinishPanel.setSuccessAC(true);
				
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanelMessage:AC");
			}
		}
		else if(product.equals("BS"))
		{
			if (setHotfixFinishPanel.getMessageBS().equals("")) //if not set
			{
				setHotfixFinishPanel.setMessageBS(message);
				setHotfixFinishPanel.setFailedMessageBS("");
				setHotfixFinishPanel.setSuccessBS(true);
				
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanelMessage:BS");
			}
		}
		else if(product.equals("BM"))
		{
			if (setHotfixFinishPanel.getMessageBM().equals("")) //if not set
			{
				setHotfixFinishPanel.setMessageBM(message);
				setHotfixFinishPanel.setFailedMessageBM("");
				setHotfixFinishPanel.setSuccessBM(true);
				
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanelMessage:BM");
			}
		}
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setProduct(String product)
	{
		this.product = product;
	}
	
	public String getProduct()
	{
		return product;
	}
}
