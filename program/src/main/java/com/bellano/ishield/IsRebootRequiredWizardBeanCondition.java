/*
 * Wizard bean condition that holds only when the system utility service reports that a reboot is
 * required.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

@SuppressWarnings("serial")
public class IsRebootRequiredWizardBeanCondition extends WizardBeanCondition
{
	@Override
	protected boolean evaluateTrueCondition() {

		try
		{
			// Any failure to get or query the service yields false, so the condition never holds
			// without a positive answer.
			SystemUtilService ss = (SystemUtilService)getWizardBean().getServices().getService("systemUtilService");

			if (ss.isRebootRequired() == false)
				return false;
			else
			 	return true;
		}
		catch (ServiceException se)
		{
			return false;
		}
	}


	@Override
	public String defaultName()
	{
		return "Is Reboot Required Wizard Bean Condition";
	}

	@Override
	public String describe()
	{
		String msg = "Standard Wizard must ";

		// evaluate mode 2: the condition is negated
		if (getEvaluate() == 2)
		{
			msg += "not ";
		}

		msg += "be enabled.";

		return msg;
	}
}
