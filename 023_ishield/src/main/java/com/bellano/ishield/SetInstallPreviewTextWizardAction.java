/*
 * Builds the preview text shown just before installation and passes it to the panel with bean id
 * installpreviewtextdisplaypanelgraphisoft. execute assembles the parts in a fixed order: the
 * install location, the list of selected features, notes for input panels left on their "factory"
 * value, the total size, the Start Menu folder, personalization details and the backup folder
 * name. The text field is shared state, because execute resets it and getFeatures, ReadChildren
 * and getTotalSize then append to it, so those helpers only add to the preview when execute calls
 * them in that sequence. Most wording goes in as $L and $P placeholders rather than as resolved
 * strings, and the properties set through the setters decide which optional parts appear.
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
 * A wizard action that produces no installer changes of its own: its effect is the text set on the
 * preview panel, plus totalSizeBeforeInstall, which getTotalSize records as a side effect.
 */
public class SetInstallPreviewTextWizardAction extends WizardAction 
{
	/**
	 * Bean ids in /product.xml whose "active" properties must both be true for the personalization
	 * section to appear. With the default empty ids the lookup depends on how the product service
	 * treats an empty id.
	 */
	private	String	PlotMakerComponentBeanId = "";
	private	String	PlotMakerFeatureBeanId = "";
	private long totalSizeBeforeInstall = 0;	//Total size before install in bytes, set by getTotalSize

   // The text to display.
	private String text;
	/**
	 * Cleared by execute before each feature walk and set by ReadChildren after the first listed
	 * feature, so features are separated by <br> with no leading break.
	 */
	private boolean featureListed = false;
	/**
	 * Leading text of the preview, put in front of the install location. execute copies it into
	 * text, so each run starts again from this value.
	 */
	private String beInDir = "";
	/**
	 * Appended right after the feature and notes blockquote closes, and only when non-empty.
	 */
	private String updateVersion = "";
	/**
	 * Added on its own line after the feature list, inside the same blockquote, and only when
	 * non-empty.
	 */
	private	String wibuVersion = "";
	/**
	 * When false, execute leaves out the total size heading and value, and getTotalSize is not
	 * called, so totalSizeBeforeInstall keeps its previous value.
	 */
	private boolean showTotalSize = true;

	
   /**
    * Every section is looked up by a fixed bean id, and most sections are left out when their bean
    * is absent. The preview panel itself is the exception: execute ends by calling setText on it.
    */
   public void execute( WizardBeanEvent event ) 
   {
	   // Logging happens only when a bean with id gslogall exists in the wizard tree.
	   GSLogAll gsLogAll = null;		
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if ( wizardBean != null ) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if ( gsLogAll != null ) {
			gsLogAll.log( "SetInstallPreviewTextWizardAction (" + getBeanId() + ")" );
		}
           
      // Get the panel that displays the preview text.
      WizardBean mywizard = getWizardTree().findWizardBean( "installpreviewtextdisplaypanelgraphisoft" );
      TextDisplayPanelBellano textDisplayPanelBellano = ( TextDisplayPanelBellano ) mywizard ;
	 	// Assigning rather than appending means running execute again replaces the earlier preview
	 	// instead of adding to it.
	 	text = beInDir;
		// On macOS the location is resolved here and turned into an HFS-style path. Elsewhere the
		// $P placeholder goes into the text unresolved.
		if (OS.isMacOSX()) {
			String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			text += "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";
		}
		else
			text += "<blockquote>" + "$P(absoluteInstallLocation)" + "</blockquote>";

		text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";
		// getFeatures reads featureListed to decide whether a feature line needs a leading <br>.
		featureListed = false;
		text += "<blockquote>";
		getFeatures();
		if (wibuVersion.length() != 0)
		{
			text+= "<br>";
			text+= wibuVersion;
		}
		// Only the first "factory" note writes this extra <br>, which leaves a blank line between
		// the feature list and the notes. For example, if both the work-environment note and the
		// default-library note apply, the output is <br><br>note1<br>note2.
		boolean toWritebr = true;

	
    	// The work-environment panels keep their choice in field 1, while the library, translator
    	// and template panels below read field 0. A note is added only for an active panel whose
    	// value is exactly "factory".
    	mywizard = getWizardTree().findWizardBean( "workenvironmentarchicaduserinputpanel" );
		if ( mywizard != null ) 
		{
			WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = ( WorkEnvironmentUserInputPanel ) mywizard ;  
			if ( workEnvironmentUserInputPanel.isActive() )
			{
				int fieldNum = workEnvironmentUserInputPanel.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = workEnvironmentUserInputPanel.getFields();
				if (userInputField[1].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					// The $L argument is the display name of the feature that owns the component
					// configured on the matching set-panel. It is empty when that cannot be found.
					String archicadLocalizedName = getLocalizedNameForWorkEnvironment("setworkenvironmentarchicaduserinputpanel");
					text+= "<br>" + "$L(GR_Strings, WorkEnvironmentUserInputPanelInformation.description, " + archicadLocalizedName + ")";
				}
			}
		}
		
		mywizard = getWizardTree().findWizardBean( "workenvironmentplotmakeruserinputpanel" );
		if ( mywizard != null ) 
		{
			WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = ( WorkEnvironmentUserInputPanel ) mywizard ;  
			if ( workEnvironmentUserInputPanel.isActive() )
			{
				int fieldNum = workEnvironmentUserInputPanel.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = workEnvironmentUserInputPanel.getFields();
				if (userInputField[1].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					String plotmakerLocalizedName = getLocalizedNameForWorkEnvironment("setworkenvironmentplotmakeruserinputpanel");
					text+= "<br>" + "$L(GR_Strings, WorkEnvironmentUserInputPanelInformation.description, " + plotmakerLocalizedName + ")";
				}
			}
		}
		
	
    	mywizard = getWizardTree().findWizardBean( "defaultlibraryuserinputpanel" );
		if ( mywizard != null ) 
		{
			UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano ) mywizard ;  
			if ( userInputPanelBellano.isActive() )
			{
				int fieldNum = userInputPanelBellano.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					text+= "<br>" + "$L(GR_Strings, DefaultLibraryUserInputPanelInformation.description)";
				}
			}
		}
	
    	mywizard = getWizardTree().findWizardBean( "translatorlistxmluserinputpanel" );
		if ( mywizard != null ) 
		{
			UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano ) mywizard ;  
			if ( userInputPanelBellano.isActive() )
			{
				int fieldNum = userInputPanelBellano.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					text+= "<br>" + "$L(GR_Strings, TranslatorListUserInputPanelInformation.description)";
				}
			}
		}
	
    	mywizard = getWizardTree().findWizardBean( "translatorsuserinputpanel" );
		if ( mywizard != null ) 
		{
			UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano ) mywizard ;  
			if ( userInputPanelBellano.isActive() )
			{
				int fieldNum = userInputPanelBellano.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					text+= "<br>" + "$L(GR_Strings, TranslatorsUserInputPanelInformation.description)";
				}
			}
		}
	
    	mywizard = getWizardTree().findWizardBean( "ifctranslatorlistxmluserinputpanel" );
		if ( mywizard != null ) 
		{
			UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano ) mywizard ;  
			if ( userInputPanelBellano.isActive() )
			{
				int fieldNum = userInputPanelBellano.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					text+= "<br>" + "$L(GR_Strings, IFCTranslatorListUserInputPanelInformation.description)";
				}
			}
		}
	
    	mywizard = getWizardTree().findWizardBean( "ifctranslatorsuserinputpanel" );
		if ( mywizard != null ) 
		{
			UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano ) mywizard ;  
			if ( userInputPanelBellano.isActive() )
			{
				int fieldNum = userInputPanelBellano.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					text+= "<br>" + "$L(GR_Strings, IFCTranslatorsUserInputPanelInformation.description)";
				}
			}
		}
	
    	mywizard = getWizardTree().findWizardBean( "templatesuserinputpanel" );
		if ( mywizard != null ) 
		{
			UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano ) mywizard ;  
			if ( userInputPanelBellano.isActive() )
			{
				int fieldNum = userInputPanelBellano.getFields().length;
		      UserInputField[] userInputField = new UserInputField[ fieldNum ];
				userInputField = userInputPanelBellano.getFields();
				if (userInputField[0].getValue().compareTo("factory") == 0)
				{
					if (toWritebr)
					{	
						toWritebr = false;
						text+= "<br>";
					}
					text+= "<br>" + "$L(GR_Strings, TemplatesUserInputPanelInformation.description)";
				}
			}
		}
		
		// Closes the blockquote opened before getFeatures, so features, the WIBU line and all
		// notes share one indented block.
		text+= "</blockquote>";
		if (updateVersion.length() != 0)
		{
			text+= updateVersion;
		}
		if ( showTotalSize ) {
			text+= "$L(GR_Strings, TotalSizeInformation.description)";
			text+= "<blockquote>";
			// getTotalSize appends the formatted size inside this blockquote and also records the
			// byte count.
			getTotalSize();
			text+= "</blockquote>";
		}


// StartMenu folder
		mywizard = getWizardTree().findWizardBean( "startmenudestinationgraphisoft" );
		if ( mywizard != null )
		{
			StartMenuDestinationBellano startMenuDestinationBellano = ( StartMenuDestinationBellano ) mywizard ;  
			String SelectedStartMenuFolder=startMenuDestinationBellano.getStartMenuDestination();
			text+= "$L(GR_Strings, StartMenuDestinationInformation.description)";
			text+= "<blockquote>";
			text+= SelectedStartMenuFolder;
			text+= "</blockquote>";
		}

// Plot maker name/company
		mywizard = getWizardTree().findWizardBean( "plotmakerpersonalizationuserpanel" );
		if ( mywizard != null )
		{
			UserInputPanel userInputPanel = ( UserInputPanel ) mywizard ;  
			String userName = "";
			String companyName = "";
			int fieldNum = userInputPanel.getFields().length;
	      UserInputField[] userInputField = new UserInputField[ fieldNum ];
			userInputField = userInputPanel.getFields();
			userName = userInputField[1].getValue();
			companyName = userInputField[3].getValue();
			boolean plotMakerSelected = false;

			// If the product service fails, plotMakerSelected stays false and the whole
			// personalization section is left out.
			try 
			{
				ProductService ps = ( ProductService ) getServices().getService( "productService" );
				Boolean	selectedfeature = (Boolean) ps.getProductBeanProperty(
						"/product.xml", PlotMakerFeatureBeanId, "active");
				Boolean	selectedcomponent = (Boolean) ps.getProductBeanProperty(
						"/product.xml", PlotMakerComponentBeanId, "active");
				plotMakerSelected = selectedfeature && selectedcomponent;
			}
			catch (com.installshield.wizard.service.ServiceException e)
			{
			}
			if (plotMakerSelected)
			{
				text+= "$L(GR_Strings, PlotMakerPersonalizationInformation.description)";
				text+= "<blockquote>";
				text+= "$L(GR_Strings, PlotMakerPersonalizationInformation.userNameText) ";
				text+= "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + userName;
				text+= "<br>$L(GR_Strings, PlotMakerPersonalizationInformation.companyNameText) ";
				text+= "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + companyName;
				text+= "</blockquote>";
			}
		}

// Backup Folder
// Set save/no save panel-related text
		mywizard = getWizardTree().findWizardBean( "isalreadyinstalled" );
		if ( mywizard != null ) 
		{
			IsAlreadyInstalled isAlreadyInstalledWizardAction = ( IsAlreadyInstalled ) mywizard ;  
			String InstalledStatus = isAlreadyInstalledWizardAction.getInstalledStatus();

			if ( 	InstalledStatus.compareTo("installed") == 0 ||
					InstalledStatus.compareTo("installedolder") == 0
						) {
				String setupTypePanelId = "";
				String setupType = "";
				String setupTypePanelSaveNoSaveId = "";
				String setupTypeSaveNoSave = "save";
				
				// "installed" goes through the addrepair and needbackuprepair panels and expects
				// "repair". "installedolder" goes through the updatefresh and needbackupupdate
				// panels and expects "update".
				if ( InstalledStatus.compareTo("installed") == 0 ) {
					setupTypePanelId = "addrepair";
					setupType = "repair";
					setupTypePanelSaveNoSaveId = "needbackuprepair"; 
				} else {
					setupTypePanelId = "updatefresh";
					setupType = "update";
					setupTypePanelSaveNoSaveId = "needbackupupdate";
				}
		    	mywizard = getWizardTree().findWizardBean( setupTypePanelId );
				if ( mywizard != null ) 
				{
					SetupTypePanelBellano setupTypePanelBellano = ( SetupTypePanelBellano ) mywizard ; 
					String selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
					if ( selectedSetupType.compareTo( setupType ) == 0 ) { 
				    	mywizard = getWizardTree().findWizardBean( setupTypePanelSaveNoSaveId );
						if ( mywizard != null ) 
						{
							setupTypePanelBellano = ( SetupTypePanelBellano ) mywizard ; 
							selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
							if ( selectedSetupType.compareTo(setupTypeSaveNoSave) == 0 ) { 
								String installLocation = resolveString("$P(absoluteInstallLocation)");
								// getBackupFolder returns only the folder's own name, so the
								// install location is put back in front of it below. It returns ""
								// when no update number is found, and then the shown path ends
								// with the separator.
								String backupFolderName = getBackupFolder(installLocation);
								text += "$L(GR_Strings, BackupFolderLocation.text)";
								text += "<blockquote>";
								// Mac paths are joined with "/" and converted to HFS style. Other
								// systems join with a backslash and resolve the $P placeholder
								// here.
								if (OS.isMacOSX()) {
									String HfsStyleBackupFolderPath = toHfsStylePath(resolveString("$P(absoluteInstallLocation)") + "/" + backupFolderName);
									text += HfsStyleBackupFolderPath;
								}
								else
									text += resolveString(("$P(absoluteInstallLocation)\\" + backupFolderName));

								text += "</blockquote>";
							}
						}
					}
				}
			}
		}

// Set the text property value.
      textDisplayPanelBellano.setText( text );
   }
   
	/**
	 * Derives a backup folder name from the localized BackupFolder.name, the installed product's
	 * maintenance-version key and the highest installed update number, followed by "-" and today's
	 * date as MMddyyyy. For example, with name B, release type R and update 3 the candidate is
	 * B.R3- followed by the date. If that folder exists under installLocation, _1, _2 and so on
	 * are tried in turn.
	 */
	private String getBackupFolder( String installLocation ) {
		String backupFolder = resolveString( "$L(GR_Strings, BackupFolder.name)" );
		String releaseType = "";
		String installedReleaseNumber = "";
		
		try {
			// The root product bean id is the prefix of the $P keys read below. GetProductID
			// returns "" when the service fails.
			String productID = GetProductID();

			releaseType = resolveString( "$P(" + productID + ".key.version.maintenance)" );

			String productUID = resolveString( "$P(" + productID + ".key.UID)" ); 
			RegistryService regService = (RegistryService)getService( "registryService" );
			SoftwareObject[] softObj = regService.getSoftwareObjects( productUID );
			// find the installed instance with the highest update number
			int indexhighest = -1;
			String highestinstalledReleaseNumber = "";
			
			// Update numbers rank as in IsAlreadyInstalled: by the length of the number without
			// its trailing letter first, then as strings, so "10" ranks above "9", "13" above
			// "12A" and "12A" above "12".
			for ( int i = 0; i < softObj.length; i++ ) {
				installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
				// The first entry seeds the maximum, and later entries are compared against it.
				if ( highestinstalledReleaseNumber.compareTo( "" ) == 0 ) {
					highestinstalledReleaseNumber = installedReleaseNumber;
					indexhighest = i;
				} else {
					// Stripping one trailing capital letter applies only to the length comparison.
					// Equal lengths are then compared on the full strings, which is how "12A"
					// beats "12".
					int length = installedReleaseNumber.replaceFirst( "[A-Z]$", "" ).length();
					int highestLength = highestinstalledReleaseNumber.replaceFirst( "[A-Z]$", "" ).length();
					if ( length > highestLength || ( length == highestLength &&
							installedReleaseNumber.compareTo( highestinstalledReleaseNumber ) > 0 ) ) {
						highestinstalledReleaseNumber = installedReleaseNumber;
						indexhighest = i;
					}
				}
			}
			
			// Re-reads the winning entry so installedReleaseNumber holds the highest update, not
			// the last one looped over.
			installedReleaseNumber = softObj[indexhighest].getKey().getVersion().getUpdate();

		} catch ( ServiceException se ) {
			// A registry or product service failure gives an empty name, and no folder is probed.
			return "";
		}
		
		if ( installedReleaseNumber.length() == 0 ) {
			return "";
		}
		
		String fullBackupFolderName = installLocation +"/" + backupFolder + "." +
							releaseType + installedReleaseNumber + "-";
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddyyyy");
		String formatteddate = simpleDateFormat.format(date);
		fullBackupFolderName += formatteddate;
		int i = 1;
		Integer integer;
		// File.exists checks relative to installLocation, because fullBackupFolderName starts with
		// it.
		File temp = new File(fullBackupFolderName);
		// append a counter until the folder name is unused
		while (temp.exists())
		{
			integer = new Integer(i++);
			temp = null;
			temp = new File(fullBackupFolderName + "_" + integer.toString());
		}
		// getName drops installLocation and keeps only the final path element, for example
		// B.R3-MMddyyyy_1.
		return temp.getName();
	}
	
	/**
	 * Reads the root of the /product.xml tree as a Product and returns its bean id. Returns ""
	 * when the product service throws.
	 */
	private String GetProductID() {
		try {
			ProductService ps = 
				( ProductService ) getService( "productService" );  
			ProductTree t = 
				ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = t.getRoot();
			Product product = (Product) root;
			String productID = product.getBeanId();
			return productID;
		} catch ( com.installshield.wizard.service.ServiceException e ) {
			return "";
		}
	}

	/**
	 * Starts the feature walk at the tree root with no indent. A failure to get the service or
	 * tree leaves text unchanged.
	 */
	public void getFeatures()
	{
		try 
		{
			ProductService ps = ( ProductService ) getService( "productService" );
			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = t.getRoot();
			ReadChildren(ps, t, root,"");

		} 
		catch ( com.installshield.wizard.service.ServiceException e ) {}
    }
	
	/**
	 * Walks the product tree depth first and lists only features that are both visible and active.
	 * It descends into every child, so an active feature under an inactive one is still listed.
	 * Each level adds three &nbsp; of indent. A ServiceException skips only that feature and its
	 * children.
	 */
	public void ReadChildren(ProductService ps,ProductTree t,ProductBean root, String indent)
	{
			int c = t.getChildCount(root); 
			for (int i = 0; i < c; i++) 
			{ 
				ProductBean b = t.getChild(root, i);
				if (b instanceof ProductFeature) 
				{
					String beanId = b.getBeanId();
					 if ( b instanceof ProductFeature ) 
					 {
					 	try 
					 	{
							Boolean Visible = (Boolean)ps.getProductBeanProperty("/product.xml",beanId,"visible");
							if (Visible.booleanValue())
							{
								 Boolean Active = (Boolean)ps.getProductBeanProperty(
										"/product.xml", beanId, "active");
								 if (Active.booleanValue()) 
								 {
									String featureLocalizedName = (String) ps.getProductBeanProperty(
											"/product.xml", beanId, "localizedDisplayName");
									// featureListed keeps a <br> from being written before the first listed
									// feature. execute resets it before each walk.
									if (!featureListed)
									{
										featureListed = true;
									}
									else
									{
										text+= "<br>";
									}
									text+= indent + featureLocalizedName;
								}
							}
						}
						catch (com.installshield.wizard.service.ServiceException e)
						{
							continue; 
						}
					}
				}
			// The recursion runs for every child, features or not, and each level adds three
			// &nbsp; to the indent.
			ReadChildren(ps,t,b,indent +"&nbsp;&nbsp;&nbsp;");						
			}
	}	
	
	/**
	 * Maps a set-work-environment panel to the display name of the feature that directly contains
	 * its component. Returns "" when the panel is missing, when the component's parent is not a
	 * ProductFeature, or when the product service throws.
	 */
	public String getLocalizedNameForWorkEnvironment( String setWorkEnvironmentUserInputPanelId)
	{
		WizardBean mywizard = getWizardTree().findWizardBean( setWorkEnvironmentUserInputPanelId );
		if ( mywizard == null)
		{
			return "";
		}
		SetWorkEnvironmentUserInputPanel

			setWorkEnvironmentUserInputPanel = ( SetWorkEnvironmentUserInputPanel ) mywizard ;  
		String componentId = setWorkEnvironmentUserInputPanel.getComponentId();
		try
			{
				ProductService ps = 
					( ProductService ) getService( "productService" );
				ProductTree t = 
					ps.getSoftwareObjectTree( "/product.xml", null );
				ProductBean b = t.getBean(componentId);
				ProductBean parent = t.getParent(b);
				if (parent instanceof ProductFeature)
				{
					String featureLocalizedName = (String) ps.getProductBeanProperty(
							"/product.xml", parent.getBeanId(), "localizedDisplayName");
					return featureLocalizedName;
				}
				else 
				{
					return "";
				}
			} 
			catch ( com.installshield.wizard.service.ServiceException e )
			{
				return "";
			}
	}

	/**
	 * Asks the product service for the bytes required by the whole product tree, stores that value
	 * through setTotalSizeBeforeInstall, then formats it with FileUtils.formatSizeAsBytes and
	 * appends it to text. The requirement is queried twice. If the first query throws, nothing is
	 * stored or appended. If only the second throws, the value is stored but no size text is
	 * added.
	 */
	public void getTotalSize()
	{
		try
		{
	      ProductService productservice = (ProductService)getService( "productService" );
		  setTotalSizeBeforeInstall(productservice.getRequiredBytes( "/product.xml", productservice.getProductTreeRoot( "/product.xml" ) ).getTotalBytes() );
	      String strSize = FileUtils.formatSizeAsBytes( productservice.getRequiredBytes("/product.xml", productservice.getProductTreeRoot("/product.xml") ).getTotalBytes() );
		  text+= strSize;
	      }
		  catch (com.installshield.wizard.service.ServiceException e)
		  {
	      }
	}

   /**
    * Free space on the partition that getPartitionName finds for the install location. Returns 0
    * when the file service throws.
    */
   public long getAvailableSpace()
	{
		try
		{
		  FileService fileservice = (FileService)getService( "fileService" );
	      return fileservice.getPartitionFreeSpace( getPartitionName() );
	      }
		  catch (com.installshield.wizard.service.ServiceException e)
		{
		return 0;
	}
            
	}
	
	   /**
	    * Finds which of the file service's partition names holds the product's
	    * absoluteInstallLocation. Returns "" when either service throws.
	    */
	   public String getPartitionName()
		{
		   try
		   {
			  FileService fileservice = (FileService)getService( "fileService" );
		      String[] partitionNames = fileservice.getPartitionNames();
		      ProductService productservice = (ProductService)getService( "productService" );
		      String absoluteInstallLocation = (String)productservice.getProductBeanProperty( "/product.xml", null, "absoluteInstallLocation" );
		      return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
		   }
		   catch (com.installshield.wizard.service.ServiceException e)
		   {
		   }
			return "";
		}
	   
		public String getPartitionName2()
		{
			String partitionName = getPartitionName();
			// Compared against the resolved "/" so that a bare root partition is replaced by the
			// full install location.
			if (partitionName.equals(resolveString("/"))) {
				// if we are not on Win (or there is no partition),
				// maybe the partitionName would be "/" while we should
				// display the actual installLocation.
				partitionName = resolveString("$P(absoluteInstallLocation)");
			}
			return partitionName;
		}
	
	
/**
 * Returns the path unchanged when the Mac file utility service cannot be obtained. That error is
 * logged.
 */
private String toHfsStylePath( String path ) {
	GSMacFileUtilsService mfService = null;
	try {
			mfService = 
				(GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(),this);
	}
   	catch( GSServiceException gssex ) {
   		logEvent( this,"err", gssex );
   	}
	// Without the service (for example when it was not registered at build time) the path is
	// returned unchanged.
	if( mfService != null ) {
		return mfService.toHfsStylePath( path );
	} else
		return path;
}
	

	   /**
	    * Declares the services, resource bundles and classes the action needs at run time so they
	    * are packaged with the installer. The Mac file utility service is registered only when
	    * this build step runs on macOS. An IOException skips the registrations after the failing
	    * call, and it is logged.
	    */
	   public void build( WizardBuilderSupport support )
		{
	      support.putRequiredService( "productService" );
	      support.putRequiredService( "fileService" );
	      try {
	         support.putResourceBundles("GR_Strings");
	         support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());

			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				}
				catch( GSServiceException gssex ) {
					logEvent( this,"err", gssex );
				}
			}
	      } catch( IOException ioex ) {
				logEvent( this,"err", ioex );
			}
		}
		
	/**
	 * Plain accessors for the configurable properties. Values set here are read the next time
	 * execute runs.
	 */
	public void setPlotMakerFeatureBeanId( String PlotMakerFeatureBeanId ) 
	{
		this.PlotMakerFeatureBeanId = PlotMakerFeatureBeanId;
	}
	
	public String getPlotMakerFeatureBeanId() 
	{
		return PlotMakerFeatureBeanId;
	} 
	
	public void setPlotMakerComponentBeanId( String PlotMakerComponentBeanId ) 
	{
		this.PlotMakerComponentBeanId = PlotMakerComponentBeanId;
	}
	
	public String getPlotMakerComponentBeanId() 
	{
		return PlotMakerComponentBeanId;
	} 

	/**
	 * Normally set by getTotalSize. A value set here is overwritten the next time the size is
	 * computed successfully.
	 */
	public void setTotalSizeBeforeInstall( long totalSizeBeforeInstall ) 
	{
		this.totalSizeBeforeInstall = totalSizeBeforeInstall;
	}
	
	public long getTotalSizeBeforeInstall() 
	{
		return totalSizeBeforeInstall;
	}

	public void setBeInDir( String beInDir ) 
	{
		this.beInDir = beInDir;
	}
	
	public String getBeInDir() 
	{
		return beInDir;
	}

	public void setUpdateVersion( String updateVersion ) 
	{
		this.updateVersion = updateVersion;
	}
	
	public String getUpdateVersion() 
	{
		return updateVersion;
	}
	
	public void setWibuVersion( String wibuVersion ) 
	{
		this.wibuVersion = wibuVersion;
	}
	
	public String getWibuVersion() 
	{
		return wibuVersion;
	}

	/**
	 * Read by execute when it decides whether to add the total size section.
	 */
	public void setShowTotalSize(boolean show)
	{
		this.showTotalSize = show;
	}

	public boolean getShowTotalSize()
	{
		return this.showTotalSize;
	}
	
}
