/*
 * Builds the argument list for the "plotmakerpersonalizeexecwizardaction" exec bean. It reads the
 * user and company names from the fields of "plotmakerpersonalizationuserpanel" and places them
 * after the path of the executable in the install directory.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.actions.ExecWizardAction;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

public class SetPlotMakerPersonalizeArguments extends WizardAction
{
    public void execute( WizardBeanEvent event )
    {
        String  programPath = "";
        String  userName = "";
        String  companyName = "";

        programPath = resolveString("$P(absoluteInstallLocation)");
        // Joined with a backslash, so the path is in Windows form.
        programPath += "\\PlotMaker.exe";

        WizardBean mywizard = getWizardTree().findWizardBean("plotmakerpersonalizationuserpanel");
        UserInputPanel userInputPanel = (UserInputPanel) mywizard;
        int fieldNum = userInputPanel.getFields().length;
        UserInputField  userInputField[] = new UserInputField[fieldNum];
        userInputField = userInputPanel.getFields();
        // Fields are matched by exact, case-sensitive name. A missing field leaves its value as
        // the empty string.
        for (int i = 0; i < fieldNum; i++)
        {
            if (userInputField[i].getName().compareTo("userNameEdit") == 0)
                userName = userInputField[i].getValue();
            else
            if (userInputField[i].getName().compareTo("companyNameEdit") == 0)
                companyName = userInputField[i].getValue();
        }

        // The exec bean receives exactly three arguments in a fixed order: program path, user
        // name, company name.
        String[]    arguments = new String[3];
        arguments[0] = programPath;
        arguments[1] = userName;
        arguments[2] = companyName;

        mywizard = getWizardTree().findWizardBean("plotmakerpersonalizeexecwizardaction");
        ExecWizardAction execWizardAction = (ExecWizardAction) mywizard;
        execWizardAction.setArguments(arguments);
    }
}
