/*
 * Builds the summary text for the install preview panel and hands it to that panel in a single
 * setText call at the end of execute. The text starts from beInDir and then adds, in order: the
 * install location, the visible and active features, notes for panels left on "factory",
 * updateVersion, the total required size, the start menu folder, plot maker personalization, and a
 * backup folder path for repair or update. The text field is shared state that getFeatures,
 * ReadChildren and getTotalSize append to, so they only make sense while execute runs. The $L and
 * $P tokens are appended as written, not resolved here.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the other wizard beans by fixed bean ids, so each of those beans must have the type it is
 * cast to, or execute throws ClassCastException.
 */
public class SetInstallPreviewTextWizardAction extends WizardAction
{
	/**
	 * Bean id of the plot maker component, read with the feature id below. The personalization
	 * section is shown only when both beans are active.
	 */
	private String		PlotMakerComponentBeanId	= "";
	private String		PlotMakerFeatureBeanId		= "";
	/**
	 * Filled by getTotalSize with the required byte count. It keeps its earlier value if the
	 * product service fails.
	 */
	private long			totalSizeBeforeInstall		= 0;
	/**
	 * Rebuilt from beInDir on every execute, so running the action again does not add to the text
	 * from the previous run.
	 */
	private String		text;
	/**
	 * Set once the first feature name is written, so each later name gets a leading <br>. execute
	 * resets it before each walk.
	 */
	private boolean		featureListed											= false;
	/**
	 * Prefix that every preview text starts with.
	 */
	private String		beInDir										= "";
	/**
	 * Appended as written between the feature block and the total size heading, and only when it
	 * is not empty.
	 */
	private String		updateVersion								= "";

	public void execute(WizardBeanEvent event)
	{
		// The panel must exist, because setText is called on it at the end without a null check.
		WizardBean mywizard = getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft");
		TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano) mywizard;

		// Assigning rather than appending is what clears the previous run's text.
		text = beInDir;

		if (OS.isMacOSX())
		{
			// On macOS the path is resolved and converted to HFS style first. If the Mac service
			// is unavailable, the plain resolved path is used.
			String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			text += "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";
		}
		else
		{
			// On other systems the location token goes into the text unresolved.
			text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";
		}

		text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";
		text += "<blockquote>";

		/**write out the features we install*/
		featureListed = false;
		// Appends the feature names straight into text, separated by <br>.
		getFeatures();

		// Makes sure only the first factory note adds an extra <br> after the feature list. For
		// example, two factory notes give "<br><br>noteA<br>noteB".
		boolean toWritebr = true;

		/**get back archicad data*/
		mywizard = getWizardTree().findWizardBean("workenvironmentarchicaduserinputpanel");
		if (mywizard != null)
		{
			WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel) mywizard;
			if (workEnvironmentUserInputPanel.isActive())
			{
				int fieldNum = workEnvironmentUserInputPanel.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = workEnvironmentUserInputPanel.getFields();

				//and if it is the factory
				if (userInputField[1].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{
						toWritebr = false;
						text = text + "<br>";
					}
					// Name of the feature that holds the component. It is empty when the panel is
					// missing or the component's direct parent is not a feature.
					String archicadLocalizedName = getLocalizedNameForWorkEnvironment(
							"setworkenvironmentarchicaduserinputpanel");

					text = text + "<br>$L(GR_Strings, WorkEnvironmentUserInputPanelInformation.description, "
							+ archicadLocalizedName + ")";
				}
			}
		}


		/**get back plot maker data*/
		mywizard = getWizardTree().findWizardBean("workenvironmentplotmakeruserinputpanel");
		if (mywizard != null)
		{
			WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel) mywizard;
			if (workEnvironmentUserInputPanel.isActive())
			{
				int fieldNum = workEnvironmentUserInputPanel.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = workEnvironmentUserInputPanel.getFields();
				// Same check as the ArchiCAD block above, reading field index 1.
				if (userInputField[1].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{
						toWritebr = false;
						text = text + "<br>";
					}
					String plotmakerLocalizedName = getLocalizedNameForWorkEnvironment(
							"setworkenvironmentplotmakeruserinputpanel");
					text = text + "<br>$L(GR_Strings, WorkEnvironmentUserInputPanelInformation.description, "
							+ plotmakerLocalizedName + ")";
				}
			}
		}

		/**get back library data*/
		mywizard = getWizardTree().findWizardBean("defaultlibraryuserinputpanel");
		if (mywizard != null)
		{
			UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) mywizard;
			if (userInputPanelBellano.isActive())
			{
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				// Library and translator panels keep their choice in field index 0, not 1.
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{
						toWritebr = false;
						text = text + "<br>";
					}
					text = text + "<br>$L(GR_Strings, DefaultLibraryUserInputPanelInformation.description)";
				}
			}
		}

		/**get back translator list data*/
		mywizard = getWizardTree().findWizardBean("translatorlistxmluserinputpanel");
		if (mywizard != null)
		{
			UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) mywizard;
			if (userInputPanelBellano.isActive())
			{
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{
						toWritebr = false;
						text = text + "<br>";
					}
					text = text + "<br>$L(GR_Strings, TranslatorListUserInputPanelInformation.description)";
				}
			}
		}

		/**get back translator data*/
		mywizard = getWizardTree().findWizardBean("translatorsuserinputpanel");
		if (mywizard != null)
		{
			UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) mywizard;
			if (userInputPanelBellano.isActive())
			{
				int fieldNum = userInputPanelBellano.getFields().length;
				UserInputField[] userInputField = new UserInputField[fieldNum];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{
						toWritebr = false;
						text = text + "<br>";
					}
					text = text + "<br>$L(GR_Strings, TranslatorsUserInputPanelInformation.description)";
				}
			}
		}


		// Closes the block opened before the feature list, even when no feature or note was
		// written.
		text = text + "</blockquote>";


		/**write out the total size of files*/
		
		if(updateVersion.length() != 0)
			text += updateVersion;
		
		text += "$L(GR_Strings, TotalSizeInformation.description)";
		text += "<blockquote>";
		// Appends the formatted size. If the product service fails, nothing is appended and the
		// block stays empty.
		getTotalSize();
		text += "</blockquote>";


		mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
		if (mywizard != null)
		{
			//get the selected start menu folder
			StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) (Object) mywizard;
			String SelectedStartMenuFolder = startMenuDestinationBellano.getStartMenuDestination();
			text = text + "$L(GR_Strings, StartMenuDestinationInformation.description)";
			text = text + "<blockquote>";
			// Folder text is appended as the panel returns it.
			text = text + SelectedStartMenuFolder;
			text = text + "</blockquote>";
		}

		/**get back plotmaker personalization data*/
		mywizard = getWizardTree().findWizardBean("plotmakerpersonalizationuserpanel");
		if (mywizard != null)
		{
			UserInputPanel userInputPanel = (UserInputPanel) mywizard;
			String userName = "";
			String companyName = "";
			int fieldNum = userInputPanel.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			userInputField = userInputPanel.getFields();
			// Name and company are read from field indexes 1 and 3, so the panel needs at least
			// four fields.
			userName = userInputField[1].getValue();
			companyName = userInputField[3].getValue();
			
			boolean plotMakerSelected = false;
			try
			{
				ProductService ps = (ProductService) getServices().getService("productService");
				Boolean selectedfeature = (Boolean) ps.getProductBeanProperty("/product.xml", PlotMakerFeatureBeanId, "active");
				Boolean selectedcomponent = (Boolean) ps.getProductBeanProperty("/product.xml", PlotMakerComponentBeanId, "active");
				// Both the feature and the component must report active.
				plotMakerSelected = selectedfeature && selectedcomponent;
			}
			catch(ServiceException e)
			{
			}

			// Stays false when the product service throws, so the section is left out.
			if(plotMakerSelected)
			{
				text += "$L(GR_Strings, PlotMakerPersonalizationInformation.description)";
				text += "<blockquote>";
				text += "$L(GR_Strings, PlotMakerPersonalizationInformation.userNameText) ";
				// Nine non-breaking spaces indent each value under its label.
				text += "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + userName;
				text += "<br>$L(GR_Strings, PlotMakerPersonalizationInformation.companyNameText) ";
				text += "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + companyName;
				text += "</blockquote>";
			}
		}

		/**write out the backup folder to be created in repair or update for backup*/

		mywizard = getWizardTree().findWizardBean("isalreadyinstalled");
		if (mywizard != null)
		{
			IsAlreadyInstalled isAlreadyInstalledWizardAction = (IsAlreadyInstalled) mywizard;
			String InstalledStatus = isAlreadyInstalledWizardAction.getInstalledStatus();
			// Only "installed" (repair) and "installedolder" (update) can show a backup folder.
			// Any other status skips the section.
			if (InstalledStatus.compareTo("installed") == 0 || InstalledStatus.compareTo("installedolder") == 0)
			{
				String setupTypePanelId = "";
				String setupType = "";
				String setupTypePanelSaveNoSaveId = "";
				String setupTypeSaveNoSave = "save";
				// "installed" looks for the addrepair panel, expects "repair", then reads
				// needbackuprepair. "installedolder" uses updatefresh, "update" and
				// needbackupupdate.
				if (InstalledStatus.compareTo("installed") == 0)
				{
					setupTypePanelId = "addrepair";
					setupType = "repair";
					setupTypePanelSaveNoSaveId = "needbackuprepair";
				}
				else
				{
					setupTypePanelId = "updatefresh";
					setupType = "update";
					setupTypePanelSaveNoSaveId = "needbackupupdate";
				}
				mywizard = getWizardTree().findWizardBean(setupTypePanelId);
				if (mywizard != null)
				{
					SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano) mywizard;
					String selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
					if (selectedSetupType.compareTo(setupType) == 0)
					{
						mywizard = getWizardTree().findWizardBean(setupTypePanelSaveNoSaveId);
						if (mywizard != null)
						{
							setupTypePanelBellano = (SetupTypePanelBellano) mywizard;
							selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
							// The second panel must return "save" for the backup location to be
							// shown.
							if (selectedSetupType.compareTo(setupTypeSaveNoSave) == 0)
							{
								//the wizard user chose to repair or update and wants to save the config files,
								//so lets write out where will we create backup folder
								String installLocation = resolveString("$P(absoluteInstallLocation)");
								// Can be empty when the registry lookup fails or the release
								// number is empty. The path then ends with just the separator.
								String backupFolderName = getBackupFolder(installLocation);
								text = text + "$L(GR_Strings, BackupFolderLocation.text)";
								text = text + "<blockquote>";
								if (OS.isMacOSX())
								{
									// macOS joins the path with "/" before converting it. Other
									// systems join it with a backslash inside resolveString.
									String HfsStyleBackupFolderPath = toHfsStylePath(resolveString("$P(absoluteInstallLocation)") + "/" + backupFolderName);
									text += HfsStyleBackupFolderPath;
								}
								else
								{
									text += resolveString("$P(absoluteInstallLocation)\\" + backupFolderName);
								}
								
								text = text + "</blockquote>";
							}
						}
					}
				}
			}
		}

		// The panel gets the text only here, after every section is built.
		textDisplayPanelBellano.setText(text);
	}

	/**lets create a name of for the backup folder*/
	private String getBackupFolder(String installLocation)
	{
		//we resolve the folder in every case - if it is changed, we use it
		String backupFolder = resolveString("$L(GR_Strings, BackupFolder.name)");
		
		// Maintenance part of the version, placed right before the release number in the name.
		String releaseType = "";
		
		String installedReleaseNumber = "";
				
		try
		{
			String productID = GetProductID();
			// Key lookup depends on GetProductID. If that returns "", the property name has no
			// product prefix.
			releaseType = resolveString("$P(" + productID + ".key.version.maintenance)");		
			
			//and the release
			String productUID = resolveString("$P(" + productID + ".key.UID)");
			RegistryService regService = (RegistryService) getService("registryService");
			// All registered installs that share this product UID. The highest update number among
			// them names the folder.
			SoftwareObject[] softObj = regService.getSoftwareObjects(productUID);
			
			int indexhighest = -1;
			String highestinstalledReleaseNumber = "";				
			for (int i = 0; i < softObj.length; i++)
			{
				installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
				// The first entry is taken as highest. So is any later entry while the highest
				// found so far is still empty.
				if (highestinstalledReleaseNumber.compareTo("") == 0)
				{
					highestinstalledReleaseNumber = installedReleaseNumber;
					indexhighest = i;
				}
				else
				{
					// Update numbers rank as in IsAlreadyInstalled: by the length of the number
					// without its trailing letter first, then as strings, so "10" ranks above "9",
					// "13" above "12A" and "12A" above "12".
					int length = installedReleaseNumber.replaceFirst("[A-Z]$", "").length();
					int highestLength = highestinstalledReleaseNumber.replaceFirst("[A-Z]$", "").length();
					if (length > highestLength || (length == highestLength &&
							installedReleaseNumber.compareTo(highestinstalledReleaseNumber) > 0))
					{
						highestinstalledReleaseNumber = installedReleaseNumber;
						indexhighest = i;
					}
				}
			}
			// Reads the winning entry again, which gives the same value as
			// highestinstalledReleaseNumber.
			installedReleaseNumber = softObj[indexhighest].getKey().getVersion().getUpdate();
		}catch(ServiceException se)
		{
			// Any registry or product service failure gives an empty name, so no backup folder is
			// named.
			return "";
		}
		
			if(installedReleaseNumber.length()==0)
				return "";

		// Name pattern is location/backupName.<maintenance><release>- followed by today's date.
		// For example, "Backup", "R" and "3" give ".../Backup.R3-" plus the date.
		String fullBackupFolderName = installLocation + "/" + backupFolder + "." + releaseType + installedReleaseNumber + "-";

		//however we create the folder, if it already exist, we add a _number to it
		Date date = new Date();
		// Month, day and four-digit year with no separators, in the default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddyyyy");
		String formatteddate = simpleDateFormat.format(date);

		fullBackupFolderName = fullBackupFolderName + formatteddate;

		//check whether the folder exist, if yes, then add _1, _2, etc
		File temp = new File(fullBackupFolderName);

		int i = 1;
		// Tries _1, _2 and so on until a path does not exist. If the base and _1 exist, the result
		// ends in _2.
		while (temp.exists())
		{
			Integer integer = Integer.valueOf(i++);
			temp = new File(fullBackupFolderName + "_" + integer.toString());
		}
		// Returns only the last path element, so the caller joins it to the install location
		// again.
		return temp.getName();
	}

	/**
	 * Returns the bean id of the root of the product tree, or "" when the product service throws.
	 */
	private String GetProductID()
	{		
		try
		{
			ProductService ps = (ProductService) getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = ((com.installshield.product.Product) (root));
			String productID = product.getBeanId();
			return productID;
		}
		catch(ServiceException e)
		{
			return "";
		}
	}



	/**write out the featurenames that are to be installed*/
	public void getFeatures()
	{
		try
		{
			// try find the product service                      
			ProductService ps = (ProductService) getService("productService");

			// get the root tree bean                      
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			// Starts the walk at the root with no indent. A ServiceException here leaves the
			// feature list empty.
			ReadChildren(ps, t, root, "");
		}
		catch(ServiceException e)
		{}
	}

	/** read children recoursively*/
	public void ReadChildren(ProductService ps, ProductTree t, ProductBean root, String indent)
	{
		// Walks every child, not just features. Components and hidden or inactive features are not
		// listed, but their children are still visited.
		int c = t.getChildCount(root);
		for(int i=0 ; i<c ; i++)
		{
			ProductBean b = t.getChild(root, i);
			if(b instanceof ProductFeature)
			{
				String beanId = b.getBeanId();
				if(b instanceof ProductFeature)
				{
					try
					{
						// A feature is listed only when it is both visible and active.
						Boolean Visible = ((Boolean) ps.getProductBeanProperty("/product.xml", beanId, "visible"));
						if(Visible)
						{
							Boolean Active = ((Boolean) ps.getProductBeanProperty("/product.xml", beanId, "active"));
							if(Active)
							{
								String featureLocalizedName = ((String) ps.getProductBeanProperty("/product.xml", beanId, "localizedDisplayName"));

								// The first listed name has no leading <br>, and every later one
								// gets one.
								if(!featureListed)
									featureListed = true;
								else
									text=text+"<br>";
								// Indent grows by three non-breaking spaces per tree level.
								// Children of the root have none, and their children get three.
								text=text+indent+featureLocalizedName;
							}
						}
					}
					catch(ServiceException e)
					{
						// This skips only this feature and its children. The remaining siblings
						// here are still listed.
						continue;
					}
				}
			}
			// Recurses with the deeper indent, whether or not this child was listed.
			ReadChildren(ps, t, b, indent + "&nbsp;&nbsp;&nbsp;");
		}
	}

	/**get the localized name of the feature containing the work environment component*/
	public String getLocalizedNameForWorkEnvironment(String setWorkEnvironmentUserInputPanelId)
	{
		WizardBean mywizard = getWizardTree().findWizardBean(setWorkEnvironmentUserInputPanelId);
		if(mywizard == null)
		{
			return "";
		}

		SetWorkEnvironmentUserInputPanel setWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel) mywizard;
		// Component id configured on the work environment panel.
		String componentId = setWorkEnvironmentUserInputPanel.getComponentId();

		try
		{
			// try find the product service                      
			ProductService ps = (ProductService) getService("productService");

			// get the root tree bean                      
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);

			ProductBean b = t.getBean(componentId);
			// Only the direct parent is checked. If it is not a feature, "" is returned instead of
			// searching higher up the tree.
			ProductBean parent = t.getParent(b);
			if(!(parent instanceof ProductFeature))
				return "";

			String featureLocalizedName = ((String) ps.getProductBeanProperty("/product.xml", parent.getBeanId(), "localizedDisplayName"));
			return featureLocalizedName;
		}
		catch(ServiceException e)
		{
			// A service failure also gives "", so the description gets an empty name.
			return "";
		}
	}


	/**write out the total size to be installed*/
	public void getTotalSize()
	{
		try
		{
			ProductService productservice = (ProductService) getService("productService");

			// Required bytes are computed twice, once for each use.
			setTotalSizeBeforeInstall(productservice.getRequiredBytes("/product.xml", productservice.getProductTreeRoot("/product.xml")).getTotalBytes());

			// The byte count is formatted by FileUtils.formatSizeAsBytes and appended to text.
			// Only execute reads the result.
			String strSize = FileUtils.formatSizeAsBytes(productservice.getRequiredBytes("/product.xml", productservice.getProductTreeRoot("/product.xml")).getTotalBytes());
			text=text+strSize;

		}
		catch(ServiceException e)
		{
		}
	}


	/**get available space on disked in byte*/
	public long getAvailableSpace()
	{
		try
		{
			FileService fileservice = (FileService) getService("fileService");
			// Free space on the partition that holds the install location.
			return fileservice.getPartitionFreeSpace(getPartitionName());
		}
		catch(ServiceException e)
		{
			// Returns 0 when either service lookup fails.
			return 0;
		}
	}


	/**get installlocation partition name*/
	public String getPartitionName()
	{
		try
		{
			FileService fileservice = (FileService) getService("fileService");
			// The partition list is passed on so the file service can choose which partition
			// contains the location.
			String[] partitionNames = fileservice.getPartitionNames();

			ProductService productservice = (ProductService) getService("productService");
			String absoluteInstallLocation = (String) productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");

			// Chooses from the names read above, the partition that holds the absolute install
			// location.
			return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
		}
		catch(ServiceException e)
		{
			// Returns "" on failure. getAvailableSpace then asks the file service about an empty
			// partition name.
			return "";
		}
	}


	/**get installlocation partition name, or the install location itself if the partition is the root*/
	public String getPartitionName2()
	{
		String partitionName = getPartitionName();
		// When the location sits on the root partition "/", the resolved install location is
		// returned in its place.
		if(partitionName.equals(resolveString("/")))
			partitionName = resolveString("$P(absoluteInstallLocation)");
		return partitionName;
	}
	
	/** convert a path to HFS style using the Mac file utils service, unchanged if the service is unavailable */
	private String toHfsStylePath(String path)
	{
		GSMacFileUtilsService mfService = null;
		try
		{
			// Looks up the Mac file utils service at install time. build places it in the
			// installer only on macOS.
			GSServiceManager gsman = GSServiceManager.getServiceManager();
			mfService = (GSMacFileUtilsService) gsman.getService(GSMacFileUtilsService.class.getName(), this);
		}
		catch(GSServiceException gssex)
		{
			// A lookup failure is only logged, and the path is returned unchanged.
			logEvent(this, "err", gssex);
		}
		if(mfService!=null)
		{
			return mfService.toHfsStylePath(path);
		}
		return path;
	}


	/**
	 * Adds to the installer the services, resource bundles and classes that execute uses at run
	 * time.
	 */
	public void build(WizardBuilderSupport support)
	{
		//put required services
		support.putRequiredService("productService");
		support.putRequiredService("fileService");
		
		try
		{
			// An IOException from any put call in this block skips the calls after it and is only
			// logged.
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			
			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());
			
			// Checks the OS the build runs on, so the Mac service is included only in builds made
			// on macOS.
			if(OS.isMacOSX())
			{
				try
				{
					// MacFileUtils Service
					GSServiceManager gsman = GSServiceManager.getServiceManager();
					gsman.putService(GSMacFileUtilsService.class.getName(), this, support);
				}
				catch(GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}
			}
		}
		catch(IOException ioex)
		{
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Plot maker feature and component ids are configured through these accessors and read by
	 * execute.
	 */
	public void setPlotMakerFeatureBeanId(String PlotMakerFeatureBeanId){
		this.PlotMakerFeatureBeanId = PlotMakerFeatureBeanId;
	}
	public String getPlotMakerFeatureBeanId(){
		return PlotMakerFeatureBeanId;
	}
	
	public void setPlotMakerComponentBeanId(String PlotMakerComponentBeanId){
		this.PlotMakerComponentBeanId = PlotMakerComponentBeanId;
	}
	public String getPlotMakerComponentBeanId(){
		return PlotMakerComponentBeanId;
	}

	/**
	 * Called by getTotalSize. The value is not used anywhere else in this class.
	 */
	public void setTotalSizeBeforeInstall(long totalSizeBeforeInstall)
	{	
		this.totalSizeBeforeInstall = totalSizeBeforeInstall; }
		
		public long getTotalSizeBeforeInstall() {	return totalSizeBeforeInstall; }

	/**
	 * Text that every preview starts with, before the install location.
	 */
	public void setBeInDir(String beInDir) {	
		this.beInDir = beInDir; 					 
	}
	
	public String getBeInDir() { 
		return beInDir; 			 
	}

	/**
	 * An empty string leaves this section out of the preview.
	 */
	public void setUpdateVersion(String updateVersion) {
		this.updateVersion = updateVersion;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}
}
