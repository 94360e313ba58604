package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputField;

// Sets value of the select field

public class SetUserInputPanelBellanoFieldValueWizardAction extends com.installshield.wizard.WizardAction
{
   private String panelID = "";			// This values needs to be set in the panel options
   private String fieldName = "";			// This values needs to be set in the panel options
   private String value = "";			// This values needs to be set in the panel options

   /**
    * Only the first field whose name matches gets the value. A missing panel or an unknown field
    * name leaves everything unchanged.
    */
   public void execute(com.installshield.wizard.WizardBeanEvent event)
   {
      com.installshield.wizard.WizardBean mywizard = this.getWizardTree().findWizardBean( panelID );
      if (mywizard == null)
      {
         return;
      }

      // Assumes the bean with panelID is a UserInputPanelBellano, so any other bean type throws
      // ClassCastException.
      UserInputPanelBellano panel = (UserInputPanelBellano)mywizard;

      // Get all the fields
      UserInputField[] userInputFields = panel.getFields();
      for (int i = 0; i < userInputFields.length; i++)
      {
         if (userInputFields[i].getName().equals(fieldName))
         {
            userInputFields[i].setValue(value);
			break;
         }
      }
   }

   public String getPanelID()
   {
      return this.panelID;
   }

   public void setPanelID( String panelID )
   {
      this.panelID = panelID;
   }

   public String getValue()
   {
      return this.value;
   }

   public void setValue( String value )
   {
      this.value = value;
   }

   public String getFieldName()
   {
      return this.fieldName;
   }

   public void setFieldName( String fieldName )
   {
      this.fieldName = fieldName;
   }
}
