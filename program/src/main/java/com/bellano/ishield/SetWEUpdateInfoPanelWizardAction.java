/*
 * Prepares the WEUpdateInfoPanel from the setup type selected on the "setupTypes" panel, and does
 * nothing when that bean is absent. For "advanced" it fills in the question text and answers
 * "yes". Otherwise it answers "yes" only when a numbered finder action holds a product, and
 * deactivates the panel when none does.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

public class SetWEUpdateInfoPanelWizardAction extends WizardAction{
	
public SetWEUpdateInfoPanelWizardAction(){
		}

public void execute(WizardBeanEvent event){
		
		WizardBean mywizard = getWizardTree().findWizardBean("setupTypes");
		if ( mywizard != null ){
			SetupTypePanelBellano setupPanelBellano = (SetupTypePanelBellano)mywizard;
			String selectedSetupType = setupPanelBellano.getSelectedSetupTypeId();
		
			mywizard = getWizardTree().findWizardBean("WEUpdateInfoPanel");
			GSUserInputPanel gsUserInputPanel = (GSUserInputPanel)mywizard;	

			if ( selectedSetupType.compareTo("advanced") == 0 ){
				UserInputField[] uif = gsUserInputPanel.getFields();
				uif[0].setValue("$L(GR_Strings, WEUpdateInfoPanel.advanced.question, $P(displayName))");
				uif[1].setValue("yes");
			}
			else {
				int i = 1;
				// Probes "graphisoftinstalledarchicadpackagefinderaction1", then "2" and so on
				// until an ID has no bean, so a gap in the numbering ends the search early; the
				// first finder with a non-null product returns before the panel is deactivated.
				do {
					Integer integer = new Integer(i++);
					mywizard = getWizardTree().findWizardBean("graphisoftinstalledarchicadpackagefinderaction" + integer.toString());
					if ( mywizard != null){
						GSInstalledArchiCADPackageFinderNoExistCheckAction gsInstalledArchiCADPackageFinderNoExistCheckAction =
							(GSInstalledArchiCADPackageFinderNoExistCheckAction) mywizard;
						if (gsInstalledArchiCADPackageFinderNoExistCheckAction.getProduct() != null){
							UserInputField[] uif = gsUserInputPanel.getFields();
							uif[1].setValue("yes");
							return;
						}	
					}
				} while (mywizard != null);
				gsUserInputPanel.setActive(false);
			}
		}
	}
}
