package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A silent install goes past the licence panel only once the licence is accepted for the user.
 */
public class SetLicenseApproveWizardActionTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void theLicenceIsAcceptedSoTheInstallGoesOn() throws Exception
	{
		for( boolean approve : new boolean[] { true, false } )
		{
			int exitCode = WizardFile.run( temp.getRoot(),
				"approve = com.bellano.ishield.SetLicenseApproveWizardAction",
				"approve.active = " + approve,
				"approve.licensePanelId = licenseagreement",
				"licenseagreement = com.installshield.product.wizardbeans.LicensePanel" ).getExitCode();
			assertEquals( approve ? 0 : 1, exitCode );
		}
	}
}
