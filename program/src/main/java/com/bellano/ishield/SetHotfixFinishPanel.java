/*
 * Rebuilds the field list of the "finishuserinputpanel" bean so the finish page shows only the
 * products that reported a result. Each of AC, BS and BM has a message, a failure message and a
 * success flag, all set as bean properties (SetHotfixFinishPanelMessage sets them, for example)
 * before execute runs. execute first counts the slots needed, then fills a new array in the same
 * order from a fixed template of fields, and finally passes it to the panel with setFields.
 * Progress goes to the optional "gslogall" bean.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

public class SetHotfixFinishPanel extends WizardAction
{
	/**
	 * An empty message leaves that product off the finish panel; any other value adds its lines.
	 */
	private String messageAC = "";
	private String messageBS = "";
	private String messageBM = "";
	private String failedMessageAC = "";
	private String failedMessageBS = "";
	private String failedMessageBM = "";
	
	/**
	 * True selects one line (the message alone); false selects two (the message plus the failure
	 * text).
	 */
	boolean successAC = false;
	boolean successBS = false;
	boolean successBM = false;
	
	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		
		// The logger bean is optional; when it is absent, nothing is logged.
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

	    if (wizardBean!=null)
	    {
	    	gsLogAll = (GSLogAll)wizardBean;
	    }

		if (gsLogAll!=null)
			gsLogAll.log("SetHotfixFinishPanel");
		
		WizardBean mywizard = getWizardTree().findWizardBean( "finishuserinputpanel" );
		// execute assumes this bean exists; if it does not, the call to getFields fails.
		UserInputPanelBellano finishPanel = ((UserInputPanelBellano) mywizard);

		// Template fields are picked by fixed index: 0 is AC success, 1 and 2 are AC failure, 3 is
		// BS success, 4 and 5 are BS failure, 6 is BM success, 7 and 8 are BM failure. The panel
		// must declare them in that order.
		UserInputField[] fields = finishPanel.getFields();

		// First pass sizes the array: one slot per successful product and two per failed one. For
		// example, AC succeeded, BS failed and BM is empty gives 1 + 2 = 3.
		int length = 0;

		if (!messageAC.equals(""))
		{
			if (successAC)
				length++;
			else
				length=length+2;
		}

		if (!messageBS.equals(""))
		{
			if (successBS)
				length++;
			else
				length=length+2;
		}

		if (!messageBM.equals(""))
		{
			if (successBM)
				length++;
			else
				length=length+2;
		}
		
		// The filling pass below must test exactly the same conditions as the counting pass, or
		// pos would overrun the array or leave null slots.
		UserInputField[] fieldsNew = new UserInputField[length];
		
		int pos = 0;
		
		if (!messageAC.equals(""))
		{
			if (successAC)
			{
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanel: AC: success");

				fieldsNew[pos] = fields[0];
		  		// The message goes through resolveString, so it may hold placeholders; the html
		  		// wrapper lets the field render markup.
		  		String message = "<html>" + "ArchiCAD:" + resolveString(messageAC) + "</html>";

				fieldsNew[pos].setValue(message);
				pos++;
			}
			else
			{
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanel: AC: failed");

				fieldsNew[pos] = fields[1];
				fieldsNew[pos+1] = fields[2];
		  		String message = "<html>" + "ArchiCAD:" + resolveString(messageAC) + "</html>";

				fieldsNew[pos].setValue(message);
		  		message = "<html>" + resolveString(failedMessageAC) + "</html>";

				fieldsNew[pos+1].setValue(message);
				pos=pos+2;
			}
		}

		if (!messageBS.equals(""))
		{
			if (successBS)
			{
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanel: BS: success");

				fieldsNew[pos] = fields[3];
		  		// Unlike the literal "ArchiCAD:" label, this product name is resolved from the
		  		// localized string resources.
		  		String message = "<html>" + resolveString("$L(GR_Strings, Product.BIMServer.localizedName)") + ":" + resolveString(messageBS) + "</html>";

				fieldsNew[pos].setValue(message);
				pos++;
			}
			else
			{
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanel: BS: failed");

				fieldsNew[pos] = fields[4];
				fieldsNew[pos+1] = fields[5];
		  		String message = "<html>" + resolveString("$L(GR_Strings, Product.BIMServer.localizedName)") + ":" + resolveString(messageBS) + "</html>";

				fieldsNew[pos].setValue(message);
		  		message = "<html>" + resolveString(failedMessageBS) + "</html>";

				fieldsNew[pos+1].setValue(message);
				pos=pos+2;
			}
		}

		if (!messageBM.equals(""))
		{
			if (successBM)
			{
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanel: BM: success");

				fieldsNew[pos] = fields[6];
		  		String message = "<html>" + resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") + ":" + resolveString(messageBM) + "</html>";

				fieldsNew[pos].setValue(message);
				pos++;
			}
			else
			{
				if (gsLogAll!=null)
					gsLogAll.log("SetHotfixFinishPanel: BM: failed");

				fieldsNew[pos] = fields[7];
				fieldsNew[pos+1] = fields[8];
		  		String message = "<html>" + resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") + ":" + resolveString(messageBM) + "</html>";

				fieldsNew[pos].setValue(message);
		  		message = "<html>" + resolveString(failedMessageBM) + "</html>";

				fieldsNew[pos+1].setValue(message);
				pos=pos+2;
			}
		}
		
		// Template fields that were not copied disappear from the panel. When all three messages
		// are empty, the panel gets a zero-length array.
		finishPanel.setFields(fieldsNew);
	}
	
	public void setMessageAC(String messageAC)
	{
		this.messageAC = messageAC;
	}
	
	public String getMessageAC()
	{
		return messageAC;
	}

	public void setMessageBS(String messageBS)
	{
		this.messageBS = messageBS;
	}
	
	public String getMessageBS()
	{
		return messageBS;
	}

	public void setMessageBM(String messageBM)
	{
		this.messageBM = messageBM;
	}
	
	public String getMessageBM()
	{
		return messageBM;
	}

	public void setFailedMessageAC(String failedMessageAC)
	{
		this.failedMessageAC = failedMessageAC;
	}
	
	public String getFailedMessageAC()
	{
		return failedMessageAC;
	}

	public void setFailedMessageBS(String failedMessageBS)
	{
		this.failedMessageBS = failedMessageBS;
	}
	
	public String getFailedMessageBS()
	{
		return failedMessageBS;
	}

	public void setFailedMessageBM(String failedMessageBM)
	{
		this.failedMessageBM = failedMessageBM;
	}
	
	public String getFailedMessageBM()
	{
		return failedMessageBM;
	}
	
	/**
	 * Success flags default to false, so a product whose message is set without a flag takes the
	 * two-line failure path.
	 */
	public void setSuccessAC(boolean successAC)
	{
		this.successAC = successAC;
	}
	
	public boolean isSuccessAC()
	{
		return successAC;
	}

	public void setSuccessBS(boolean successBS)
	{
		this.successBS = successBS;
	}
	
	public boolean isSuccessBS()
	{
		return successBS;
	}

	public void setSuccessBM(boolean successBM)
	{
		this.successBM = successBM;
	}
	
	public boolean isSuccessBM()
	{
		return successBM;
	}

}
