/*
 * Turns off the product features made for product subtypes other than the one installed. execute
 * finds the installed product at the absoluteInstallLocation property and reads its product type.
 * turnOffFeatures then walks the direct children of the /product.xml tree and sets active to
 * "False" on each feature whose display name names a different subtype before " FILE REPLACE
 * SECTION". build declares productService, which turnOffFeatures needs.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

public class TurnOffOtherSubTypeActions  extends WizardAction {

	/**
	 * Id of the bean that execute looks up; it defaults to empty.
	 */
	private String GSInstalledProductCheckPanelId = "";

	/**
	 * The execute method is responsible for performing any action
	 * associated with this wizard action bean.
	 */
	public void execute(WizardBeanEvent evt) {

		GSLogAll gslogall = null;
		WizardBean mywizard = getWizardTree().findWizardBean("gslogall");
		if (mywizard != null) {
			gslogall = (GSLogAll) mywizard;
		}

		String installLocation = resolveString("$P(absoluteInstallLocation)");
		String bimServerSubFolder = "";

		File locationFolder = new File(installLocation);

		GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
		// When no installed product is found there, no feature is changed.
		if (ip == null) {
			return;
		}
		String installedSubType = ip.getProductVersion().getProductType();


		mywizard = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) mywizard;

		// gslogall may be null; the log lines are then skipped.
		this.turnOffFeatures(installedSubType, gslogall);

	}

	private void turnOffFeatures(String installedSubType, GSLogAll gslogall) {

		try {
			ProductService ps = (ProductService)getService("productService");
			// Only the direct children of the root are visited, so features nested deeper are
			// never checked.
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);

			ProductBean root = t.getRoot();
			int c = t.getChildCount(root);

			for( int i = 0; i < c; i++ ) {
				ProductBean b = t.getChild(root, i);

				//Get the list of product feature objects.
				if (b instanceof ProductFeature) {
					String beanId = b.getBeanId();

					String displayName = "";
					try {
						displayName = (String) ps.getProductBeanProperty("/product.xml",beanId,"displayName");
					}
					catch (ServiceException e) {
						// A failure reading a display name ends the whole pass, and features
						// already deactivated stay off.
						return;
					}


					// Example: with the display name "ABC FILE REPLACE SECTION", pos is 3 and
					// featureSubType is "ABC". The bare name "FILE REPLACE SECTION" is excluded,
					// and a subtype that contains a space is cut at its first space.
					if ( displayName.compareTo("FILE REPLACE SECTION") != 0 && displayName.endsWith(" FILE REPLACE SECTION") ) {
						int pos = displayName.indexOf (' ');
						String featureSubType = displayName.substring(0, pos);

						// The comparison is exact and case-sensitive; a matching feature is left
						// as it is, not set active.
						if ( featureSubType.compareTo(installedSubType) != 0 ) {

							//Update the active property of the product feature.
							try {
								ps.setProductBeanProperty("/product.xml", beanId, "active", "False");
								if (gslogall != null) {
									gslogall.log("TurnOffOtherSubTypeActions (" + this.getBeanId() + "): turned off: " + beanId);
								}

							}
							catch (ServiceException e) {
								if (gslogall != null) {
									gslogall.log("TurnOffOtherSubTypeActions (" + this.getBeanId() + "): could not turn off: " + beanId + ": " + e.getMessage());
								}
								// Unlike a failure reading the display name, a failure here is
								// logged and the loop moves on to the next feature.
								continue;
							}
						}
					}
				}
			}
		}
		catch (ServiceException e) {
			// If the tree cannot be read, the method returns without logging.
			return;
		}

	}

	/***************************************************************************
	 * The build method is responsible for adding beans to be associated
	 * with this wizard action bean in the builder environment.
	 */
	public void build(WizardBuilderSupport support) {
		// Declares productService so it is available when execute runs.
		support.putRequiredService("productService");
	}

	/**********************************************
	 * gsinstalledproductcheckpanelid: GSInstalledProductCheckPanelId
	 **********************************************/
	public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	/**
	 * @return the GSInstalledProductCheckPanelId
	 */
	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}

}
