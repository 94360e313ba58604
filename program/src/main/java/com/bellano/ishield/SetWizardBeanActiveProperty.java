/*
 * Sets the active flag of the wizard bean named by stringBeanId to booleanActive. The defaults are
 * an empty id and true.
 */
package com.bellano.ishield;

public class SetWizardBeanActiveProperty extends com.installshield.wizard.WizardAction
{
  private String stringBeanId = "";
  private boolean booleanActive = true;

  public void execute(com.installshield.wizard.WizardBeanEvent event)
  {
    com.installshield.wizard.WizardBean wizardBean = this.getWizardTree().findWizardBean( stringBeanId );

    // An unknown id finds no bean, and the action then does nothing.
    if( wizardBean != null )
      wizardBean.setActive( booleanActive );
  }

  public void setStringBeanId(String stringBeanId)
  {
    this.stringBeanId = stringBeanId;
  }

  public String getStringBeanId()
  {
    return this.stringBeanId;
  }

  public void setBooleanActive(boolean booleanActive)
  {
    this.booleanActive = booleanActive;
  }

  public boolean isBooleanActive()
  {
    return this.booleanActive;
  }
}
