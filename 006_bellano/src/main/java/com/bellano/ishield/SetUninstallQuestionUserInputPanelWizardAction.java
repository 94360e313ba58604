package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

/**
 * Wizard action that trims the uninstall question panel to the questions that match which of the
 * Wibu, CodeMeter and library components are installed.
 */
public class SetUninstallQuestionUserInputPanelWizardAction extends WizardAction
{
    //properties
    private String WibuWinComponentBeanId = "";
    private String libraryComponentBeanId = "";
    private String CodeMeterWinComponentBeanId = "";

    public void execute(WizardBeanEvent event)
    {
        GSLogAll gsLogAll = null;
        // Logging is optional; without a "gslogall" bean nothing is logged.
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall"); //Find the wizard bean by bean id
        if (wizardBean != null)
            gsLogAll = ((GSLogAll)wizardBean);

        if (gsLogAll != null)
            gsLogAll.log("SetUninstallQuestionUserInputPanelWizardAction (" + this.getBeanId() + ")");


        // Any ServiceException is swallowed. If it comes from the service or property lookups, the
        // panel keeps all its fields.
        try
        {
            ProductService ps = (ProductService)getService("productService");

            Boolean installedWibucomponent;
            // A bean id still equal to this literal counts as not set, and the component is
            // treated as not installed without asking the product service.
            if(WibuWinComponentBeanId.compareTo("wibuWinComponentBeanId") != 0)
                installedWibucomponent = (Boolean)ps.getProductBeanProperty("/product.xml", WibuWinComponentBeanId, "installed");
            else
                installedWibucomponent = new Boolean(false);

            Boolean installedCodeMetercomponent;
            // The literal compared here is "codemeterWinComponentBeanId", with a lower-case "m".
            if(CodeMeterWinComponentBeanId.compareTo("codemeterWinComponentBeanId") != 0)
                installedCodeMetercomponent = (Boolean)ps.getProductBeanProperty("/product.xml", CodeMeterWinComponentBeanId, "installed");
            else
                installedCodeMetercomponent = new Boolean(false);

            Boolean installedLibrarycomponent;
            if(libraryComponentBeanId.compareTo("libraryComponentBeanId") != 0)
                installedLibrarycomponent = (Boolean)ps.getProductBeanProperty("/product.xml", libraryComponentBeanId, "installed");
            else
                installedLibrarycomponent = (new Boolean(false));

            // Each flag is unboxed here, so every property lookup above must return a non-null
            // Boolean. With nothing installed, the panel keeps all its fields.
            if(!installedWibucomponent && !installedCodeMetercomponent && !installedLibrarycomponent)
                return;

            WizardBean mywizard = getWizardTree().findWizardBean("wibuuninstallquestionuserinputpanel"); //Find the wizard bean by bean id
            UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)mywizard;


            // The panel's fields are expected in this order: 0 and 1 for Wibu, 2 and 3 for
            // CodeMeter, 4 the general label, 5 the final question.
            int fieldNum = (userInputPanelBellano.getFields()).length;
            // This array is replaced on the next line; only fieldNum is taken from it.
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = userInputPanelBellano.getFields();   //the fields in the resource/UserInputPanelBellano

            //We create a temporary field with the right number of fields and with their new values
            //(instead of just deleting fields, because some labels and their values have to be changed too)
            UserInputField[] userInputField2;

            if(!installedWibucomponent && !installedCodeMetercomponent)  //neither WIBU nor CodeMeter is installed
            {
                // With exactly six fields, fieldNum - 4 gives the 2 slots filled below.
                userInputField2 = new UserInputField[(fieldNum - 4)];
                userInputField2[0] = userInputField[4];  //just general label, changes its margin
                // The kept field now comes first on the panel, so its margin is cleared.
                userInputField2[0].setInsets("0, 0, 0, 0");
                userInputField2[1] = userInputField[5];  //final question
            }
            else if(!installedLibrarycomponent)  //there is installed "WIBU" or "CodeMeter" or even both, but there is no Library component
            {
                // Only one text and question pair is kept; the general label and final question
                // are dropped.
                userInputField2 = new UserInputField[(fieldNum - 4)];

                if(installedWibucomponent && installedCodeMetercomponent)
                {
                   userInputField2[0] = userInputField[0];
                   userInputField2[0].setInsets("0, 0, 0, 0");
                   // With both installed, the Wibu pair is reworded with the ".v2" strings to
                   // cover both and the CodeMeter pair is dropped. Field 1 must have at least one
                   // choice.
                   userInputField2[0].setValue("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.textGeneral.v2, $P(displayName))");

                   userInputField2[1] = userInputField[1];
                   (userInputField2[1].getChoices()[0]).setDisplayName("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.radioUninstallGeneral.v2)");
                }
               else if(installedWibucomponent)   //and the other one not
               {
                   userInputField2[0] = userInputField[0];
                   userInputField2[0].setInsets("0, 0, 0, 0");

                   userInputField2[1] = userInputField[1];
               }
               else   //and in this case "CodeMeter" installed
               {
                   userInputField2[0] = userInputField[2];
                   userInputField2[0].setInsets("0, 0, 0, 0");

                   userInputField2[1] = userInputField[3];
                }//<-end of "there is installed no library component"
            }
            else   //there is installed Library component too
            {
                // With six fields this gives 4 slots: one licence pair plus the general label and
                // final question.
                userInputField2 = new UserInputField[(fieldNum - 2)];

                if(installedWibucomponent && installedCodeMetercomponent)
                {
                   userInputField2[0] = userInputField[0];
                   userInputField2[0].setInsets("0, 0, 0, 0");
                   userInputField2[0].setValue("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.textGeneral.v2, $P(displayName))");

                   userInputField2[1] = userInputField[1];
                   (userInputField2[1].getChoices()[0]).setDisplayName("$L(GR_Strings, WibuUninstallQuestionUserInputPanel.radioUninstallGeneral.v2)");
                   userInputField2[2] = userInputField[4];

                   userInputField2[3] = userInputField[5];
                }
               else if(installedWibucomponent)   //and the other one not
               {
                   userInputField2[0] = userInputField[0];
                   userInputField2[1] = userInputField[1];
                   userInputField2[2] = userInputField[4];
                   userInputField2[3] = userInputField[5];
               }
               else   //and in this case "CodeMeter" installed
               {
                   userInputField2[0] = userInputField[2];
                   userInputField2[0].setInsets("0, 0, 0, 0");

                   userInputField2[1] = userInputField[3];

                   userInputField2[2] = userInputField[4];
                   userInputField2[3] = userInputField[5];
                }//<-end of "there is also Library component installed"
            }

            //temporary field data to the original
            userInputPanelBellano.setFields(userInputField2);

        }catch(ServiceException se)
        {}
   }

    public void build(WizardBuilderSupport builder)
    {
        // execute looks this service up by name, so it is declared as required here.
        builder.putRequiredService("productService");
    }

    /**
    * Sets the 'wibuWinComponentBeanId' property.
    */
    public void setWibuWinComponentBeanId(String WibuWinComponentBeanId)
    {
        this.WibuWinComponentBeanId = WibuWinComponentBeanId;
    }

    /**
     * Returns the value of the 'wibuWinComponentBeanId' property.
     */
    public String getWibuWinComponentBeanId()
    {
        return WibuWinComponentBeanId;
    }

     /**
     * Sets the 'libraryComponentBeanId' property.
     */
    public void setLibraryComponentBeanId(String libraryComponentBeanId)
    {
        this.libraryComponentBeanId = libraryComponentBeanId;
    }

    /**
     * Returns the value of the 'libraryComponentBeanId' property.
     */
    public String getLibraryComponentBeanId()
    {
        return libraryComponentBeanId;
    }

     /**
     * Sets the 'CodeMeterWinComponentBeanId' property.
     */
    public void setCodeMeterWinComponentBeanId(String CodeMeterWinComponentBeanId)
    {
        this.CodeMeterWinComponentBeanId = CodeMeterWinComponentBeanId;
    }

    /**
     * Returns the value of the 'CodeMeterWinComponentBeanId' property.
     */
    public String getCodeMeterWinComponentBeanId()
    {
        return CodeMeterWinComponentBeanId;
    }

}
