/*
 * Fills the translators panel's choice field with the translator files found under
 * CompanyDefaults/<translatorsPath>. The panel is activated only when such files exist and the
 * configured component is about to be installed. execute deactivates the panel first, so every
 * early return leaves it inactive. It then counts the matching files and sizes the array to that
 * count. A second walk fills the array through the shared index field. Both walks use the same
 * filter and order, which keeps the count and the filled entries equal.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldChoice;

import java.io.File;

/** Sets uip's dxfconvertors' property */
public class SetTranslatorsUserInputPanel extends WizardAction {

	// parentFolder of the translators
	private String translatorsPath = "";
	/**
	 * Bean ID of the component whose selection decides whether the panel is shown; see
	 * isComponentSelectedToInstall.
	 */
	private String componentId = "";

	/**
	 * Next free slot in userInputFieldChoiceArray during getTranslators; reset to 0 before each
	 * walk.
	 */
	private int index = 0;
	private UserInputFieldChoice[] userInputFieldChoiceArray;
	private char folderSeparator;

	@Override
	public void execute(WizardBeanEvent event) {

		// Get the platform.
		Platform platform = Platform.currentPlatform;
		// Every platform whose name is not "Mac OS X" gets the '\\' separator; Mac OS X gets ':'
		// for display names.
		boolean platformWindows = (platform.getName().compareTo("Mac OS X") != 0);
		folderSeparator = (platformWindows)? '\\' : ':';

		WizardBean wizardBean = getWizardTree().findWizardBean("translatorsuserinputpanel");
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
		userInputPanelBellano.setActive(false);
		
		if ( !isComponentSelectedToInstall() )
			return;

		// A relative path, so it is resolved against the process working directory.
		String fullTranslatorsPath = "CompanyDefaults/" + translatorsPath;
		File translatorsFolder = new File(fullTranslatorsPath);
		if (!translatorsFolder.exists() || !notEmptyFolder(translatorsFolder))
			return;

		int fieldNum = userInputPanelBellano.getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = userInputPanelBellano.getFields();

		int translatorsNum = 0;
		translatorsNum += getTranslatorsNum(fullTranslatorsPath, "/");
		userInputFieldChoiceArray = new UserInputFieldChoice[translatorsNum];

		index = 0;
		getTranslators(fullTranslatorsPath, "/");
		// The choices go into the panel's third field.
		userInputField[2].setChoices(userInputFieldChoiceArray);

		userInputPanelBellano.setActive(true);
	}

	/** Returns true if folder contains file */
	private boolean notEmptyFolder(File folder) {
		if (!OS.isMacOSX()) {
			int fileNum = folder.listFiles().length;
			File[] files = folder.listFiles();

			for (int i = 0; i < fileNum; i++) {
				if (!files[i].isDirectory())
					return true;
				else if (notEmptyFolder(files[i]))
					return true;
			}
		} else { // mac
			int fileNum = folder.listFiles().length;
			File[] files = folder.listFiles();

			for (int i = 0; i < fileNum; i++) {
				if (files[i].isDirectory()) {
					if (notEmptyFolder(files[i]))
						return true;
				} else if (!files[i].getName().startsWith("."))
					return true;
			}
		}

		return false;
	}

	/**
	 * relativePath always starts and ends with "/", so appending a folder name and "/" keeps that
	 * form. The extension test must match the one in getTranslators, or the array built from this
	 * count would be the wrong size.
	 */
	private int getTranslatorsNum(String rootPath, String relativePath) {
		int num = 0;

		File folder = new File(rootPath + relativePath);
		int length = folder.listFiles().length;
		File[] files = folder.listFiles();
		for (int i = 0; i < length; i++) {
			if (files[i].isDirectory())
				num += getTranslatorsNum(rootPath, relativePath + files[i].getName() + "/");
			else {
				String name = files[i].getName();
				if (name.toUpperCase().endsWith(".xml") || name.toUpperCase().endsWith(".XML"))
					num++;
			}
		}

		return num;
	}

	/**
	 * Example: relativePath "/sub/" and file "a.XML" give "/sub/a.XML". Dropping the leading "/"
	 * gives "sub/a.XML", shown on Windows as "sub\a.XML".
	 */
	private void getTranslators(String rootPath, String relativePath) {

		File folder = new File(rootPath + relativePath);
		int length = folder.listFiles().length;
		File[] files = folder.listFiles();
		for (int i = 0; i < length; i++) {
			if (files[i].isDirectory())
				getTranslators(rootPath, relativePath + files[i].getName() + "/");
			else {
				String name = files[i].getName();
				if (name.toUpperCase().endsWith(".xml") || name.toUpperCase().endsWith(".XML")) {
					userInputFieldChoiceArray[index] = new UserInputFieldChoice();
					String addString = (relativePath + name);
					addString = addString.substring(1);
					addString = addString.replace('/', folderSeparator);
					userInputFieldChoiceArray[index].setDisplayName(addString);
					index++;
				}
			}
		}
	}
	
	// returns false if the component is not active or already installed, or if its parent feature is not visible or not active
	private boolean isComponentSelectedToInstall() {
		// Check if the component and its parent feature are selected to install
		try
		{
			ProductService ps = (ProductService) getService("productService");
			
			Boolean Active = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "active");

			if ( !Active )
				return false;
			
			Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", componentId, "installed");

			if ( Installed )
				return false;

			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);

			ProductBean b = t.getBean( componentId );
			// Only the direct parent is checked; a component whose parent is not a feature is
			// treated as not selected.
			ProductBean parent = t.getParent( b );

			if ( !(parent instanceof ProductFeature)  )
				return false;
			
			String parentFeatureID = parent.getBeanId();
			
			 Boolean featureVisible = (Boolean)ps.getProductBeanProperty("/product.xml", parentFeatureID, "visible");

			if ( !featureVisible )
				return false;
			
			 Boolean featureActive = (Boolean)ps.getProductBeanProperty("/product.xml", parentFeatureID, "active");

			 if ( !featureActive )
					return false;
			
		} catch (ServiceException e) {
			return false;
		}

		return true;
	}
		
	@Override
	public void build(WizardBuilderSupport support) {
		support.putRequiredService( "productService" );
	}
	/**
	 * Folder below CompanyDefaults that holds the translator files.
	 */
	public void setTranslatorsPath(String translatorsPath) {
		this.translatorsPath = translatorsPath;
	}

	public String getTranslatorsPath() {
		return translatorsPath;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}
}
