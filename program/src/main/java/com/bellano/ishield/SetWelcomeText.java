/*
 * Puts the configured welcomeText on the wizard bean with id "welcome", and does nothing if no
 * such bean exists.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.WelcomePanel;

public class SetWelcomeText extends com.installshield.wizard.WizardAction
{
   private String welcomeText = "";

   public void execute(com.installshield.wizard.WizardBeanEvent event)
   {
      com.installshield.wizard.WizardBean mywizard = this.getWizardTree().findWizardBean( "welcome" );
      if (mywizard == null)
      {
         return;
      }

      
      // Any bean with that id that is not a WelcomePanel makes this cast throw ClassCastException.
      WelcomePanel welcomePanel = (WelcomePanel)mywizard;

      welcomePanel.setText( welcomeText );
   }

   public void setWelcomeText( String welcomeText )
   {
      this.welcomeText = welcomeText;
   }

   public String getWelcomeText()
   {
      return this.welcomeText;
   }
}
