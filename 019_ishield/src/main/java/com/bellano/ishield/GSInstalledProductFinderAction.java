/*
 * Wizard action that, when executed, runs a product finder three ways (installer registry only,
 * platform registry only, both) and keeps for each run how many products were found and the first
 * one. Before searching it hands the finder the wizard's services and tree, since the finder's
 * product factory looks up beans in that tree. The build step registers the finder-related classes
 * with the builder support so they go along with the wizard.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 *	An Installed Product Finder Action class
 */

public class GSInstalledProductFinderAction extends WizardAction {

	// fields
	protected GSInstalledProductFinder m_finder;
	/**
	 * First product from each run, or null when that run found nothing; all three are overwritten
	 * on every execute that has a finder.
	 */
	protected GSInstalledProduct m_product;
	protected GSInstalledProduct m_realInstalledProduct;
	protected GSInstalledProduct m_onlyRegisteredProduct;
	/**
	 * Number of products each run returned, 0 when it returned none.
	 */
	protected int occurrenceFound;
	protected int realInstalledOccurrenceFound;
	protected int onlyRegisteredOccurrenceFound;

	// ------------------------------------------------------------------------------------
	protected GSInstalledProductFinderAction() {
	}

	/**
	 * The no-argument constructor leaves the finder null, and execute then only logs an error.
	 */
	protected GSInstalledProductFinderAction(GSInstalledProductFinder finder) {
		if (finder == null) {
			throw new IllegalArgumentException("Invalid installed product finder.");
		}
		
		m_finder = finder;
	}

	public GSInstalledProduct getProduct() {
		return m_product;
	}

	public void setProduct(GSInstalledProduct product) {
		m_product = product;
	}

	public GSInstalledProduct getRealInstalledProduct() {
		return m_realInstalledProduct;
	}

	public void setRealInstalledProduct(GSInstalledProduct realInstalledProduct) {
		m_realInstalledProduct = realInstalledProduct;
	}

	public GSInstalledProduct getOnlyRegisteredProduct() {
		return m_onlyRegisteredProduct;
	}

	public void setOnlyRegisteredProduct(GSInstalledProduct onlyRegisteredProduct) {
		m_onlyRegisteredProduct = onlyRegisteredProduct;
	}
	
	public int getOccurrenceFound() {
		return occurrenceFound;
	}

	public void setOccurrenceFound(int occurrenceFound) {
		this.occurrenceFound = occurrenceFound;
	}
	
	public int getRealInstalledOccurrenceFound() {
		return realInstalledOccurrenceFound;
	}

	public void setRealInstalledOccurrenceFound(int realInstalledOccurrenceFound) {
		this.realInstalledOccurrenceFound = realInstalledOccurrenceFound;
	}
	
	public int getOnlyRegisteredOccurrenceFound() {
		return onlyRegisteredOccurrenceFound;
	}

	public void setOnlyRegisteredOccurrenceFound(int onlyRegisteredOccurrenceFound) {
		this.onlyRegisteredOccurrenceFound = onlyRegisteredOccurrenceFound;
	}

	// ------------------------------------------------------------------------------------
	public void build(WizardBuilderSupport support) {
		super.build(support);

		try {
			// Each Class object is loaded once and cached in a static field; a missing class
			// surfaces as NoClassDefFoundError from loadClass, not as the IOException caught here.
			support.putClass((gsInstalledProductClass == null ? gsInstalledProductClass = loadClass("com.bellano.ishield.GSInstalledProduct")
									: gsInstalledProductClass).getName());
			support.putClass((gsInstalledProductFinderClass == null ? gsInstalledProductFinderClass = loadClass("com.bellano.ishield.GSInstalledProductFinder")
									: gsInstalledProductFinderClass).getName());
			support.putClass((gsProductVersionClass == null ? gsProductVersionClass = loadClass("com.bellano.ishield.GSProductVersion")
									: gsProductVersionClass).getName());
			support.putClass((gsProductVersionComparatorClass == null ? gsProductVersionComparatorClass = loadClass("com.bellano.ishield.GSProductVersionComparator")
									: gsProductVersionComparatorClass).getName());
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	public void execute(WizardBeanEvent event) {
		System.out.println("GSInstalledProductFinderAction.execute");

		if (m_finder == null) {
			logEvent(this, "err", "Installed product finder is not specified.");
		} else {
			// setServices throws IllegalArgumentException if the wizard has no services, and that
			// propagates out of execute; the tree has to be set before searching because
			// createInstalledProduct reads it from a static field.
			m_finder.setServices(getServices());
			m_finder.setWizardTree(getWizardTree());			
			// The runs happen one after another on the same finder, and each resets the finder's
			// list, so their results stay independent of each other.
			GSInstalledProduct[] productsRealInstalled = m_finder.searchRealInstalled();
			realInstalledOccurrenceFound = 0;
			m_realInstalledProduct = null;
			if (productsRealInstalled != null && productsRealInstalled.length > 0) {
				realInstalledOccurrenceFound = productsRealInstalled.length;
				m_realInstalledProduct = productsRealInstalled[0];
			}
			GSInstalledProduct[] productsOnlyRegistered = m_finder.searchOnlyRegistered();
			onlyRegisteredOccurrenceFound = 0;
			m_onlyRegisteredProduct = null;
			if (productsOnlyRegistered != null && productsOnlyRegistered.length > 0) {
				onlyRegisteredOccurrenceFound = productsOnlyRegistered.length;
				m_onlyRegisteredProduct = productsOnlyRegistered[0];
			}
			// In the combined run, element 0 is the first product reported, which comes from the
			// installer registry whenever that search reported any.
			GSInstalledProduct[] products = m_finder.search();
			
			if (products != null && products.length > 0) {
				occurrenceFound = products.length;
				System.out.println("Installed products found, selected: " + products[0]);
				m_product = products[0];
			} else {
				System.out.println("Installed product not found.");
				occurrenceFound = 0;
				m_product = null;
			}
		}
	}

	// ------------------------------------------------------------------------------------
	static Class gsInstalledProductClass;
	static Class gsInstalledProductFinderClass;
	static Class gsProductVersionClass;
	static Class gsProductVersionComparatorClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error so the call can sit inside
	 * the expressions in build.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
