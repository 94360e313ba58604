/*
 * Shows the bean's text in a SwingTextBellano filling the content pane and relabels the wizard's
 * shared Next button while this panel is up. entering hooks this class to the Back and Next
 * buttons, entered swaps the Next label, and a press of either button unhooks both listeners and
 * restores the label.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;

/**
* This is the impl class of the TextDisplayPanelBellano WizardBean. 
*/

public class TextDisplayPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener {

private AWTWizardUI ui;
private String originalNextButtonText = "";

private JButton backButton;
private JButton nextButton;

private SwingTextBellano text = null;

public void entered(WizardBeanEvent event) {

	// The label is captured once, on the first entry, and actionPerformed writes it back when the
	// panel is left.
	if (originalNextButtonText.length() == 0) originalNextButtonText = nextButton.getText();
	nextButton.setText(resolveString(getTDP().getNextButtonText()));
	text.getAccessibleContext().setAccessibleName(resolveString(getTDP().getDescription()));
}

public void entering(WizardBeanEvent event) {

	backButton.addActionListener(this);
	nextButton.addActionListener(this);
	text.setText(getTDP().getTextImpl());
}

private TextDisplayPanelBellano getTDP() {	//TDP
	return (TextDisplayPanelBellano)getPanel();
}

public void initialize(WizardBeanEvent event) {

	super.initialize(event);

	int type;
	// Content type 2 becomes view type 1 and every other value becomes 2.
	if (getTDP().getContentType()==2) type = 1; 
												    else type = 2;
	text = new SwingTextBellano (getTDP().getTextImpl(), type, getTDP().isShowBorder());
	text.getAccessibleContext().setAccessibleName(resolveString(getTDP().getDescription()));
	
	getContentPane().setLayout( new BorderLayout() );
	getContentPane().add(text, BorderLayout.CENTER);

	// The navigation buttons belong to the wizard UI, so these casts assume a Swing UI whose
	// controller returns JButtons.
	ui = (AWTWizardUI)event.getUserInterface();
	backButton = (JButton)ui.getNavigationController().back();
	nextButton = (JButton)ui.getNavigationController().next();

}

/**
* Called by the wizard whenever a property of the bean changes.
*
*/
public void propertyChanged(String propertyName) {

	super.propertyChanged(propertyName);

	if (propertyName.equals("text")) {
		// Text is reloaded only when the text source is 1; other sources keep what entering last
		// loaded.
		if (getTDP().getTextSource() == 1) text.setText(getTDP().getTextImpl());
	}	
}

public void actionPerformed(ActionEvent evt) {	// ActionListener

	// Either button leaving the panel undoes what entering and entered did, so the shared buttons
	// stop calling this panel and stop showing its label.
	backButton.removeActionListener(this);
	nextButton.removeActionListener(this);	
	nextButton.setText(originalNextButtonText);
}

/**
* Adds the classes this panel needs at runtime to the build.
*
*/
	public void build(WizardBuilderSupport support) {
		super.build(support);

		try {
		    support.putClass(GSDefaultSwingWizardPanelImpl.class.getName());
		} 
		catch (IOException ioex) {support.logEvent(this, "err", ioex);}
	}
}
