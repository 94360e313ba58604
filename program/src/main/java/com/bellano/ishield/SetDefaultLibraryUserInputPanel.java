/*
 * Offers default library locations as choices on a panel, but only when component componentId is
 * about to be installed and CompanyDefaults/<defaultLibrariesPath> exists relative to the working
 * directory. execute hides the panel, reads the file as text and pulls out each <LibraryLocations>
 * value. It turns each URL-like value into a local path, stores the paths as the choices of field
 * index 2, then shows the panel. isComponentSelectedToInstall queries the product service declared
 * in build.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldChoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetDefaultLibraryUserInputPanel extends WizardAction {
    private String defaultLibrariesPath = "";
	private String componentId = "";
	
	public void execute(WizardBeanEvent event) {
	    Platform platform = Platform.currentPlatform;
	    // Any platform whose name is not exactly "Mac OS X" is handled as Windows.
	    boolean platformWindows = (platform.getName().compareTo("Mac OS X") != 0);
	    
	    char folderSeparator = platformWindows ? '\\' : ':';
	    
	    WizardBean wizardBean = getWizardTree().findWizardBean("defaultlibraryuserinputpanel");
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;

		
		// Hiding the panel first means every early return leaves it inactive.
		userInputPanelBellano.setActive(false);
		if (!isComponentSelectedToInstall()) {
			return;
		}

		String fullDefaultLibrariesPath = "CompanyDefaults/" + defaultLibrariesPath;
		File defaultLibraries = new File(fullDefaultLibrariesPath);
			
		if (defaultLibraries.exists()) {
			int fieldNum = userInputPanelBellano.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			userInputField = userInputPanelBellano.getFields();
		
			String defaultLibrariesXml = getDefaultLibrariesXml(fullDefaultLibrariesPath);
			
			int pathNum = 0;
			
			int pos;
			int index = 0;
			 
			// A first pass counts elements to size the array; 18 is the length of
			// "<LibraryLocations>". If the file could not be read, the text is "", the count is 0,
			// and the panel is still shown with no choices.
			while ((index = defaultLibrariesXml.indexOf("<LibraryLocations>", index)) != -1) {
				pathNum++;
				index += 18;
			}
			
			UserInputFieldChoice[] userInputFieldChoiceArray = new UserInputFieldChoice[pathNum];
			index = 0;
			
			for (int i = 0; i < pathNum; i++) {
				userInputFieldChoiceArray[i] = new UserInputFieldChoice();
				
				index = defaultLibrariesXml.indexOf("<LibraryLocations>", index);
				index += 18;
				
				// Relies on a closing tag following each opening tag.
				int indexEnd = defaultLibrariesXml.indexOf("</LibraryLocations>", index);
				
				String path = defaultLibrariesXml.substring(index, indexEnd);
				
				if ((pos = path.indexOf(":///")) == -1) {
				    if (platformWindows) {
				        pos = path.indexOf(":");
				        path = path.substring(pos + 1);
				    } else {
				        pos = path.indexOf("://");
				        path = path.substring(pos + 3);
				        
				        pos = path.indexOf("/");
				        path = path.substring(pos + 1);
				    }
				} else {
					path = path.substring(pos + 4);
				}
				
				path = path.replace('/', folderSeparator);
				
				// Only the display name of each choice is set.
				userInputFieldChoiceArray[i].setDisplayName(path);
			}
			
			userInputField[2].setChoices(userInputFieldChoiceArray);
			
			userInputPanelBellano.setActive(true);
		}
	}
	
	/**
	 * Decodes the whole file as UTF-8 one character at a time; any IOException gives "".
	 */
	private String getDefaultLibrariesXml(String filePath) {
		String bufferXml = "";
		
		try {
			StringBuffer buffer = new StringBuffer();
			
			FileInputStream fis = new FileInputStream(filePath);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
	          
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			
			in.close();
			bufferXml = buffer.toString();
						
			return bufferXml;
		} catch (java.io.IOException ex) {
			return "";
		}
	}
	
	/**
	 * True only when the component is active and not yet installed, and its parent in the product
	 * tree is a feature that is both visible and active. Any ServiceException gives false.
	 */
	private boolean isComponentSelectedToInstall() {
		try {
			ProductService	ps = (ProductService)getService( "productService" );
		
			Boolean Active = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "active");
			if (!Active)
				return false;
			
			Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "installed");
			if (Installed)
				return false;
			
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean b = t.getBean (componentId);
			ProductBean parent = t.getParent (b);
			
			// A component whose parent is not a feature is never treated as selected.
			if (!(parent instanceof ProductFeature))
				return false;
			
			String parentFeatureID = parent.getBeanId();
			
			Boolean featureVisible = (Boolean)ps.getProductBeanProperty("/product.xml", parentFeatureID, "visible");
			if (!featureVisible)
				return false;
			
			Boolean featureActive = (Boolean)ps.getProductBeanProperty("/product.xml", parentFeatureID, "active");
			if (!featureActive)
				return false;
		} catch(com.installshield.wizard.service.ServiceException e) {
			return false;
		}
		
		return true;
	}
	
	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		support.putRequiredService("productService");
	}
	
	public void setDefaultLibrariesPath(String defaultLibrariesPath)
	{
		this.defaultLibrariesPath = defaultLibrariesPath;
	}

	public String getDefaultLibrariesPath()
	{
		return defaultLibrariesPath;
	}	

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}
}
