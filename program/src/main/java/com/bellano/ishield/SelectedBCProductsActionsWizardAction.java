package com.bellano.ishield;

import com.installshield.wizard.WizardAction;

/**
 * Holds the BIMcloud products chosen for this run and what is done with them: action (for
 * example "install") and productBCM, productBCS, productBCP, each "selected" or "". The
 * destination panel adds the sizes of the selected products; the text panel checks that the
 * Manager service runs when only the Server is installed. The values come from the installer
 * definition or from -W options.
 */
public class SelectedBCProductsActionsWizardAction extends WizardAction
{
	private String action = "";
	private String productBCM = "";
	private String productBCS = "";
	private String productBCP = "";

	public String getAction() { return action; }
	public void setAction( String action ) { this.action = action; }

	public String getProductBCM() { return productBCM; }
	public void setProductBCM( String productBCM ) { this.productBCM = productBCM; }

	public String getProductBCS() { return productBCS; }
	public void setProductBCS( String productBCS ) { this.productBCS = productBCS; }

	public String getProductBCP() { return productBCP; }
	public void setProductBCP( String productBCP ) { this.productBCP = productBCP; }
}
