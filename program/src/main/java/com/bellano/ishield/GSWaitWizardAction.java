/*
 * Wizard action that holds up the wizard by looping until the number of seconds in its bean
 * property has passed on the wall clock.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class GSWaitWizardAction extends WizardAction {
  private String seconds = "";
  
  public void execute(WizardBeanEvent ev) {
    long startTime = System.currentTimeMillis();
    // seconds is parsed on every check. "3" loops for 3000 ms; the default empty string or a
    // non-numeric value throws NumberFormatException.
    while (System.currentTimeMillis() - startTime < 1000L*Integer.parseInt(seconds)) // busy wait
    {}
  }

  // Bean property
  public void setSeconds(String v) {
    seconds = v;
  }
  public String getSeconds() {
    return seconds;
  }
}
