/*
 * Fills the work environment panel with the names of factory default profiles, or leaves it
 * inactive. execute first deactivates the panel. It then stops unless the component is chosen for
 * install, both configured paths exist under CompanyDefaults, and a default GUID can be read. It
 * lists the .xml files of the profiles folder, reads each one's profile GUID, and puts the profile
 * whose GUID matches the default first, tagged with the localized default text. Only then are the
 * names passed to the panel and the panel activated.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
    Worker class for the WorkEnvironmentUserInputPanel: gets the factory defaults for the panel
 */
public class SetWorkEnvironmentUserInputPanel extends WizardAction
{
	/**
	 * The panel's bean id, followed by paths relative to CompanyDefaults and the component id; all
	 * are set through the setters and read by execute.
	 */
	private String workEnvironmentUserInputPanelId = "";
	private String defaultProfilePath = "";
	private String profilesFolderPath = "";
	private String componentId = "";

	public SetWorkEnvironmentUserInputPanel()
	{
	}

	public void execute(WizardBeanEvent event)
	{
		WizardBean wizardBean = getWizardTree().findWizardBean(workEnvironmentUserInputPanelId);
		WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel)wizardBean;
		// Deactivating first means every early return below leaves the panel inactive.
		workEnvironmentUserInputPanel.setActive(false);

		if (!isComponentSelectedToInstall())
			return;

		String fullDefaultProfilePath = "CompanyDefaults/" + defaultProfilePath;
		String fullProfilesFolderPath = "CompanyDefaults/" + profilesFolderPath;

		// These are relative paths, so they resolve against the process working directory.
		File defaultProfile = new File(fullDefaultProfilePath);
		File profilesFolder = new File(fullProfilesFolderPath);
		if (!defaultProfile.exists() || !profilesFolder.exists())
			return;

		String defaultProfileGuid = ReadProfileGuid(fullDefaultProfilePath, "<DefaultProfileRef guid=");
		String defaultString = resolveString("$L(GR_Strings, Default.text)");

		if (defaultProfileGuid.length() == 0)
			return;

		String profilesNames = "";
		String defaultProfileName = "";

		int profileNum = 0;
		int length = profilesFolder.listFiles().length;
		File[] profiles = profilesFolder.listFiles();
		for (int i=0; i<length; i++)
		{
			String name = profiles[i].getName();
			// The name is upper-cased first, so any case of the extension matches.
			if (name.toUpperCase().endsWith (".xml") || name.toUpperCase().endsWith (".XML"))
			{
				String profileGuid = ReadProfileGuid(profiles[i].getAbsolutePath(), "<Profile guid=");

				if (profileGuid.length() > 0)
				{
					if (profileGuid.compareTo(defaultProfileGuid) == 0)
					{
						// Drops the four-character extension, so Office.xml becomes Office.
						name = name.substring(0, name.length()-4);
						defaultProfileName = name;
						defaultProfileName += " (" + defaultString + ")";
					}
					else
					{
						name = name.substring(0, name.length()-4);
						// Names are joined with >>> and split again below, once the array size is
						// known.
						profilesNames += name + ">>>";
					}
					profileNum++;
				}
			}
		}

		// profileNum counts the default and the others alike. For A.xml (default), B.xml and
		// C.xml, profilesNames is B>>>C>>> and the array becomes A plus the default tag in
		// parentheses, then B, then C.
		String[] profilesNamesArray = new String[profileNum];

		int index = 0;
		if (defaultProfileName.length() > 0)
			profilesNamesArray[index++] = defaultProfileName;

		while (profilesNames.length() > 0)
		{
			int pos = profilesNames.indexOf(">>>");
			String oneProfileName = profilesNames.substring(0, pos);
			profilesNames = profilesNames.substring(pos+3);
			profilesNamesArray[index++] = oneProfileName;
		}

		workEnvironmentUserInputPanel.setFactoryDefaults(profilesNamesArray);
		workEnvironmentUserInputPanel.setActive(true);
	}


	/**
	 * Reads the file as UTF-8 and returns the 38 characters that directly follow the first
	 * occurrence of searchString. Returns an empty string when searchString is absent or the file
	 * can't be read. substring throws if fewer than 38 characters follow.
	 */
	private String ReadProfileGuid(String filePath, String searchString)
	{
		String bufferXml = "";

		try
		{
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(filePath);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			while((ch = in.read())>-1)
				buffer.append((char)ch);
			in.close();
			bufferXml = buffer.toString();

			int pos = bufferXml.indexOf(searchString);
			if (pos == -1) return "";

			return bufferXml.substring(pos+searchString.length(), pos+searchString.length()+38);
		} catch(IOException ex) { return ""; }
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Determines whether the component is to be installed or not
	private boolean isComponentSelectedToInstall()
	{
		// True only when the component is active and not yet installed, and its parent bean is a
		// feature that is both visible and active. A ServiceException counts as false.
		try
		{
			ProductService productService = (ProductService)getService("productService");
			Boolean active = (Boolean)productService.getProductBeanProperty("/product.xml", componentId, "active");
			if (!active.booleanValue())
				return false;

			Boolean installed = (Boolean)productService.getProductBeanProperty("/product.xml", componentId, "installed");
			if (installed.booleanValue())
				return false;

			ProductTree tree = productService.getSoftwareObjectTree( "/product.xml", null );
			ProductBean bean = tree.getBean( componentId );
			ProductBean parent = tree.getParent( bean );
			if (!(parent instanceof ProductFeature))
				return false;

			String parentFeatureID = parent.getBeanId(); 
			
			Boolean featureVisible = (Boolean)productService.getProductBeanProperty("/product.xml", parentFeatureID, "visible");
			if (!featureVisible.booleanValue())
				return false;

			Boolean featureActive = (Boolean)productService.getProductBeanProperty("/product.xml", parentFeatureID, "active");
			if (!featureActive.booleanValue())
				return false;

			return true;
		}
		catch(ServiceException ex) {}

		return false;
	}

	/**
	 * Declares productService so that getService can return it at run time.
	 */
	public void build( WizardBuilderSupport support ) 
	{
		support.putRequiredService("productService");
	}

	public void setWorkEnvironmentUserInputPanelId( String workEnvironmentUserInputPanelId )
	{
		this.workEnvironmentUserInputPanelId = workEnvironmentUserInputPanelId;
	}

	public String getWorkEnvironmentUserInputPanelId()
	{
		return workEnvironmentUserInputPanelId;
	}

	public void setDefaultProfilePath( String defaultProfilePath )
	{
		this.defaultProfilePath = defaultProfilePath;
	}

	public String getDefaultProfilePath()
	{
		return defaultProfilePath;
	}

	public void setProfilesFolderPath( String profilesFolderPath )
	{
		this.profilesFolderPath = profilesFolderPath;
	}

	public String getProfilesFolderPath()
	{
		return profilesFolderPath;
	}

	public void setComponentId( String componentId )
	{
		this.componentId = componentId;
	}

	public String getComponentId()
	{
		return componentId;
	}
}
