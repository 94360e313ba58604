/*
 * Holds five sub-type flags (full, start, solo, btc, spec) as public fields with bean-style
 * setters and getters. execute does nothing, so the flags change only through those setters or by
 * direct field access.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class SearchSubTypeWizardAction extends WizardAction
{
	public boolean full;
	public boolean start;
	public boolean solo;
	public boolean btc;
	public boolean spec;


	/**
	 * Every flag starts true, so each sub-type counts as enabled until it is cleared.
	 */
	public SearchSubTypeWizardAction( )
	{
		super();
		full = true;
		start = true;
		solo = true;
		btc = true;
		spec = true;
	}

	   	public void setFull(boolean value)
	   	{
	   		full = value;
	   	}
	   	public boolean isFull()
	   	{
	   		return full;
	   	}

	   	public void setStart(boolean value)
	   	{
	   		start = value;
	   	}
	   	public boolean isStart()
	   	{
	   		return start;
	   	}

	   	public void setSolo(boolean value)
	   	{
	   		solo = value;
	   	}
	   	public boolean isSolo()
	   	{
	   		return solo;
	   	}

		public void setBtc(boolean value)
		{
			btc = value;
		}
		public boolean isBtc()
		{
			return btc;
		}

		public void setSpec(boolean value)
		{
			spec = value;
		}
		public boolean isSpec()
		{
			return spec;
		}
	   	
		/**
		 * Running this action changes no state.
		 */
		public void execute(WizardBeanEvent evt)
		{
		}
}
