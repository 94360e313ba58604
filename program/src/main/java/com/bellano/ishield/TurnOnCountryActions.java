/*
 * Switches country-specific items back on without looking at any country or hotfix. execute
 * reactivates root-level product features whose display name ends in a CODE REPLACE, NEW or FILE
 * REPLACE SECTION suffix. It then reactivates prefixed remove, rename and start-menu rename wizard
 * actions. The name filters are the ones TurnOffOtherCountryActions uses, so every item that bean
 * can switch off is set active again here.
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

/**
 * This wizard beans main function is to turn on the other country features
 */
public class TurnOnCountryActions extends WizardAction {

	public TurnOnCountryActions() {
		// this method is called when an instance of this bean is created

		super();
	}

	/**
	 * There is no installed-product or hotfix check here, so each of the four passes runs on every
	 * execution.
	 */
	public void execute(WizardBeanEvent event) {
		// this method is called for the wizard bean at run-time

		// turn on features

		turnOnFeatures();

		// turn on remove actions

		turnOnRemoveActions();

		// turn on rename actions

		turnOnRenameActions();

		// turn on rename start menu actions

		turnOnRenameStartMenuActions();

	}

	/**
	 * Sets active to True on each qualifying root-level feature of /product.xml, with no country
	 * or extension test. A bare section name with nothing before its suffix is skipped.
	 */
	private void turnOnFeatures()
	{

		try {
			// productService must be available, which build declares.
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml",null);

			ProductBean root = t.getRoot();
			int c = t.getChildCount(root);
			for (int i = 0; i < c; i++) {
				ProductBean b = t.getChild(root,i);
				if (b instanceof ProductFeature) {
					String beanId = b.getBeanId();
					String displayName = "";

					// A service failure returns from the whole method, leaving later features
					// unchanged.
					try {
						displayName = (String)ps.getProductBeanProperty("/product.xml",beanId,"displayName");
					} catch (com.installshield.wizard.service.ServiceException e) {
						return;
					}

					// only the country specific sections

					if ( ( displayName.compareTo("CODE REPLACE SECTION") != 0 && displayName.endsWith(" CODE REPLACE SECTION") )  ||
						( displayName.compareTo("NEW SECTION") != 0 && displayName.endsWith(" NEW SECTION") ) ||
						( displayName.compareTo("FILE REPLACE SECTION") != 0 && displayName.endsWith(" FILE REPLACE SECTION") ) )
					{
						try {
							ps.setProductBeanProperty("/product.xml",beanId,"active","True");
						} catch (com.installshield.wizard.service.ServiceException e) {
							return;
						}
					}
				}
			}
		} catch (com.installshield.wizard.service.ServiceException e) {
			return;
		}
	}

	/**
	 * The bimserver and bimservermanager sequences are used without a null test here, so all three
	 * sequences must be present in the wizard tree.
	 */
	private void turnOnRemoveActions()
	{
		// main product

		WizardBean wizardBean = getWizardTree().findWizardBean("installwizardsequence");
		WizardBean wizardBeanChild;

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			// Same id filter as the turn-off pass: one of the three REMOVESECTION suffixes,
			// excluding the bare id.
			if ( beanId.compareTo("REMOVESECTIONWizardAction") != 0 &&
				( beanId.endsWith("REMOVESECTIONWizardAction") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServer") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServerManager") ) )
			{
				wizardBeanChild.setActive(true);
			}
		}

		// bimserver

		wizardBean = getWizardTree().findWizardBean("bimserverupdatewizardsequence");

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("REMOVESECTIONWizardAction") != 0 &&
				( beanId.endsWith("REMOVESECTIONWizardAction") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServer") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServerManager") ) )
			{
				wizardBeanChild.setActive(true);
			}
		}

		// bimservermanager

		wizardBean = getWizardTree().findWizardBean("bimservermanagerupdatewizardsequence");

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("REMOVESECTIONWizardAction") != 0 &&
				( beanId.endsWith("REMOVESECTIONWizardAction") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServer") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServerManager") ) )
			{
				wizardBeanChild.setActive(true);
			}
		}
	}

	/**
	 * Only rename actions in the main install sequence are switched on.
	 */
	private void turnOnRenameActions()
	{
		// main product

		WizardBean wizardBean = getWizardTree().findWizardBean("installwizardsequence");
		WizardBean wizardBeanChild;

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("RENAMESECTIONWizardAction") != 0 &&
				( beanId.endsWith("RENAMESECTIONWizardAction") ||
					beanId.endsWith("RENAMESECTIONWizardActionBimServer") ||
					beanId.endsWith("RENAMESECTIONWizardActionBimServerManager") ) )
			{
				wizardBeanChild.setActive(true);
			}
		}
	}

	/**
	 * Each sequence has its own start-menu suffix: none for the main sequence, BS for bimserver
	 * and BM for bimservermanager.
	 */
	private void turnOnRenameStartMenuActions()
	{
		// main product

		WizardBean wizardBean = getWizardTree().findWizardBean("installwizardsequence");
		WizardBean wizardBeanChild;

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			// No display-name or extension test applies, so every prefixed action with this suffix
			// is activated.
			if ( beanId.compareTo("RENAMESTARTMENUSECTIONWizardAction") != 0 &&
				beanId.endsWith("RENAMESTARTMENUSECTIONWizardAction") )
			{
				wizardBeanChild.setActive(true);
			}
		}

		// BIM server

		wizardBean = getWizardTree().findWizardBean("bimserverupdatewizardsequence");


		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("RENAMESTARTMENUSECTIONWizardActionBS") != 0 &&
				beanId.endsWith("RENAMESTARTMENUSECTIONWizardActionBS") )
			{
				wizardBeanChild.setActive(true);
			}
		}

		// BIM Server Manager

		wizardBean = getWizardTree().findWizardBean("bimservermanagerupdatewizardsequence");


		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("RENAMESTARTMENUSECTIONWizardActionBM") != 0 &&
				beanId.endsWith("RENAMESTARTMENUSECTIONWizardActionBM") )
			{
				wizardBeanChild.setActive(true);
			}
		}
	}

	/**
	 * Registers productService so that turnOnFeatures can fetch it at run-time.
	 */
	public void build(WizardBuilderSupport support) {
		// the product service is needed at run-time

		support.putRequiredService("productService");
	}

}
