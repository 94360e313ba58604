/*
 * Wizard action that fills the work-environment input panel with the names of shipped profile
 * files. It first hides the panel, then returns early unless the configured component is due to be
 * installed, both configured paths exist under CompanyDefaults and the default profile file yields
 * a guid. Each XML file in the profiles folder with a readable profile guid contributes its name
 * without the extension. The file whose guid matches the default goes first, with a localized
 * suffix. On macOS the names pass through a normalize step before they reach the panel, which is
 * then made active.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetWorkEnvironmentUserInputPanel extends WizardAction {

	// this is the id of the wizard bean of the
	// "WorkEnvironmentUserInputPanel" in the wizard tree
	private String workEnvironmentUserInputPanelId = "";
	/**
	 * Path below CompanyDefaults/ of the file whose DefaultProfileRef guid marks the default
	 * profile.
	 */
	private String defaultProfilePath = "";
	/**
	 * Folder below CompanyDefaults/ that is scanned for profile XML files.
	 */
	private String profilesFolderPath = "";
	/**
	 * Product bean id checked by isComponentSelectedToInstall.
	 */
	private String componentId = "";

	public void execute(WizardBeanEvent event) {
		WizardBean wizardBean = getWizardTree().findWizardBean(
				workEnvironmentUserInputPanelId);
		WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel) wizardBean;
		
		// Hidden first, so every early return below leaves the panel inactive.
		workEnvironmentUserInputPanel.setActive(false);
		
		// surface only if the component is selected to install
		if (!isComponentSelectedToInstall()) {
			return;
		}
		
		// These paths are relative, so they resolve against the process working directory.
		String fullDefaultProfilePath = "CompanyDefaults/" + defaultProfilePath;
		String fullProfilesFolderPath = "CompanyDefaults/" + profilesFolderPath;
		File defaultProfile = new File(fullDefaultProfilePath);
		File profilesFolder = new File(fullProfilesFolderPath);
		
		if (!defaultProfile.exists() || !profilesFolder.exists()) {
			return;
		}
		
		String defaultProfileGuid = ReadProfileGuid(fullDefaultProfilePath, "<DefaultProfileRef guid=");
		String defaultString = resolveString("$L(GR_Strings, Default.text)");
		
		// The guid is empty when the marker is absent or the file can't be read; the action then
		// ends with the panel hidden.
		if (defaultProfileGuid.length() == 0) {
			return;
		}

		String profilesNames = "";
		String defaultProfileName = "";
		int profileNum = 0;

		// The count comes from the first listing and the entries from the second.
		int length = profilesFolder.listFiles().length;
		File[] profiles = profilesFolder.listFiles();
		for (int i = 0; i < length; i++) {
			String name = profiles[i].getName();

			// Because the name is upper-cased first, the .XML test matches the extension in any
			// letter case.
			if (name.toUpperCase().endsWith(".xml")
					|| name.toUpperCase().endsWith(".XML")) {

				String profileGuid = ReadProfileGuid(
						profiles[i].getAbsolutePath(), "<Profile guid=");

				if (profileGuid.length() > 0) {
					if (profileGuid.compareTo(defaultProfileGuid) == 0) {
						// Drops the four-character extension. For example, "Office.xml" becomes
						// "Office", shown as "Office (Default)" with the resolved label.
						name = name.substring(0, name.length() - 4);
						defaultProfileName = name;
						defaultProfileName += " (" + defaultString + ")";
					} else {
						name = name.substring(0, name.length() - 4);
						// Non-default names are each followed by >>>, as in "A>>>B>>>", and are
						// split apart again below.
						profilesNames += name + ">>>";
					}
					// Counts default and non-default profiles alike, so the array below has room
					// for both.
					profileNum++;
				}
			}
		}
		String[] profilesNamesArray = new String[profileNum];
		int index = 0;
		// The default takes index 0 when it was found; the other names follow in listing order.
		if (defaultProfileName.length() > 0) {
			profilesNamesArray[0] = defaultProfileName;
			index ++;
		}
		// Each pass takes the text before the next >>> and drops it along with the three delimiter
		// characters.
		while (profilesNames.length() > 0) {
			int pos = profilesNames.indexOf(">>>");
			String oneProfileName = profilesNames.substring(0, pos);
			profilesNames = profilesNames.substring(pos + 3);
			profilesNamesArray[index++] = oneProfileName;
		}
		if (OS.isMacOSX()) {
			GSMacUtilsService muService = null;
			try {
				muService = (GSMacUtilsService) GSServiceManager
						.getServiceManager().getRuntimeService(GSMacUtilsService.NAME, getServices());
			} catch (GSServiceException gssex) {
				logEvent(this, "err", "Failed to get mac utils service due to: " 
						 + gssex.toString());
			}
			// If the service can't be obtained, the names are used unchanged.
			if (muService != null) {
				for (int i = 0; i < profilesNamesArray.length; i++) {
					profilesNamesArray[i] = muService.normalize(profilesNamesArray[i]);
				}
			}
		}
		workEnvironmentUserInputPanel.setFactoryDefaults(profilesNamesArray);
		workEnvironmentUserInputPanel.setActive(true);
	}

	/**
	 * Reads the whole file as UTF-8 and returns the 38 characters right after the first occurrence
	 * of searchString. It returns "" when the marker is absent or reading fails. Both guids are
	 * cut the same way, so comparing them compares the same span.
	 */
	private String ReadProfileGuid(String filePath, String searchString) {
		String bufferXml = "";

		try {
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(filePath);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			bufferXml = buffer.toString();
			int pos = bufferXml.indexOf(searchString);
			if (pos == -1)
				return "";
			return bufferXml.substring(pos + searchString.length(),
					pos + searchString.length() + 38);
		} catch (IOException ex) {
			return "";
		}
	}
	
	/**
	 * Returns true only when the component is active and not yet installed, and its parent bean is
	 * a feature that is both visible and active. Any ServiceException counts as not selected.
	 */
	private boolean isComponentSelectedToInstall() {
		try {
			  ProductService ps = (ProductService)getService("productService");			   
			  Boolean Active = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "active");
			   
			  if (!Active) {
			     return false;
			  }
		
			  Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "installed");
			   
			  if (Installed) {
			     return false;
			  }
		
			  ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			   	  
			  ProductBean b = t.getBean(componentId);
			  ProductBean parent = t.getParent(b);
			   
			  if (!(parent instanceof ProductFeature)) {
			     return false;
			  }
			   
			  String parentFeatureID = parent.getBeanId();
			 
			  Boolean featureVisible = (Boolean)ps.getProductBeanProperty("/product.xml", parentFeatureID, "visible");
			   
			  if (!featureVisible) {
			     return false;
			  }
		
			  Boolean featureActive = (Boolean)ps.getProductBeanProperty("/product.xml", parentFeatureID, "active");
			   
			  if (!featureActive) {
			      return false;
			  }
		
			  return true;
		} catch (ServiceException e) {
			  return false;  
		}
	}
	
	/**
	 * Declares the product service this action queries and adds the classes it uses at run time.
	 * When the OS check reports macOS it also adds the Mac utilities service. IO and service
	 * errors are logged and the build carries on.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		try {
			support.putClass(com.bellano.util.OS.class.getName());
			GSServiceManager.putClasses(support);
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(
							com.bellano.ishield.services.GSMacUtilsService.class.getName(), this, support);
				} catch (GSServiceException gssex) {
					support.logEvent(this, "err", gssex);
				}
			}
		}
		catch (java.io.IOException ioex) {
			support.logEvent(this, "err", ioex);
		}
	}
	
	// bean property accessors
	public void setWorkEnvironmentUserInputPanelId(
			String workEnvironmentUserInputPanelId) {
		this.workEnvironmentUserInputPanelId = workEnvironmentUserInputPanelId;
	}

	public String getWorkEnvironmentUserInputPanelId() {
		return workEnvironmentUserInputPanelId;
	}
	
	public void setDefaultProfilePath(String defaultProfilePath) {
		this.defaultProfilePath = defaultProfilePath;
	}

	public String getDefaultProfilePath() {
		return defaultProfilePath;
	}
	
	public void setProfilesFolderPath(String profilesFolderPath) {
		this.profilesFolderPath = profilesFolderPath;
	}

	public String getProfilesFolderPath() {
		return profilesFolderPath;
	}
	
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}
}
