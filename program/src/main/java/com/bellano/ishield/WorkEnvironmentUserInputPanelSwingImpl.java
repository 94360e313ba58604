/*
 * Adds a work-environment combo box to a wizard input panel and keeps a list field's choices in
 * step with it: each selection rebuilds the list from one of two default sets taken from the panel
 * bean. On entering, the list is disabled and filled; on entered, the combo box's own item, focus
 * and action listeners are replaced by one ComboListener that forwards item events, rebuilds the
 * list on selection and repaints. While the panel is shown, this panel is the frame's window
 * listener, so closing the window calls gsui.exit(0); exiting or hiding gives the frame back to
 * the wizard UI. initialize must run before any window event, since it sets gsui.
 */
package com.bellano.ishield;

import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldChoice;
import com.installshield.wizardx.panels.UserInputPanelSwingImpl;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class WorkEnvironmentUserInputPanelSwingImpl 
				extends UserInputPanelSwingImpl 
				implements WindowListener {

	/**
	 * Set only in initialize and read only by windowClosing.
	 */
	private GSSwingWizardUI gsui;
	
	/**
	 * One instance for the panel's lifetime, so the remove-then-add steps in entered find and
	 * replace the same object instead of stacking copies on each visit.
	 */
	private final ComboListener comboListener = new ComboListener(this);
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * same message.
	 */
	static Class loadClass(String className) {try {return Class.forName(className);} 
    catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
    }
	
	
	public WorkEnvironmentUserInputPanelSwingImpl() {
		super();
	}

	
	public void initialize(WizardBeanEvent event) {
		super.initialize( event );
		
		// The wizard must run with a GSSwingWizardUI; any other UI makes this cast throw
		// ClassCastException.
		gsui = (GSSwingWizardUI)event.getUserInterface();
		
		// setting up the scrollpane (getting 3d design & rounded edge)
		Component[] cl = getContentPane().getComponents();
		// Only the first JScrollPane found gets the lowered etched border; the loop stops there.
		for (int i = 0; i<getContentPane().getComponentCount();i++) {
			if (cl[i] instanceof JScrollPane) {
				((JScrollPane)cl[i]).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
				break;
			}
		}
	}

	  /**
	   * Both listeners are always removed first, so exactly one of the two listeners stays attached.
	   * This does nothing when the UI is not a SwingWizardUI or has no frame yet.
	   */
	  private void setWindowListener(boolean original) {
		  if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
		      SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
		      Frame frame = wizardUI.getFrame();
		      if (frame != null) {
		         frame.removeWindowListener( wizardUI );
		         frame.removeWindowListener( this );
		         frame.addWindowListener( (original) ? wizardUI : this );
		      }
		   }
	
	  }
	
	public void build(WizardBuilderSupport builder) {
		
		super.build(builder);
		
	}
	
	/**
	 * Order matters: the list is disabled and refilled here, before entered swaps in
	 * ComboListener, so the first fill does not depend on a combo event.
	 */
	public void entering(WizardBeanEvent event) {

		super.entering(event);
		
		
		// Needs a LIST field on the panel; without one, jl is null and the next line throws.
		JList jl = getSimpleList();
		jl.setVisibleRowCount(getUIP().getVisibleRowCount());
		jl.setEnabled(false);
		validate();
		repaint();
		
		// The combo field's value must be non-null here, because updateSimpleList compares it with
		// compareTo.
		updateSimpleList();
		
		GSLogAll gsLogAll = null;
		// Logging is optional: with no bean under the id "gslogall", nothing is logged.
		WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll) wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log("WorkEnvironmentUserInputPanelSwingImpl entering (id:" + getPanel().getBeanId() + ")");
		}
		
		// Routes the frame's close button to windowClosing for as long as this panel is shown.
		setWindowListener(false);
	}
	
	/**
	 * Removing before adding leaves exactly one copy of each listener, even when the panel is
	 * entered many times. Removing this drops the panel's own item, focus and action handling;
	 * item events still reach it through ComboListener, but focus and action events now only
	 * repaint.
	 */
	public void entered(WizardBeanEvent event) {

		super.entered(event);

		// replaces the panel's own combobox listeners with ComboListener
		this.getComboBox().removeItemListener(this);
		this.getComboBox().removeItemListener(comboListener);
		this.getComboBox().addItemListener(comboListener);

		this.getComboBox().removeFocusListener(this);
		this.getComboBox().removeFocusListener(comboListener);
		this.getComboBox().addFocusListener(comboListener);

		this.getComboBox().removeActionListener(this);
		this.getComboBox().removeActionListener(comboListener);
		this.getComboBox().addActionListener(comboListener);

		this.getComboBox().removePopupMenuListener(comboListener);
		this.getComboBox().addPopupMenuListener(comboListener);

		this.revalidate();
		this.repaint();
		
		
	}


	/**
	 * Hands the frame's window events back to the wizard UI, undoing the swap made in entering.
	 */
	public void exiting(WizardBeanEvent event) {
		
		this.repaint();
		
		setWindowListener(true);
	}

	public void exited(WizardBeanEvent event) {
		this.repaint();
	}

	
	
	/**
	 * Hiding and showing mirror exiting and entering for the window listener.
	 */
	public void componentHidden(ComponentEvent e) {
		setWindowListener(true);
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
		setWindowListener(false);
	}

	
	public void windowActivated(WindowEvent e) {
		this.repaint();
	
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
		this.repaint();
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Runs only while this panel is the frame's window listener; it ends the run through gsui with
	 * status 0.
	 */
	public void windowClosing(WindowEvent e) {
		gsui.exit(0);
	}

	
	/**
	 * Single listener for every combo box event type; apart from item changes, each handler only
	 * repaints the panel.
	 */
	private class ComboListener implements ItemListener, FocusListener, ActionListener, PopupMenuListener {
		
		WorkEnvironmentUserInputPanelSwingImpl enclosing = null;
		
		ComboListener (WorkEnvironmentUserInputPanelSwingImpl enclos) {
			
			enclosing = enclos;
		}
		
		public void itemStateChanged(ItemEvent ie) {
		
			// The panel's own item handling runs first. A combo change fires DESELECTED for the
			// old item and SELECTED for the new one, so testing for SELECTED rebuilds the list
			// once per change.
			enclosing.itemStateChanged(ie);
			if (ie.getStateChange() == ItemEvent.SELECTED)  {
				if (ie.getSource() instanceof JComboBox) {
					updateSimpleList();
				}
			}
			
			enclosing.repaint();
			
		}

		
		
		public void focusGained(FocusEvent e) {
			
			enclosing.repaint();
		}

		public void focusLost(FocusEvent e) {
			
			enclosing.repaint();
		}

		public void actionPerformed(ActionEvent e) {
			
			enclosing.repaint();
			 
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
			enclosing.repaint();
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					
			enclosing.repaint();
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			
			enclosing.repaint();
		}
		
	}
	
	/**
	 * Example: combo value "bellano" with three bellano defaults gives three choices whose display
	 * name and value are both the default string. The list then shows those three names and
	 * nothing is selected.
	 */
	private void updateSimpleList() {
		
		final UserInputField uifield = getSimpleListField();
		JList jl = getSimpleList();
		UserInputField uifieldcombo = getComboBoxField();
		
		// selected work environment
		String combovalue = uifieldcombo.getValue();
		
		String[] s;
		UserInputFieldChoice[] choices;
		
		// Only the exact, case-sensitive value "bellano" picks those defaults; every other
		// value picks the factory defaults.
		if (combovalue.compareTo("bellano")==0) {
			// for bellano defaults
			s = getUIP().getBellanoDefaults();
			choices = new UserInputFieldChoice[s.length];
			for (int i=0;i<choices.length;i++) {
				choices[i] = new UserInputFieldChoice();
				choices[i].setDisplayName(s[i]);
				choices[i].setValue(s[i]);
			}
		
			uifield.setChoices(choices);			
		} else {
			// for factory defaults
			s = getUIP().getFactoryDefaults();
			
			choices = new UserInputFieldChoice[s.length];
			for (int i=0;i<choices.length;i++) {
				choices[i] = new UserInputFieldChoice();
				choices[i].setDisplayName(s[i]);
				choices[i].setValue(s[i]);
			}
			uifield.setChoices(choices);
		}
		
			// Display text is read back from the field's stored choices, not from the local array.
			choices = uifield.getChoices();
		
		s = new String[choices.length];
		
		for (int i = 0;i<choices.length;i++) {
			// Each display name goes through resolveString and MnemonicString first, so the list
			// shows the resolved text rather than the raw name.
			s[i] = new MnemonicString(resolveString(choices[i].getDisplayName())).toString();
		
		}
		
		
		jl.setListData(s);

		// clear the selection
		uifield.setValue("");
		uifield.setChoiceSelected(-1, false);
		jl.setSelectedIndex(-1);
		
		
		
	
	}
	
	/**
	 * Returns the first field whose type is LIST, or null when there is none; getSimpleList
	 * depends on this.
	 */
	private UserInputField getSimpleListField() {
		
		int fieldnum = getUIP().getFields().length;
		UserInputField[] field = new UserInputField[fieldnum];
		
		field = getUIP().getFields();
		
		for (int i=0; i<fieldnum;i++) {
			// simple list field type
			if (field[i].getType() == UserInputField.LIST) {
				return field[i];
			}
		}
		
		return null;
		
	}
	
	private UserInputField getComboBoxField() {
		
		UserInputField[] field = getUIP().getFields();
		
		// Scanning stops at the array length or at the first null entry; with no combo box field,
		// null is returned. Type 10 marks the combo box field.
		for (int i=0; i<field.length && field[i]!=null;i++) {
			// combo box field type
			if (field[i].getType() == UserInputField.COMBO_BOX) {
				return field[i];
			}
		}
		return null;
	}
	
	/**
	 * Looks up the Swing component built for the list field; returns null when there is no list
	 * field.
	 */
	private JList getSimpleList() {
		UserInputField field = getSimpleListField();
		
		if (field != null) return (JList)getComponentForField(field) ;
		else return null;
	}
	
	/**
	 * Same lookup for the combo box field; entered calls this many times and expects a non-null
	 * result.
	 */
	private JComboBox getComboBox() {
		
		UserInputField field = getComboBoxField();
		
		if (field != null) return (JComboBox)getComponentForField(field);
		else  return null;
	}
	

	/**
	 * Panel bean that supplies the row count and both default sets.
	 */
	private WorkEnvironmentUserInputPanel getUIP () {
		return (WorkEnvironmentUserInputPanel) getPanel();
	}
	

}
