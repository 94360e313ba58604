/*
 * Extends the stock Swing user input panel with two changes: a lowered etched border on the first
 * top-level scroll pane, and, on each entry, the bean's visible row count and enabled flag applied
 * to the JList of the first LIST-type field. getSimpleListField finds that field and getSimpleList
 * maps it to its component.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanelSwingImpl;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

/**
* This is the impl class of the UserInputPanelBellano WizardBean. 
*/

public class UserInputPanelBellanoSwingImpl extends UserInputPanelSwingImpl {
	
	public void initialize(WizardBeanEvent event) {

		super.initialize(event);
		
		Component[] components = getContentPane().getComponents(); // a Container alatti legfelsõ szintû komponensek listája
		for (int i=0; i < getContentPane().getComponentCount(); i++) {
			// Only direct children of the content pane are searched, and the break leaves any
			// further scroll panes unchanged.
			if (components[i] instanceof JScrollPane) {
				((JScrollPane) components[i]).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			   break;
			}
		}
	}

public void entering(WizardBeanEvent event) {
	
	super.entering(event);
		
	JList simpleList = getSimpleList();
	// Panels without a LIST field skip this; validate and repaint lay the panel out again after
	// the row count changes.
	if (simpleList != null) {
	    simpleList.setVisibleRowCount(getUIP().getVisibleRowCount());
		simpleList.setEnabled(getUIP().getEnableList());
		validate();
		repaint();
	}
}

/*======================================================================*/
private UserInputField getSimpleListField () {
  int   fieldNum, i;
  UserInputField   fields[];
  fieldNum = getUIP().getFields().length;
  fields = new UserInputField[fieldNum];
  fields = getUIP().getFields();
  for (i=0; i< fieldNum; i++) {
    // On a match i stays at that index; with no match the loop ends with i equal to fieldNum,
    // which yields null below.
    if (fields[i].getType()==UserInputField.LIST) break; // simple list field
  } // for i
  if (i!=fieldNum) return fields[i];
  else return null;
} // getSimpleListField
/*======================================================================*/ 
private JList getSimpleList () {
  UserInputField   aField;
  aField = getSimpleListField();
  if (aField!=null) return (JList)getComponentForField(aField);
  else return null;
} // getSimplelist
/*======================================================================*/ 
private  UserInputPanelBellano getUIP() {

	return (UserInputPanelBellano)getPanel();
}
	
}
