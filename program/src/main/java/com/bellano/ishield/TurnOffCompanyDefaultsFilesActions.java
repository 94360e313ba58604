/*
 * Reads CompanyDefaults.dat from the uninstaller folder under the install location and splits its
 * text into bean ids, each ending at a '>'. For each id found in the wizard tree, it asks that
 * bean for its files action id and sets that action's "active" property to "False" in /product.xml
 * through the product service. If the file cannot be read, nothing is changed; service errors are
 * ignored one id at a time.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This action turns files created by company defaults action set inactive
 */
public class TurnOffCompanyDefaultsFilesActions extends WizardAction
{
	public void execute(WizardBeanEvent event)
    {
		String companyDefaults = "";
		try{
			StringBuffer strbuf = new StringBuffer();
			String path = resolveString("$P(absoluteInstallLocation)");
			// If the uninstaller folder name cannot be got, it is empty and the path becomes the
			// install location plus "//CompanyDefaults.dat".
			path += resolveString("/" + getUninstallerFolderName() + "/CompanyDefaults.dat");
			FileInputStream fin = new FileInputStream(path);
			InputStreamReader is = new InputStreamReader(fin);
			BufferedReader	buf = new BufferedReader(is);
			int ch;
			// The file is read one character at a time with the platform's default charset.
			while ((ch = buf.read()) > -1) {
				strbuf.append((char)ch);
			}
			buf.close();
			companyDefaults = strbuf.toString();
		} catch (IOException e){
			return;
		}

		String tempBeanId = "";
		int iLength = companyDefaults.length();
		int oldpos = 0;
		for (int i = 0; i < iLength; i++){
			if (companyDefaults.charAt(i) == '>') {
				// The text from just after the previous '>' up to and including this one is taken,
				// and its first and last characters are dropped. For "<abc><def>", the first '>'
				// at index 4 gives "<abc>", then "abc", and oldpos becomes 5. The first character
				// is dropped whatever it is.
				tempBeanId = companyDefaults.substring(oldpos, i+1);
				tempBeanId = tempBeanId.substring(1, tempBeanId.length()-1);
				WizardBean mywizard = getWizardTree().findWizardBean(tempBeanId);
				// Ids that are not in the wizard tree are skipped.
				if (mywizard != null){
					if ((tempBeanId.compareTo("setdefaultlibraryactions") != 0) &&
						(tempBeanId.compareTo("settranslatorlistxmlactions") != 0) &&
						(tempBeanId.compareTo("settranslatorsactions") != 0)) {
						// Any found id other than the three named above is cast to
						// SetWorkEnvironmentActions; a bean of another type makes the cast throw.
						// In this branch the files action id is used without an empty check.
						SetWorkEnvironmentActions setWorkEnvironmentActions = (SetWorkEnvironmentActions) mywizard;
						String filesActionId = setWorkEnvironmentActions.getFilesActionId();
						try {
							ProductService ps = (ProductService)getService("productService");
							ps.setProductBeanProperty("/product.xml", filesActionId, "active", "False");
						}
						catch (ServiceException se) {
						}
					} else {
						if (tempBeanId.compareTo("setdefaultlibraryactions") == 0){
							SetDefaultLibraryActions setDefaultLibraryActions = (SetDefaultLibraryActions) mywizard;
							String filesActionId = setDefaultLibraryActions.getFilesActionId();
							// An empty files action id means there is nothing to turn off.
							if (filesActionId.length() > 0) {
								try {
									ProductService ps = (ProductService)getService("productService");
									ps.setProductBeanProperty("/product.xml", filesActionId, "active", "False");
								}
								catch (ServiceException se) {
								}
							}
						} else if (tempBeanId.compareTo("settranslatorlistxmlactions") == 0){
							SetTranslatorListXmlActions setTranslatorListXmlActions = (SetTranslatorListXmlActions) mywizard;
							String filesActionId = setTranslatorListXmlActions.getFilesActionId();
							if (filesActionId.length() > 0) {
								try {
									ProductService ps = (ProductService)getService("productService");
									ps.setProductBeanProperty("/product.xml", filesActionId, "active", "False");
								}
								catch (ServiceException se) {
								}
							}
						} else {
							SetTranslatorsActions setTranslatorsActions = (SetTranslatorsActions) mywizard;
							String filesActionId = setTranslatorsActions.getFilesActionId();
							if (filesActionId.length() > 0) {
								try {
									ProductService ps = (ProductService)getService("productService");
									ps.setProductBeanProperty("/product.xml", filesActionId, "active", "False");
								}
								catch (ServiceException se) {
								}
							}
						}
					}
				}

				tempBeanId = "";
				oldpos = i+1;
			}
		}
	}

	/**
	 * Returns the install location of the uninstaller archive from /product.xml, or an empty
	 * string if the product service fails.
	 */
	private String getUninstallerFolderName()
	{
		try {
			ProductService service = (ProductService)getService
			("productService" );
			UninstallerArchive ua = (UninstallerArchive)service.
			getProductTreeProperty( "/product.xml", "uninstallerArchive" );
			return ua.getInstallLocation();
		}
		catch (ServiceException e) {
			return "";
		}
	}

	/**
	 * Declares the product service that execute and getUninstallerFolderName depend on.
	 */
	public void build( WizardBuilderSupport support ) {
		support.putRequiredService( "productService" );
	}
}
