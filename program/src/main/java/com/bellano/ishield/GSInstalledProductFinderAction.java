package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * A base wizard action class for finding installed BELLANO products.
 */
public class GSInstalledProductFinderAction extends WizardAction
{
	protected GSInstalledProductFinder m_finder;
	
	protected GSInstalledProduct m_product;
	protected GSInstalledProduct m_productOther;
	protected GSInstalledProduct m_realInstalledProduct;
	protected GSInstalledProduct m_onlyRegisteredProduct;
	
	// the number of found occurrence for the specified search criterion
	protected int occurrenceFound;
	protected int realInstalledOccurrenceFound;
	protected int onlyRegisteredOccurrenceFound;
	
	/**
	 * Leaves m_finder null, so execute only logs an error until a finder is supplied another way.
	 */
	protected GSInstalledProductFinderAction()
	{
	}
	
	/**
	 * A finder is required; null is rejected here rather than surfacing later in execute.
	 */
	protected GSInstalledProductFinderAction(GSInstalledProductFinder finder)
	{
		if (finder == null)
			throw new IllegalArgumentException("Invalid installed product finder.");
		
		m_finder = finder;
	}
	
	public GSInstalledProduct getProduct()
	{
		return m_product;
	}
	
	public void setProduct(GSInstalledProduct product)
	{
		m_product = product;
	}
	
	public GSInstalledProduct getProductOther()
	{
		return m_productOther;
	}
	
	public void setProductOther(GSInstalledProduct product)
	{
		m_productOther = product;
	}
		
	public GSInstalledProduct getRealInstalledProduct()
	{
		return m_realInstalledProduct;
	}
	
	public void setRealInstalledProduct(GSInstalledProduct realInstalledProduct)
	{
		m_realInstalledProduct = realInstalledProduct;
	}
	
	public GSInstalledProduct getOnlyRegisteredProduct()
	{
		return m_onlyRegisteredProduct;
	}
	
	public void setOnlyRegisteredProduct(GSInstalledProduct onlyRegisteredProduct)
	{
		m_onlyRegisteredProduct = onlyRegisteredProduct;
	}
		
	/**
	 * Return the <code>occurrenceFound</code>.
	 * @return        the value of the <code>occurrenceFound</code>.
	 */
	public int getOccurrenceFound() {
		return occurrenceFound;
	}
	
	/**
	 * Set the <code>occurrenceFound</code>.
	 * @param occurrenceFound the value of the <code>occurrenceFound</code>.
	 */
	public void setOccurrenceFound(int occurrenceFound) {
		this.occurrenceFound = occurrenceFound;
	}
	
	/**
	 * Return the <code>realInstalledOccurrenceFound</code>.
	 * @return        the value of the <code>realInstalledOccurrenceFound</code>.
	 */
	public int getRealInstalledOccurrenceFound() {
		return realInstalledOccurrenceFound;
	}
	
	/**
	 * Set the <code>realInstalledOccurrenceFound</code>.
	 * @param realInstalledOccurrenceFound the value of the <code>realInstalledOccurrenceFound</code>.
	 */
	public void setRealInstalledOccurrenceFound(int realInstalledOccurrenceFound) {
		this.realInstalledOccurrenceFound = realInstalledOccurrenceFound;
	}
	
	/**
	 * Return the <code>onlyRegisteredOccurrenceFound</code>.
	 * @return        the value of the <code>onlyRegisteredOccurrenceFound</code>.
	 */
	public int getOnlyRegisteredOccurrenceFound() {
		return onlyRegisteredOccurrenceFound;
	}
	
	/**
	 * Set the <code>onlyRegisteredOccurrenceFound</code>.
	 * @param onlyRegisteredOccurrenceFound the value of the <code>onlyRegisteredOccurrenceFound</code>.
	 */
	public void setOnlyRegisteredOccurrenceFound(int onlyRegisteredOccurrenceFound) {
		this.onlyRegisteredOccurrenceFound = onlyRegisteredOccurrenceFound;
	}
		
	/**
	 * Adds the helper classes to the built installer. An IOException is only logged, so the build
	 * goes on without them.
	 */
	public void build(WizardBuilderSupport support)
	{
		super.build(support);
		
		try
		{
			support.putClass(GSInstalledProduct.class.getName());
			support.putClass(GSInstalledProductFinder.class.getName());
			support.putClass(GSProductVersion.class.getName());
			support.putClass(GSProductVersionComparator.class.getName());
			support.putClass(GSInstalledProductCheckPanel.class.getName());
		}
		catch (IOException ioex)
		{
			logEvent(this, "err", ioex);
		}
	}
		
	/**
	 * Runs three searches in a fixed order: real installed, only registered, then installed or
	 * registered. Only the third search selects m_product and m_productOther.
	 */
	public void execute(WizardBeanEvent event)
	{
		// find the GSLogAll bean
		GSLogAll gsLogAll = null;		
		// The "gslogall" bean is optional; without it every log call below is skipped.
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}		
		
		if (m_finder == null)
			logEvent(this, "err", "Installed product finder is not specified.");
		else
		{
			// initialize installed product finder
			m_finder.setServices(getServices());
			m_finder.setWizardTree(getWizardTree());
			m_finder.setStServices(getServices());
			m_finder.setStGSServiceManager(GSServiceManager.getServiceManager());
		
			//
			// SEARCH REAL INSTALLED PRODUCTS
			//
			GSInstalledProduct[] productsRealInstalled = m_finder.searchRealInstalled();
			// set the found occurrence for the given product
			realInstalledOccurrenceFound = 0;
			m_realInstalledProduct = null;
			if (productsRealInstalled != null && productsRealInstalled.length > 0) {
				realInstalledOccurrenceFound = productsRealInstalled.length;
				m_realInstalledProduct = productsRealInstalled[0];
			}
				
			if (gsLogAll != null) {
				gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") realInstalledProductOccurrenceFound: " + Integer.toString(realInstalledOccurrenceFound));
			}
			
			
			//
			// SEARCH ONLY REGISTERED PRODUCTS
			//
			GSInstalledProduct[] productsOnlyRegistered = m_finder.searchOnlyRegistered();
			// set the found occurrence for the given product
			onlyRegisteredOccurrenceFound = 0;
			m_onlyRegisteredProduct = null;
			if (productsOnlyRegistered != null && productsOnlyRegistered.length > 0) {
				onlyRegisteredOccurrenceFound = productsOnlyRegistered.length;
				m_onlyRegisteredProduct = productsOnlyRegistered[0];
			}
			
			if (gsLogAll != null) {
				gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") onlyRegisteredOccurrenceFound: " + Integer.toString(onlyRegisteredOccurrenceFound));
			}
			
			
			//
			// SEARCH INSTALLED OR REGISTERED PRODUCTS
			//			
			GSInstalledProduct[] products = m_finder.search();
			
			// An empty language means no language filter. A missing "play" bean or a null search
			// language leaves it empty.
			String searchLanguage = "";
			wizardBean = getWizardTree().findWizardBean("play");
			if (wizardBean != null) {
				PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
				
				if (playHotfixWizardAction.getSearchLanguage() != null) {
					searchLanguage = playHotfixWizardAction.getSearchLanguage();
				}
			}
			
			if (products != null && products.length > 0)
			{
				// Without a language filter, the first product found is selected and the count is
				// the full result length.
				if (searchLanguage.equals("")) {
					// set the found occurrence for the given product
					occurrenceFound = products.length;
					
					// Select the first found.
					m_product = products[0];
					m_productOther = null;
					
					if (gsLogAll != null) {
						gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") installed products found, selected: " + products[0]);
					}
				} else {
					// With several products, occurrenceFound becomes the number of products that
					// match the language. For [en, de, en] and "en": count
					// 2, m_product = products[2], m_productOther = products[1].
					if (products.length > 1) {
						occurrenceFound = 0;
						m_product = null;
						m_productOther = null;
						
						for (int i = 0; i < products.length; i++) {
							// Case-sensitive comparison, unlike the case-insensitive language
							// check in GSProductVersion.equals.
							if (products[i].getProductVersion().getLanguage().equals(searchLanguage)) {
								occurrenceFound++;
								m_product = products[i];
							} else {
								// the last product of another language is kept
								m_productOther = products[i];
							}
						}
					} else if (products[0].getProductVersion().getLanguage().equals(searchLanguage)) {
						// only one version installed and it is the correct language version
						occurrenceFound = 1;
						m_product = products[0];
						m_productOther = null;
					} else {
						// only one version installed, but with invalid language version
						occurrenceFound = 0;
						m_product = null;
						m_productOther = products[0];
					}
				}
			}
			else
			{
				// The product fields are cleared here and occurrenceFound is reset to 0.
				occurrenceFound = 0;
				m_product = null;
				m_productOther = null;
				
				if (gsLogAll != null) {
					gsLogAll.log("GSInstalledProductFinderAction (id=" + getBeanId() + ") installed products not found.");
				}
			}
		}
	}
}
