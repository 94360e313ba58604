/*
 * Chooses the license text for the license panel by comparing the default locale with the entries
 * of licenses, and passes the text after the first colon to that panel. An entry that starts with
 * language_country (case-insensitive) is used first. Failing that, the first entry that starts
 * with the language alone is used. With no match the panel text is left unchanged. Progress is
 * logged only when a gslogall bean exists.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.util.Locale;

public class SetLicensePanelLocalizedTextWizardAction extends WizardAction
{
	private	String licensePanelId = "";
	/**
	 * Each entry is a locale prefix, a colon, then the text. Empty by default, so execute sets
	 * nothing.
	 */
	private	String[] licenses = new String[0];

	public void execute( WizardBeanEvent event )
	{
		// Open licensepanel wizard bean
		WizardBean	mywizard = getWizardTree().findWizardBean( licensePanelId );
		LicensePanelBellano	licensePanel = (LicensePanelBellano)(mywizard);

		// Log code area
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if (wizardBean != null)
			gsLogAll = (GSLogAll)(wizardBean);

		if (gsLogAll != null)
			gsLogAll.log( "SetLicensePanelLocalizedTextWizardAction" );

		// Get standard Java locale language
		String language = Locale.getDefault().getLanguage();
		if (gsLogAll != null)
			gsLogAll.log( "Locale's language: "+language );

		// Get standard Java locale country
		String country = Locale.getDefault().getCountry();
		if (gsLogAll != null)
			gsLogAll.log( "Locale's country: "+country );

		// Get full match in the first time
		for (int i = 0; i < licenses.length; i++)
			if (licenses[i].toUpperCase().startsWith(language.toUpperCase()+"_"+country.toUpperCase()))
			{
				if (gsLogAll != null)
					gsLogAll.log( "SetLicensePanelLocalizedTextWizardAction: found");
				// For "en_US:Text", pos is 5 and the text is "Text". Without a colon, pos is -1
				// and the whole entry is used.
				int pos = licenses[i].indexOf( ":" );
				licensePanel.setText(licenses[i].substring( pos+1 ));
				return;
			}

		// Get partial match in the second time
		for (int i = 0; i < licenses.length; i++)
			if (licenses[i].toUpperCase().startsWith(language.toUpperCase()))
			{
				// Array order decides. With language "en", both "EN:..." and "en_GB:..." match
				// here, and the earlier one wins.
				if (gsLogAll != null)
					gsLogAll.log( "SetLicensePanelLocalizedTextWizardAction: found");
				int pos = licenses[i].indexOf( ":" );
				licensePanel.setText(licenses[i].substring( pos+1 ));
				return;
			}
	}

	public void setLicensePanelId(String licensePanelId) { this.licensePanelId = licensePanelId; }
	public String getLicensePanelId() { return licensePanelId; }

	public void setLicenses(String[] licenses) { this.licenses = licenses; }
	public String[] getLicenses() { return licenses; }

}
