/*
 * Rejects a user input field whose value is empty or holds only spaces, showing a message chosen
 * by the field's name.
 */
package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputFieldValidator;

public class TestValidator extends UserInputFieldValidator {
	
/*======================================================================*/
public boolean validate () {
  String   Value, ValueSpaceless;
  int      length, i;

  Value = getField().getValue();

  // Only the space character is dropped, so a value made of tabs or other whitespace passes.
  ValueSpaceless ="";
  length = Value.length();
  for (i=0; i < length; i++) { // Spacek kiszedése
    if (Value.charAt(i)!= ' ') ValueSpaceless += Value.substring(i,i+1);
  } // for i
  
  if (ValueSpaceless.length()==0) { // Csak space került be, valódi szöveg nem
    selectField();
    String fieldName = getField().getName();
    String message="";
    // Fields other than userNameEdit and companyNameEdit get an empty message, yet the check still
    // fails.
    if (fieldName.compareTo("userNameEdit")==0) message = resolveString("$L(GR_Strings, PlotMakerPersonalizePanel.validateMessage, $L(GR_Strings, PlotMakerPersonalizePanel.userName.value))");  
   else
     if (fieldName.compareTo("companyNameEdit")==0) message = resolveString("$L(GR_Strings, PlotMakerPersonalizePanel.validateMessage, $L(GR_Strings, PlotMakerPersonalizePanel.companyName.value))");
    getUserInterface().getWizard().getUI().displayUserMessage("", message, 3);
    return false;
  } // if
  return true;

} // validate
/*====================================================================*/ 
 
} // class
