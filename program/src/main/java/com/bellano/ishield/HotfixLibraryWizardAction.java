/*
 * Holds hotfix wizard configuration as string arrays and one folder name, set as bean properties
 * and read by other wizard beans; execute does nothing, so the bean only carries data and is found
 * by id in the wizard tree. SetGSHotfixDestinationUserInputPanel looks it up as
 * "hotfixlibrarywizardaction" and joins each name from getAcLibFolderNames to the installed
 * product's location to look for a library folder and its version file.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * 
 * The library folders for products.
 * 
 */
public class HotfixLibraryWizardAction extends WizardAction {

	/**
	 * Defaults to an empty array rather than null, so when the property was never set the folder
	 * search in SetGSHotfixDestinationUserInputPanel loops zero times and the destination panel
	 * stays active.
	 */
	private String[] acLibFolderNames		= new String[0];
	/**
	 * The sub-type and product arrays and their code arrays are only stored and returned here;
	 * nothing in this class pairs them up by index.
	 */
	private String[] acSubTypes				= new String[0];
	private String[] acSubTypesCodes		= new String[0];
	private String[] acProducts				= new String[0];
	private String[] acProductsCodes		= new String[0];
	
	private String mepLibFolderName			= "";

	/**
	 * Empty on purpose: the bean has no work to do when the wizard reaches it, and only its
	 * properties are used.
	 */
	public void execute(WizardBeanEvent event) {
	}

	public HotfixLibraryWizardAction() {
	}
	
	/*********************************************************************************************************************
	 * acLibFolderNames
	 ********************************************************************************************************************/
	public String[] getAcLibFolderNames() {
		return acLibFolderNames ;
	}

	public void setAcLibFolderNames (String[] acLibFolderNames) {
		// Stores the array reference as given, and the getter returns that same reference, so a
		// caller that changes an element changes the bean's property.
		this.acLibFolderNames = acLibFolderNames;
	}


	/*********************************************************************************************************************
	 * acSubTypes
	 ********************************************************************************************************************/
	public String[] getAcSubTypes() {
		return acSubTypes ;
	}

	public void setAcSubTypes (String[] acSubTypes) {
		this.acSubTypes = acSubTypes;
	}


	/*********************************************************************************************************************
	 * acSubTypesCodes
	 ********************************************************************************************************************/
	public String[] getAcSubTypesCodes() {
		return acSubTypesCodes ;
	}

	public void setAcSubTypesCodes (String[] acSubTypesCodes) {
		this.acSubTypesCodes = acSubTypesCodes;
	}


	/*********************************************************************************************************************
	 * acProducts
	 ********************************************************************************************************************/
	public String[] getAcProducts() {
		return acProducts ;
	}

	public void setAcProducts (String[] acProducts) {
		this.acProducts = acProducts;
	}


	/*********************************************************************************************************************
	 * acProductsCodes
	 ********************************************************************************************************************/
	public String[] getAcProductsCodes() {
		return acProductsCodes ;
	}

	public void setAcProductsCodes (String[] acProductsCodes) {
		this.acProductsCodes = acProductsCodes;
	}


	/*********************************************************************************************************************
	 * mepLibFolderName
	 ********************************************************************************************************************/
	public String getMepLibFolderName() {
		return mepLibFolderName;
	}
	
	public void setMepLibFolderName (String mepLibFolderName) {
		this.mepLibFolderName = mepLibFolderName;
	}
	
}
