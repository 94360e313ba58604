/*
 * Builds the HTML summary that the installer shows before copying files and passes it to the text
 * display panel "installpreviewtextdisplaypanelgraphisoft". execute assembles the summary in the
 * shared field text, in order: install location, the visible active features, notes for panels
 * left at "factory", update version, total size, Start menu folder, PlotMaker personalization and
 * backup folder. getFeatures, ReadChildren and getTotalSize append directly to text, so they only
 * make sense while execute runs. Many entries are $L(...) and $P(...) expressions written into the
 * text unresolved. build registers the services, resource bundles and classes the action uses.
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

public class SetInstallPreviewTextWizardAction extends WizardAction
{
    /**
     * Bean ids of the PlotMaker feature and component; the personalization section appears only
     * when both beans are active.
     */
    private String  		PlotMakerComponentBeanId = new String("");
    private String  		PlotMakerFeatureBeanId = new String("");
    /**
     * Stored by getTotalSize during execute; stays 0 if execute never reaches it or the size query
     * fails.
     */
    private long			totalSizeBeforeInstall = 0;
	/**
	 * Shared output buffer. execute resets it, then execute, ReadChildren and getTotalSize all
	 * append to it before it is handed to the panel.
	 */
	private String			text;
	/**
	 * Tells ReadChildren whether a feature is the first one listed, so only later features get a
	 * leading <br>.
	 */
	private boolean			featureListed = false;
	/**
	 * Opening text of the summary. execute starts text from it, so it may hold HTML or
	 * expressions.
	 */
	private String			beInDir = new String("");
	/**
	 * Appended as is after the feature and note block, only when non-empty.
	 */
	private String			updateVersion = new String("");
	/**
	 * Appended on its own line directly after the feature list, only when non-empty.
	 */
	private String			wibuVersion = new String("");
	private boolean			showTotalSize = true;

    /**
     * Runs when the wizard reaches this action. Each step looks up its bean by id and quietly
     * skips its section when that bean is absent. The last step replaces the target panel's text.
     */
    public void execute( WizardBeanEvent event )
    {
		GSLogAll							GSLogAllWizardBean = null;
	    // Optional logger bean; when it is absent, nothing is logged.
	    WizardBean 							mybean = getWizardTree().findWizardBean( "gslogall" );  		
		
        if(mybean != null) 
		{
            GSLogAllWizardBean = (GSLogAll) mybean;
        } 		

        if (GSLogAllWizardBean != null) 
		{
            GSLogAllWizardBean.log("SetInstallPreviewTextWizardAction (" + getBeanId() + ")");
        }				
		
		WizardBean							mywizard;
		TextDisplayPanelBellano			targetBean = null;
    
		// Receives the finished text at the end of execute.
		mywizard	= getWizardTree().findWizardBean( "installpreviewtextdisplaypanelgraphisoft" );
		targetBean = (TextDisplayPanelBellano) mywizard;

		// Starting again from beInDir keeps repeated runs, such as going back and forward in the
		// wizard, from piling up old text.
		text = beInDir;
		if(OS.isMacOSX())
		{
			// On macOS the location is resolved now and converted to an HFS-style path. Elsewhere
			// the $P expression goes into the text unresolved.
			String HfsStyleAbsoluteInstallLocation = this.toHfsStylePath(this.resolveString("$P(absoluteInstallLocation)"));
			text += "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";
		}
		else
		{
			text += "<blockquote>" + "$P(absoluteInstallLocation)" + "</blockquote>";
		}
		text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";

		// Reset before listing so the first feature of this run gets no leading <br>.
		featureListed = false;		
		text += "<blockquote>";
        // Appends the features inside the blockquote opened above. The blockquote stays open for
        // the factory notes and is closed after them.
        getFeatures();
			
		if(wibuVersion.length() != 0)
		{
			text += "<br>";
			text += wibuVersion;
        }
		
		UserInputField[]			fields;
		int							fieldnum;
		// Only the first factory note adds an extra <br>, which leaves one blank line between the
		// feature list and the notes. Each note also starts with its own <br>. With two notes the
		// result is "<br><br>note1<br>note2".
		boolean						writebr = true;		
		
        mywizard = getWizardTree().findWizardBean("workenvironmentarchicaduserinputpanel");
		if (mywizard != null)
		{
            WorkEnvironmentUserInputPanel mypanel = (WorkEnvironmentUserInputPanel) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				// Work environment panels keep their choice in the second field, index 1. The
				// library, translator and template panels below use index 0.
				if(fields[1].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}				
					
					// The feature that owns the panel's component names the work environment in
					// the note; the name is empty when it cannot be found.
					String archicadLocalizedName = getLocalizedNameForWorkEnvironment("setworkenvironmentarchicaduserinputpanel");
					
					text += "<br>" + "$L(GR_Strings, WorkEnvironmentUserInputPanelInformation.description, " + archicadLocalizedName + ")" ;
				}
			}	
		}
		
        mywizard = getWizardTree().findWizardBean("workenvironmentplotmakeruserinputpanel");
		if (mywizard != null)
		{
            WorkEnvironmentUserInputPanel mypanel = (WorkEnvironmentUserInputPanel) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[1].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}				
					
					String plotmakerLocalizedName = getLocalizedNameForWorkEnvironment("setworkenvironmentplotmakeruserinputpanel");
					
					text += "<br>" + "$L(GR_Strings, WorkEnvironmentUserInputPanelInformation.description, " + plotmakerLocalizedName + ")" ;
				}
			}	
		}

        // The same pattern as above, one bean at a time: an active panel whose first field is
        // "factory" adds its own description line.
        mywizard = getWizardTree().findWizardBean("defaultlibraryuserinputpanel");
		if (mywizard != null)
        {
			UserInputPanelBellano mypanel = (UserInputPanelBellano) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[0].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}
					text += "<br>" + "$L(GR_Strings, DefaultLibraryUserInputPanelInformation.description)";
				}	
			}	
		}
	
      	mywizard = getWizardTree().findWizardBean("translatorlistxmluserinputpanel");
		if (mywizard != null)
        {
			UserInputPanelBellano mypanel = (UserInputPanelBellano) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[0].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}
					text += "<br>" + "$L(GR_Strings, TranslatorListUserInputPanelInformation.description)";
				}	
			}	
		}
	
		mywizard = getWizardTree().findWizardBean("translatorsuserinputpanel");
		if (mywizard != null)
        {
			UserInputPanelBellano mypanel = (UserInputPanelBellano) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[0].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}
					text += "<br>" + "$L(GR_Strings, TranslatorsUserInputPanelInformation.description)";
				}
			}
		}
	
		mywizard = getWizardTree().findWizardBean("ifctranslatorlistxmluserinputpanel");
		if (mywizard != null)
        {
			UserInputPanelBellano mypanel = (UserInputPanelBellano) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[0].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}
					text += "<br>" + "$L(GR_Strings, IFCTranslatorListUserInputPanelInformation.description)";
				}
			}
		}
	
		mywizard = getWizardTree().findWizardBean("ifctranslatorsuserinputpanel");
		if (mywizard != null)
        {
			UserInputPanelBellano mypanel = (UserInputPanelBellano) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
				fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[0].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}
					text += "<br>" + "$L(GR_Strings, IFCTranslatorsUserInputPanelInformation.description)";
				}
			}
		}
	
		mywizard = getWizardTree().findWizardBean("templatesuserinputpanel");
		if (mywizard != null)
        {
            UserInputPanelBellano mypanel = (UserInputPanelBellano) mywizard;
			if(mypanel.isActive())
			{
				fieldnum = mypanel.getFields().length;
			    fields = new UserInputField[fieldnum];
				fields = mypanel.getFields();
				if(fields[0].getValue().compareTo("factory") == 0)
				{
					if(writebr)
					{
						writebr = false;
						text += "<br>";
					}
					text += "<br>" + "$L(GR_Strings, TemplatesUserInputPanelInformation.description)";
				}	
			}	
		}
	
		// Closes the blockquote that was opened before the feature list.
		text +="</blockquote>";


		if(updateVersion.length() != 0)
		{
			text += updateVersion;
        }

		// getTotalSize writes the formatted byte count between these tags and also stores the raw
		// count.
		if(showTotalSize)
		{		
			text += "$L(GR_Strings, TotalSizeInformation.description)";
			text += "<blockquote>";
			getTotalSize();
			text +="</blockquote>";
		}
		
		// The Start menu folder is shown only on Windows versions below 8.
		if(!OS.isWin8OrHigher())
		{
			mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
			if (mywizard != null)
			{
				// A bean of the wrong type fails at run time with ClassCastException.
				StartMenuDestinationBellano		StartMenuDestinationBellanoWizardAction = (StartMenuDestinationBellano) mywizard;
				String								SelectedStartMenuFolder = StartMenuDestinationBellanoWizardAction.getStartMenuDestination();
				
				text += "$L(GR_Strings, StartMenuDestinationInformation.description)";
				text += "<blockquote>";
				text += SelectedStartMenuFolder;
				text += "</blockquote>";
			}
		}
		
		mywizard = getWizardTree().findWizardBean("plotmakerpersonalizationuserpanel");
		if ( mywizard != null )
		{
			// read the user name and company name from the "PlotMaker Personalization" panel
			UserInputPanel			mypanel = (com.installshield.wizardx.panels.UserInputPanel)mywizard; 
			String 					userName = "";
			String					companyName = "";
			boolean					plotMakerSelected = false;
			
			fieldnum = mypanel.getFields().length;
			fields = new UserInputField[fieldnum];
			fields = mypanel.getFields();
			
			// Fixed field positions: index 1 holds the user name and index 3 the company name.
			userName = fields[1].getValue();
			companyName = fields[3].getValue();
			
			try
			{
				ProductService				ps = (ProductService)getServices().getService( "productService" );
				
				// Both the feature and the component must be active. A ServiceException leaves
				// plotMakerSelected false, and the section is omitted.
				Boolean feature = (Boolean)ps.getProductBeanProperty( "/product.xml", PlotMakerFeatureBeanId, "active" );
				Boolean component = (Boolean)ps.getProductBeanProperty( "/product.xml", PlotMakerComponentBeanId, "active" );
				
				plotMakerSelected = feature.booleanValue() && component.booleanValue();
			}
			catch ( ServiceException ex )
			{
			}
			
			if( plotMakerSelected )
			{
				text += "$L(GR_Strings, PlotMakerPersonalizationInformation.description)";
				text +=  "<blockquote>";
				text +=  "$L(GR_Strings, PlotMakerPersonalizationInformation.userNameText) ";
				text +=  "<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + userName;
				text +=  "<br>" + "$L(GR_Strings, PlotMakerPersonalizationInformation.companyNameText) ";
				text +=  "<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + companyName;
				text +=  "</blockquote>";
			}			
			
		}
		
        // The backup folder is shown only for an existing install. "installed" goes through the
        // repair panels, "installedolder" through the update panels. In each case the first panel
        // must select repair or update and the second must select "save".
        mywizard = getWizardTree().findWizardBean("isalreadyinstalled");
		if(mywizard  != null)
		{
			IsAlreadyInstalled isalreadyinstalledwizardaction = (IsAlreadyInstalled)mywizard;
			String isalreadyinstalledstatus = isalreadyinstalledwizardaction.getInstalledStatus();
			
			if((isalreadyinstalledstatus.compareTo("installed") == 0) || (isalreadyinstalledstatus.compareTo("installedolder") == 0))
			{
				String	setupTypePanelId = "";
				String	setupType = "";
				String	setupTypePanelSaveNoSaveId = "";
				String	setupTypeSaveNoSave = "save";
				
				if(isalreadyinstalledstatus.compareTo("installed") == 0)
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
				
				mywizard  = getWizardTree().findWizardBean(setupTypePanelId);
				if(mywizard  != null)
				{
					SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano)mywizard;
					String selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
					if (selectedSetupType.compareTo(setupType) == 0)
					{				
						mywizard  = getWizardTree().findWizardBean(setupTypePanelSaveNoSaveId);
						if(mywizard  != null)
						{							
							setupTypePanelBellano = (SetupTypePanelBellano)mywizard;
							selectedSetupType = setupTypePanelBellano.getSelectedSetupTypeId();
							if(selectedSetupType.compareTo(setupTypeSaveNoSave) == 0)
							{
								String localInstallLocation = resolveString("$P(absoluteInstallLocation)");
								// getBackupFolder returns only the folder name; it is empty if the
								// registry lookup fails.
								String backupFolderName = getBackupFolder(localInstallLocation);
								
								text += "$L(GR_Strings, BackupFolderLocation.text)";
								text += "<blockquote>";
								if(OS.isMacOSX())
								{
									String HfsStyleBackupFolderPath = this.toHfsStylePath(this.resolveString("$P(absoluteInstallLocation)")+"/"+backupFolderName);
									text += HfsStyleBackupFolderPath;
								}
								else
								{
									// On Windows the folder is joined with a backslash inside the
									// expression, and the whole expression is resolved.
									text += resolveString("$P(absoluteInstallLocation)\\" + backupFolderName);
								}
								text +="</blockquote>";
							}	
						}
					}
				}
			}	
		}		
		
		// Replaces any text the panel held before with the summary built above.
		targetBean.setText( text );
	}    

	/**
	 * Makes a name of the form <BackupFolder.name>.<maintenance><update>-MMddyyyy and tests it
	 * under installLocation. While that path exists, it tries _1, _2 and so on, then returns only
	 * the last path component. For example, with the bundle name "Backup", maintenance "R" and
	 * update "5", the name is "Backup.R5-" plus the date digits, or that name plus "_1" if it is
	 * taken. A ServiceException or an empty update number gives "".
	 */
	private String getBackupFolder(String installLocation)
	{
		String backupFolder = this.resolveString("$L(GR_Strings, BackupFolder.name)");
		String releaseType = "";
		String installedReleaseNumber = "";
		String productID = "";
		
		//first get current product's release type and the installed release number
		try
		{
			productID = GetProductID();
			// Both the release type and the UID come from $P expressions keyed by the product's
			// bean id.
			releaseType			= this.resolveString("$P(" + productID + ".key.version.maintenance)");
			
			String productUID = this.resolveString("$P("+ productID + ".key.UID)");
					
			//get the highest software object installed
			RegistryService regService = (RegistryService) this.getService( "registryService" );
			
			// All registered software objects sharing this product's UID, one for each installed
			// release.
			SoftwareObject softObj[] = regService.getSoftwareObjects(productUID);
			int indexhighest = -1;
			String highestinstalledReleaseNumber = "";
			// Keeps the software object with the highest update number for this product UID. The
			// numbers rank as in IsAlreadyInstalled: by the length of the number without its
			// trailing letter first, then as strings, so "10" ranks above "9", "13" above "12A"
			// and "12A" above "12".
			for (int i=0; i<softObj.length; i++)
			{
				installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
				// The first object found becomes the current highest without comparison.
				if (highestinstalledReleaseNumber.compareTo("") == 0)
				{
					highestinstalledReleaseNumber = installedReleaseNumber;
					indexhighest = i;
				}
				else
				{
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
			
			// get the release number of the highest installed product
			installedReleaseNumber = softObj[indexhighest].getKey().getVersion().getUpdate();			

		}
		catch(ServiceException se)
		{
			return "";
		}
		// With no update number, no backup folder name is made.
		if (installedReleaseNumber.length() == 0)
			return "";
		
		// The full path is used only for the existence test below. installLocation is dropped
		// again when the name is returned.
		String fullBackupFolderName = installLocation + "/" + backupFolder + "." + releaseType + installedReleaseNumber + "-";
								
		// add current date to the fullBackupFolderName
		Date date = new Date();
		// Month, day and four-digit year with no separators, eight digits in all.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddyyyy");
		String formatteddate = simpleDateFormat.format(date);
		fullBackupFolderName += formatteddate;
				
		// if the folder already exists, add a numeric suffix to its name
		File temp = new File(fullBackupFolderName);
		
		// Suffixes start at 1, so the first clash gives "_1", the next "_2", and so on.
		int i=1;
		while (temp.exists())
		{
			temp = null;
			Integer integer = new Integer(i++);
			temp = new File(fullBackupFolderName + "_" + integer.toString());
		}
		
		// getName keeps only the final component, with any suffix, for callers that add their own
		// location.
		return temp.getName();
	}

    /**
     * Takes the root of the product tree as the Product and returns its bean id. getBackupFolder
     * builds $P keys from it. Returns "" when the product service fails.
     */
    private String GetProductID() 
	{
        try {
            ProductService ps = (ProductService) getService("productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			
			// get the root node of the tree
			ProductBean root = t.getRoot();
			Product product = (Product)root;
			
			String productID = product.getBeanId();
			
			return productID;
        }
        catch (ServiceException e) 
		{
            return "";
		}
    }
    
    /**
     * Starts the depth-first listing at the product root with no indent. A service failure here
     * leaves the feature list empty, and the blockquote is still written.
     */
    public void getFeatures() 
	{
        try
		{
            ProductService ps = (ProductService) getService("productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			
            ProductBean root = t.getRoot();
            ReadChildren(ps, t, root, "");
        }
        catch (ServiceException e) 
		{
		}
    }

    /**
     * Appends every visible, active feature to text, walking the product tree depth first. Each
     * nesting level adds three &nbsp; of indent.
     */
    public void ReadChildren(ProductService ps, ProductTree t, ProductBean root, String indent) 
	{
        //  walk the product tree recursively, listing visible and active features
        int c = t.getChildCount( root );
		
        for ( int i = 0; i < c; i++ ) 
		{
            ProductBean b = t.getChild( root, i );
            if( b instanceof ProductFeature ) 
			{
                String beanId = b.getBeanId();
                if( b instanceof ProductFeature ) 
				{
                    try {
                        Boolean Visible = (Boolean) ps.getProductBeanProperty("/product.xml", beanId, "visible");
                        // Each feature needs its visible and active properties true before it is
                        // listed.
                        if(Visible) 
						{
                            Boolean Active = (Boolean) ps.getProductBeanProperty("/product.xml", beanId, "active");
                            if(Active) 
							{
                                String featureLocalizedName = (String) ps.getProductBeanProperty("/product.xml", beanId, "localizedDisplayName");
								// The first listed feature sets the flag. Every later one is
								// separated from the one before by <br>.
								if (featureListed==false)
								{
									featureListed = true;
								}
								else
								{
									text +="<br>";
								}
								text += indent + featureLocalizedName;
							} 
                        }
                    }
                    catch (ServiceException e) 
					{
                        // Skips only this feature and its children. The remaining siblings
                        // here are still listed.
                        continue;
                    }
                }
            }
            // Recursion also runs for non-feature beans and for hidden or inactive features, so
            // visible active features below them are still listed, with the indent grown by one
            // step.
            ReadChildren(ps, t, b, indent + "&nbsp;&nbsp;&nbsp;");
        }
    }

    /**
     * Finds the given SetWorkEnvironmentUserInputPanel, takes its component id and returns the
     * localized display name of that component's parent feature. Returns "" when the panel is
     * missing, when the parent is not a ProductFeature, or when the product service fails. execute
     * passes the result as an argument to a $L expression.
     */
    public String getLocalizedNameForWorkEnvironment(String setWorkEnvironmentUserInputPanelId)
    {    	
		SetWorkEnvironmentUserInputPanel		setWorkEnvironmentUserInputPanel;
		String									componentId;
		
        WizardBean mywizard = getWizardTree().findWizardBean(setWorkEnvironmentUserInputPanelId);
		if (mywizard == null)
		{
			return "";
		}
		
        setWorkEnvironmentUserInputPanel = (SetWorkEnvironmentUserInputPanel) mywizard;
		componentId	= setWorkEnvironmentUserInputPanel.getComponentId();
		
		try 
		{
            ProductService ps = (ProductService) this.getService( "productService" );
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			
			// get the node you are looking for
			ProductBean b = t.getBean(componentId);
			ProductBean parent = t.getParent(b);
			
			// a parent has to be a feature bean
			if(!(parent instanceof ProductFeature))
			{
				return "";
			}
			
			String featureLocalizedName = (String) ps.getProductBeanProperty("/product.xml", parent.getBeanId(), "localizedDisplayName");
			return featureLocalizedName;
        }
        catch (ServiceException e) 
		{
            return "";    	
        }
    }
	
	/**
	 * Queries the required bytes of the whole product tree twice: once to store the raw count,
	 * once to format it for text. A ServiceException adds nothing to text and leaves the stored
	 * size unchanged.
	 */
	public void getTotalSize()
	{
		try
		{			
			ProductService productservice = (ProductService)getService( "productService" );
			setTotalSizeBeforeInstall( productservice.getRequiredBytes("/product.xml",productservice.getProductTreeRoot("/product.xml")).getTotalBytes());

			String strSize = FileUtils.formatSizeAsBytes(productservice.getRequiredBytes("/product.xml",productservice.getProductTreeRoot("/product.xml")).getTotalBytes());
			
			text += strSize;
		}
		catch(ServiceException e)
		{}			
	}

	/**
	 * Free space on the partition that getPartitionName picks; 0 when the file service fails.
	 */
	public long getAvailableSpace() 
	{
		try 
		{		
			FileService fileservice = (FileService)getService("fileService");			
			return fileservice.getPartitionFreeSpace(getPartitionName());
		}
		catch(ServiceException e) 
		{
			return 0L;
		}
	}

	/**
	 * Reads absoluteInstallLocation through a null bean id and asks the file service which of the
	 * known partition names holds that location. Returns "" when a service fails.
	 */
	public java.lang.String getPartitionName() 
	{
		try 
		{
			FileService fileservice = (FileService)getService("fileService");
			String partitionNames[] = fileservice.getPartitionNames();
			
			// get the product location 
			ProductService productservice = (ProductService)getService( "productService" );
			String absoluteInstallLocation = (String) productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
			return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
		}
		catch(ServiceException e) 
		{
			return "";
		}
	}
	
	/**
	 * When the partition equals the resolved "/", returns the install location instead of the bare
	 * root.
	 */
	public java.lang.String getPartitionName2()
	{
		String partitionname = this.getPartitionName();
		if(partitionname.equals(this.resolveString("/")))
		{
			partitionname = this.resolveString("$P(absoluteInstallLocation)");
		}
		return partitionname;
	}
	
	
	/**
	 * Returns the path unchanged when the Mac file-utilities service cannot be obtained. The
	 * error is logged.
	 */
	private String toHfsStylePath(String path)
	{
		GSMacFileUtilsService mfService = null;
			
		try
		{
			// The service is looked up on every call and not cached.
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(),this);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
			
		if(mfService != null)
		{
			return mfService.toHfsStylePath(path);
		}
			
		return path;
	}

	/**
	 * Runs while the wizard is built. It declares the product and file services, registers the
	 * GR_Strings and ProductResources bundles so the $L keys in the summary can be resolved, and
	 * registers the classes the action needs. An IOException is logged and skips the registrations
	 * after it.
	 */
	public void build(WizardBuilderSupport support) 
	{
        support.putRequiredService( "productService" );
		support.putRequiredService( "fileService" );
		
		try
		{	
			// register the resource bundles used for localized strings
			support.putResourceBundles("GR_Strings");
	    	support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			                        
			GSServiceManager.putClasses(support);
            
			support.putClass(OS.class.getName());       
			
			// OS.isMacOSX() is evaluated while build runs, so the Mac file utilities service is
			// registered only when that check is true then.
			if(OS.isMacOSX())
			{
				try
				{
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				}
				catch (GSServiceException gssex)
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
	 * Read by execute to decide whether the PlotMaker personalization section appears.
	 */
	public void setPlotMakerFeatureBeanId( String PlotMakerFeatureBeanId ) 
	{
        this.PlotMakerFeatureBeanId = PlotMakerFeatureBeanId;
    }
    
	public String getPlotMakerFeatureBeanId() 
	{
        return PlotMakerFeatureBeanId;
    }       
	
	/**
	 * The component half of the PlotMaker check; it must be active along with the feature.
	 */
	public void setPlotMakerComponentBeanId( String PlotMakerComponentBeanId ) 
	{
        this.PlotMakerComponentBeanId = PlotMakerComponentBeanId;
    }
	
	public String getPlotMakerComponentBeanId() 
	{
        return PlotMakerComponentBeanId;
    }           
    
	
	/**
	 * Called by getTotalSize with the byte total from the product service.
	 */
	public void setTotalSizeBeforeInstall(long totalSizeBeforeInstall)
	{
		this.totalSizeBeforeInstall = totalSizeBeforeInstall;
	}
	
	public long getTotalSizeBeforeInstall()
	{
		return totalSizeBeforeInstall;
	}

	/**
	 * Sets the text that opens the summary, before the install location.
	 */
	public void setBeInDir(String beInDir)
	{
		this.beInDir = beInDir;
	}
	
	public String getBeInDir()
	{
		return beInDir;
	}

	/**
	 * Set to empty to leave the update version out.
	 */
	public void setUpdateVersion(String updateVersion)
	{
		this.updateVersion = updateVersion;
	}
	
	public String getUpdateVersion()
	{
		return updateVersion;
	}

	/**
	 * Set to empty to leave this line out after the features.
	 */
	public void setWibuVersion(String wibuVersion)
	{
		this.wibuVersion = wibuVersion;
	}
	
	public String getWibuVersion()
	{
		return wibuVersion;
	}

	/**
	 * false leaves out the total size section, and getTotalSize is then not called.
	 */
	public void setShowTotalSize(boolean show)
	{
		showTotalSize = show;
	}

	public boolean getShowTotalSize()
	{
		return showTotalSize;
	}
}
