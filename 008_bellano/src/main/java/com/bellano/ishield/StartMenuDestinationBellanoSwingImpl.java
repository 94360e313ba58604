package com.bellano.ishield;

import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;

import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* This class is the swing implementation for the <code>StartMenuDestinationBellano</code>
* bean. 
*/
public class StartMenuDestinationBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ListSelectionListener, DocumentListener {

	private JComponent				  list					= null;
	private JScrollPane				  scroll				= null;
	private JTextField				  destination			= null;
	private JPanel					  destinationCaptionPane= null;
	private JLabel					  destinationCaption	= null;
	private JPanel					  listCaptionPane		= null;
	private JLabel					  listCaption			= null;

/**
 * Runs on every visit: reloads the field from the bean and scrolls the directory list back to its
 * top-left corner.
 */
public void entering(WizardBeanEvent evt) {
	
	refreshDestination();
	
	scroll.getHorizontalScrollBar().setValue(0);
	scroll.getVerticalScrollBar().setValue(0);
	
}

private StartMenuDestinationBellano getSMD() {
	return (StartMenuDestinationBellano) getPanel();
}

public void initialize(WizardBeanEvent event) {

	super.initialize(event);

	getContentPane().add(Spacing.createVerticalSpacing(6));
	
	// the panel's components are stacked in a single column
	getContentPane().setLayout(new ColumnLayout() );

	// Destination caption

	/*
	// add a pane for the heading caption
	********************************************/
	destinationCaptionPane = new JPanel();
	getContentPane().add( destinationCaptionPane, ColumnConstraints.createHorizontalFill());
	destinationCaptionPane.setLayout(new ColumnLayout());
	destinationCaption = new JLabel();

	
	// add the program destination edit field
	/***************************************************************/

	destination = new JTextField();
	
	getContentPane().add(destination,ColumnConstraints.createHorizontalFill());
	// The listener is attached before refreshDestination() below, so that first setText() already
	// writes the resolved text back into the bean through the document callbacks.
	destination.getDocument().addDocumentListener(this);

	destination.getAccessibleContext().setAccessibleName(resolveString(getSMD().getDescription()));

	
	// The caption must be built after the text field exists, because its mnemonic is bound to that
	// field with setLabelFor.
	refreshDestinationCaption();
	refreshDestination();

	/*
	// add a pane for the list caption
	********************************************************/
	getContentPane().add(Spacing.createVerticalSpacing(4));
	listCaptionPane = new JPanel();
	getContentPane().add(listCaptionPane,ColumnConstraints.createHorizontalFill());
	listCaptionPane.setLayout(new ColumnLayout());

	// Program Dir Caption
	listCaption = new JLabel();
	
	// List
	/**********************************************************/
	scroll = new JScrollPane();
	getContentPane().add(scroll, ColumnConstraints.createBothFill());
	

	// populate the listbox with the queried start menu directories
	/**********************************************************************/

	String[] dirList = getSMD().getProgramsDirContent();

	// With no directory content, list stays null and nothing is tracked; only the text field can
	// set the destination.
	if (dirList != null) {
		scroll.setViewportView(list = new JList<Object>(dirList));
		scroll.getVerticalScrollBar().setUnitIncrement(20);

		/*
		 * We want the list to have one selectable item at a time and to track selections to display them on the edit field
		 ************************************************************************************************************************/

		((JList) list).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		((JList) list).addListSelectionListener(this);
	}
	// Must follow the list creation so a caption mnemonic focuses the list; if list is null the
	// mnemonic focuses nothing.
	refreshListCaption();

}

public void valueChanged(ListSelectionEvent e) {

	// Copies the selection into the field, which pushes it to the bean through the document
	// listener. A cleared selection gives null, which empties the field.
	destination.setText((String) ((JList) e.getSource()).getSelectedValue());
}

/**
 * Detects changes to values in the panel and dispatches to change different components.
 * 
 * @param propName java.lang.String
 */
public void propertyChanged(String propName) {
	super.propertyChanged(propName);

	if (propName.equals("destinationCaption"))
		refreshDestinationCaption();
	else if (propName.equals("listCaption"))
		refreshListCaption();
}

/**
 * All three document callbacks store the whole current text, so the bean always mirrors the field,
 * including an empty value after a full delete.
 */
public void changedUpdate(DocumentEvent arg0) {
		
		getSMD().setStartMenuDestination(destination.getText());
	}

public void insertUpdate(DocumentEvent arg0) {
		
	getSMD().setStartMenuDestination(destination.getText());
	}

public void removeUpdate(DocumentEvent arg0) {
		
	getSMD().setStartMenuDestination(destination.getText());
	}


/**
 * Clears the pane first so repeated refreshes replace the label instead of stacking copies.
 */
private void refreshDestinationCaption() {
	
	destinationCaptionPane.removeAll();
	MnemonicString mnemonic = new MnemonicString(resolveString(getSMD().getDestinationCaption()));
	String s = mnemonic.toString();

	// put the caption text in the label
	destinationCaption.setText(s);

	// if there is a mnemonic specified, associate it
	// with the mnemonic display and associate the component
	// for which the mnemonic will set the focus
	if (mnemonic.isMnemonicSpecified()) {
		destinationCaption.setDisplayedMnemonic(mnemonic.getMnemonicChar());
		destinationCaption.setLabelFor(destination);
	}
	else {
		// Resets any mnemonic and focus target left from an earlier caption that had one.
		destinationCaption.setDisplayedMnemonic(KeyEvent.VK_UNDEFINED);
		destinationCaption.setLabelFor(null);
	}
	
	ColumnConstraints c = ColumnConstraints.createHorizontalFill();
	destinationCaptionPane.add(destinationCaption, c);
	destinationCaptionPane.add(Spacing.createVerticalSpacing(4));
	destinationCaption.validate();
	destinationCaption.repaint();
	

}
	
private void refreshDestination() {

	destination.setText(resolveString(getSMD().getStartMenuDestination()));
}

private void refreshListCaption() {

	listCaptionPane.removeAll();
	
	MnemonicString mnemonic = new MnemonicString(resolveString(getSMD().getListCaption()));
	String s = mnemonic.toString();

	// put the caption text in the label
	listCaption.setText(s);

	// if there is a mnemonic specified, associate it
	// with the mnemonic display and associate the component
	// for which the mnemonic will set the focus
	if (mnemonic.isMnemonicSpecified()) {
		listCaption.setDisplayedMnemonic(mnemonic.getMnemonicChar());
		listCaption.setLabelFor(list);
	}
	else {
		listCaption.setDisplayedMnemonic(KeyEvent.VK_UNDEFINED);
		listCaption.setLabelFor(null);
	}
	
	ColumnConstraints c = ColumnConstraints.createHorizontalFill();
	
	listCaptionPane.add(listCaption,c);
	listCaptionPane.add(Spacing.createVerticalSpacing(4));
	listCaption.validate();
	listCaption.repaint();
	
}
	
/**
* Adds the classes this panel needs at runtime to the build.
*
*/
/**********************************************************/
public void build(WizardBuilderSupport support) {

try {
    support.putClass(GSDefaultSwingWizardPanelImpl.class.getName());
} 
catch (IOException ioex) {support.logEvent(this, "err", ioex);}
}	//	build
}
