/*
 * Does nothing when executed; it only holds two string properties, realRunning and
 * testDestination, both defaulting to empty and exposed through getters and setters.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class DummyRealRunningWizardAction extends WizardAction
	{

	
	public void execute (WizardBeanEvent event)
		{
		}

	public void setRealRunning(String realRunning)
		{
		this.realRunning = realRunning;
		}
	public String getRealRunning()
		{
		return realRunning;
		}
	public void setTestDestination(String testDestination)
		{
		this.testDestination = testDestination;
		}
	public String getTestDestination()
		{
		return testDestination;
		}
	


	private String realRunning = "";
	private String testDestination = "";

	}
