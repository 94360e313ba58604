/*
 * Adjusts an uninstall wizard at run time to match which of three components count as installed.
 * execute reads each component's "installed" property from /product.xml through the product
 * service. For CodeMeter it also treats an existing marker file as installed and switches on the
 * uninstall and reboot-required action beans whose ids it derives from the CodeMeter id. When at
 * least one component counts as installed, it rebuilds the field array of the
 * "wibuuninstallquestionuserinputpanel" bean so that only the matching label and checkbox pairs
 * remain. The bean ids and the file path come from the setters, and build registers the product
 * service that execute fetches.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;

/*set the uninstall question dialog: hide uninstall choice questions if necessary*/
public class SetUninstallQuestionUserInputPanelWizardAction extends WizardAction 
{
    public SetUninstallQuestionUserInputPanelWizardAction()
    {
        super();
    }
    
    public void execute( WizardBeanEvent event )
    {
		GSLogAll gsLogAll = null;
		// Every log call below is guarded by a null check, so the action still runs when the tree
		// holds no "gslogall" bean.
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
		{
			gsLogAll = (GSLogAll) wizardBean;
		}
		if (gsLogAll != null)
		{
			gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + getBeanId() + ")");
		}

        try
        {
            // A ServiceException here or from any property lookup jumps to the catch at the end,
            // and bean activations already made before it stay in place.
            ProductService productService = (ProductService)getService( "productService" );
            
			Boolean installedWibucomponent;

			// Only an id that differs from the literal "wibuWinComponentBeanId" is looked up; that
			// literal, the default of an unset id, counts as not installed. The CodeMeter and
			// library ids below follow the same rule.
			if (WibuWinComponentBeanId.compareTo("wibuWinComponentBeanId") != 0)
			{
				installedWibucomponent = (Boolean)productService.getProductBeanProperty("/product.xml", WibuWinComponentBeanId, "installed");
			}
			else
			{
				installedWibucomponent = Boolean.FALSE;
			}

			Boolean installedCodeMetercomponent;

			if (CodeMeterWinComponentBeanId.compareTo("codemeterWinComponentBeanId") != 0)
			{
				installedCodeMetercomponent = (Boolean)productService.getProductBeanProperty("/product.xml", CodeMeterWinComponentBeanId, "installed");

				// An empty path skips the file check, so CodeMeter then counts as installed only
				// through its product.xml property.
				if (!CodeMeterInstalledFilePath.equals(""))
				{
					File codeMeterInstalledFile = new File(resolveString(CodeMeterInstalledFilePath));
					if(codeMeterInstalledFile.exists())
					{ // switch on the CodeMeter uninstall and reboot wizard actions
						// An existing file overrides the product.xml value, so CodeMeter counts as
						// installed even when the property says false.
						installedCodeMetercomponent = true;
						String codemeterWizardActionID = CodeMeterWinComponentBeanId;
						if( !OS.isMacOSX() )
						{
							// Action ids are derived by replacing every case-sensitive "component"
							// in the CodeMeter id. For example "codemeterwincomponent" gives
							// "codemeterwinexecwizardactionuninstall" here, or
							// "codemeterwingsmacauthenticatedexecwizardaction" on macOS.
							codemeterWizardActionID = codemeterWizardActionID.replaceAll("component", "execwizardactionuninstall");
						}
						else
						{
							codemeterWizardActionID = codemeterWizardActionID.replaceAll("component", "gsmacauthenticatedexecwizardaction");
						}
						wizardBean = getWizardTree().findWizardBean(codemeterWizardActionID);
						if (wizardBean != null)
						{
							wizardBean.setActive(true);
							if (gsLogAll != null)
							{
								gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + 
									getBeanId() + 
									"): turn on codemeter uninstall wizard action: " + 
									codemeterWizardActionID);
							}

							if( OS.isMacOSX() )
							{
								// On macOS the found bean must be a
								// GSMacAuthenticatedExecWizardAction or the cast throws
								// ClassCastException. Its command points at CmUninstall inside the
								// folder that holds the marker file.
								final GSMacAuthenticatedExecWizardAction codemeterExecWizardAction = (GSMacAuthenticatedExecWizardAction)wizardBean;
								codemeterExecWizardAction.setCommand(codeMeterInstalledFile.getParentFile().getAbsolutePath() + "/CmUninstall.app/Contents/MacOS/CmUninstall");
							}
						}

						String setRebootRequiredWizardActionID = CodeMeterWinComponentBeanId;
						// The reboot-required action id is derived the same way, and the action is
						// switched on for every platform.
						setRebootRequiredWizardActionID = setRebootRequiredWizardActionID.replaceAll("component", "setrebootrequireduninstall");
						wizardBean = getWizardTree().findWizardBean(setRebootRequiredWizardActionID);
						if (wizardBean != null)
						{
							wizardBean.setActive(true);
							if (gsLogAll != null)
							{
								gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + 
									getBeanId() + 
									"): turn on reboot uninstall wizard action: " + 
									setRebootRequiredWizardActionID);
							}
						}
					}
				}
			}
			else
			{
				installedCodeMetercomponent = Boolean.FALSE;
			}
			
			if (gsLogAll != null)
			{
				gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + 
					getBeanId() + 
					") installedCodeMetercomponent set: " + 
					(installedCodeMetercomponent.booleanValue() ? "True" : "False"));
			}

			Boolean installedLibrarycomponent;

			if (libraryComponentBeanId.compareTo("libraryComponentBeanId") != 0)
			{
				installedLibrarycomponent = (Boolean)productService.getProductBeanProperty("/product.xml", libraryComponentBeanId, "installed");
			}
			else
			{
				installedLibrarycomponent = Boolean.FALSE;
			}

			// With nothing installed, the panel keeps its configured fields unchanged.
			if ((!installedWibucomponent) && (!installedCodeMetercomponent) && (!installedLibrarycomponent))
			{
				return;
			}
			else 
			{//changing UninstallQuestionUserInputPanel
				// Assumes the panel bean exists, is a UserInputPanelBellano and holds at least six
				// fields in this order: Wibu label and checkbox at 0 and 1, CodeMeter label and
				// checkbox at 2 and 3, radio collection at 4, desktop shortcut at 5.
				WizardBean mywizard = getWizardTree().findWizardBean("wibuuninstallquestionuserinputpanel");
				UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) mywizard;

				// The new arrays are sized from this count, four or two slots shorter than the
				// original.
				int fieldNum = userInputPanelBellano.getFields().length;
				
				UserInputField[] userInputFields = new UserInputField[fieldNum];
				userInputFields = userInputPanelBellano.getFields();

				if (gsLogAll != null)
				{
					gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + 
						getBeanId() + 
						"): installedCodeMetercomponent: " + 
						(installedCodeMetercomponent.booleanValue() ? "True" : "False"));
				}
				// Reached only when the library alone is installed. With six fields the new array
				// has two entries, the radio collection and the desktop shortcut.
				if ((!installedWibucomponent) && (!installedCodeMetercomponent))
				{
					UserInputField[] newUserInputFields = new UserInputField[fieldNum - 4];
					newUserInputFields[0] = userInputFields[4]; //radiocollection
					newUserInputFields[0].setInsets("0, 0, 0, 0");
					newUserInputFields[1] = userInputFields[5]; //desktop shortcut
					userInputPanelBellano.setFields(newUserInputFields);
				}
				else 
				{
					if (installedLibrarycomponent)
					{
						// With six fields this yields four slots: one label, one checkbox, the
						// radio collection and the shortcut.
						UserInputField[] newUserInputFields = new UserInputField[fieldNum - 2];
						if ((installedWibucomponent) && (installedCodeMetercomponent))
						{
							newUserInputFields[0] = userInputFields[0]; //label
							newUserInputFields[0].setInsets("0, 0, 0, 0");
							// When both are installed, a single label and checkbox stand for both.
							// The Wibu pair is relabelled with the general texts, and the
							// CodeMeter pair at 2 and 3 is dropped.
							newUserInputFields[0].setValue("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.textGeneral.v2, $P(displayName))");
							newUserInputFields[1] = userInputFields[1]; //checkbox
							(newUserInputFields[1].getChoices()[0]).setDisplayName("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.radioUninstallGeneral.v2)");

							newUserInputFields[2] = userInputFields[4]; //radiocollection
							newUserInputFields[3] = userInputFields[5]; //desktop shortcut
						}
						else if (installedWibucomponent)
						{
							// Only Wibu is installed here, so its pair stays first and the
							// CodeMeter pair is left out.
							newUserInputFields[0] = userInputFields[0]; //label
							newUserInputFields[1] = userInputFields[1]; //checkbox
							newUserInputFields[2] = userInputFields[4]; //radiocollection
							newUserInputFields[3] = userInputFields[5]; //desktop shortcut
						}
						else
						{
						// Only CodeMeter is installed here, so its own pair at 2 and 3 moves to
						// the front, and the label gets zero insets as the first field shown.
						newUserInputFields[0] = userInputFields[2]; //label
						newUserInputFields[0].setInsets("0, 0, 0, 0");
						newUserInputFields[1] = userInputFields[3]; //checkbox
						newUserInputFields[2] = userInputFields[4]; //radiocollection
						newUserInputFields[3] = userInputFields[5]; //desktop shortcut
						}
					userInputPanelBellano.setFields(newUserInputFields);
					}
					else
					{
						// Without the library, the radio collection and shortcut are left out as
						// well. With six fields only one label and one checkbox remain.
						UserInputField[] newUserInputFields = new UserInputField[fieldNum - 4];
						if ((installedWibucomponent) && (installedCodeMetercomponent))
						{
							newUserInputFields[0] = userInputFields[0]; //label
							newUserInputFields[0].setInsets("0, 0, 0, 0");
							newUserInputFields[0].setValue("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.textGeneral.v2, $P(displayName))");
							newUserInputFields[1] = userInputFields[1]; //checkbox
							(newUserInputFields[1].getChoices()[0]).setDisplayName("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.radioUninstallGeneral.v2)");
						}
						else if (installedWibucomponent)
						{
							newUserInputFields[0] = userInputFields[0]; //label
							newUserInputFields[0].setInsets("0, 0, 0, 0");
							newUserInputFields[1] = userInputFields[1]; //checkbox
						}
						else
						{
									newUserInputFields[0] = userInputFields[2]; //label
									newUserInputFields[0].setInsets("0, 0, 0, 0");
									newUserInputFields[1] = userInputFields[3]; //checkbox
						}
					userInputPanelBellano.setFields(newUserInputFields);
					}
				}
			}
		}
        catch ( ServiceException e )
        {
			// The exception is only logged, and the panel keeps whatever fields it had when the
			// exception occurred.
			if (gsLogAll != null)
			{
				gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + getBeanId() + "): serviceexception: " + 
					e.getLocalizedMessage());
			}
        }
    }
    
    public void build( final WizardBuilderSupport support )
    {
        // Registers the service that execute later fetches with getService under the same name.
        support.putRequiredService( "productService" );
    }
    
    
	public void setWibuWinComponentBeanId (String WibuWinComponentBeanId)
	{
		this.WibuWinComponentBeanId = WibuWinComponentBeanId;
	}
	public String getWibuWinComponentBeanId ( )
	{
		return this.WibuWinComponentBeanId;
	}
	private String WibuWinComponentBeanId  = "wibuWinComponentBeanId";
  
	public void setLibraryComponentBeanId (String libraryComponentBeanId)
	{
		this.libraryComponentBeanId = libraryComponentBeanId;
	}
	public String getLibraryComponentBeanId ()
	{
		return this.libraryComponentBeanId;
	}
	private String libraryComponentBeanId  = "libraryComponentBeanId";
  
	public void setCodeMeterWinComponentBeanId (String CodeMeterWinComponentBeanId)
	{
		this.CodeMeterWinComponentBeanId = CodeMeterWinComponentBeanId;
	}
	public String getCodeMeterWinComponentBeanId ( )
	{
		return this.CodeMeterWinComponentBeanId;
	}
	private String CodeMeterWinComponentBeanId  = "codemeterWinComponentBeanId";

	public void setCodeMeterInstalledFilePath (String CodeMeterInstalledFilePath)
	{
		this.CodeMeterInstalledFilePath = CodeMeterInstalledFilePath;
	}
	public String getCodeMeterInstalledFilePath ( )
	{
		return this.CodeMeterInstalledFilePath;
	}
	/**
	 * Empty by default, which turns off the marker-file check in execute. A set path goes through
	 * resolveString before the existence test, so it may contain variables.
	 */
	private String CodeMeterInstalledFilePath  = "";
}
