package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Wizard action that holds the country filter of a hotfix: the languages (three letter codes such
 * as "GER", "AUT") whose installed products the hotfix may update. An empty filter lets every
 * language through. Its execution does nothing; the finders and panels read the filter from the
 * bean "countryfilterwizardaction".
 */
public class CountryFilterWizardAction extends WizardAction
{
	private String countryFilter = "";

	public void execute(WizardBeanEvent event) { }

	public void setCountryFilter(String countryFilter)
	{
		this.countryFilter = countryFilter;
	}

	public String getCountryFilter()
	{
		return countryFilter;
	}
}
