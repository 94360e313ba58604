package com.bellano.ishield;

/**
 * Hotfix page where the user picks which BIMcloud product to update: field 0 is the text above the
 * choice, field 3 the choice itself, field 6 the text after it (ModifyBIMcloudUpdatePanelsTextsWizardAction
 * sets the Studio texts). It adds nothing to UserInputPanelBellano.
 */
public class SelectEBSProductHotfixUserInputPanelBellano extends UserInputPanelBellano
{
}
