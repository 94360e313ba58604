/*
 * Builds the Swing view of a setup-type choice panel. For each setup type from the panel bean it
 * adds a radio button, an icon label and a wrapped description to a scrolled JPanel, in that
 * order. The class is also that JPanel's layout manager, and its layout reads the children in
 * groups of three, so the add order is what ties a button to its icon and text. A hashtable maps
 * each radio button back to its setup type, so a selection change can write the chosen id to the
 * panel bean.
 */
package com.bellano.ishield;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

public class SetupTypePanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ItemListener, LayoutManager {

	/**
	 * Viewport content that holds the rows. It and scroll are created in initialize and are null
	 * until then.
	 */
	private JComponent view = null;
	private JScrollPane scroll = null;
	/**
	 * Maps each radio button to its setup type. It is cleared and refilled on each initialize, so
	 * it holds only the current buttons.
	 */
	private Hashtable setupTypesPerCheckbox = new Hashtable();
	
	/**
	 * Nothing needs recording here, because layoutView reads the container's children directly by
	 * index.
	 */
	public void addLayoutComponent(String s, Component component) {
		
	}
	
	/**
	 * Relies on initialize having created scroll. Resetting both bars shows the first setup type
	 * each time the panel is entered.
	 */
	public void entering(WizardBeanEvent event) 
	{
		// scroll back to the top and left
        scroll.getHorizontalScrollBar().setValue( 0 );
        scroll.getVerticalScrollBar().setValue( 0 );
	}
	
	private SetupTypePanelBellano getSTP()
	{
			// Casts the panel bean without a check; every setup-type lookup in this class goes
			// through it.
			return (SetupTypePanelBellano) getPanel();
	}

	public void initialize(WizardBeanEvent wizardbeanevent) 
	{
		super.initialize(wizardbeanevent);
		
		getContentPane().setLayout(new BorderLayout());
		
		getContentPane().add(scroll = new JScrollPane());
		// The view takes its size from preferredLayoutSize, whose width follows the viewport
		// width, so only the height grows with the content.
		scroll.setViewportView(view = new javax.swing.JPanel());
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		scroll.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		view.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		view.setLayout(this);
		
		SetupTypeBellano[] setupTypes = getSTP().getSetupTypes();
		SetupTypeBellano setupType = getSTP().getSelectedSetupType();
		ButtonGroup buttonGroup = new ButtonGroup();
		setupTypesPerCheckbox.clear();
		for (int i = 0; i < setupTypes.length; ++i) {
			MnemonicString mnemonic = new MnemonicString(resolveString(setupTypes[i].getDisplayName()));
			JRadioButton radioButton = new JRadioButton(mnemonic.toString());
			view.add(radioButton);
			buttonGroup.add(radioButton);
			radioButton.getAccessibleContext().setAccessibleName( mnemonic.toString()  + ". " + resolveString(setupTypes[i].getDescription()));
			
			// The selection is set before the listener is attached, so building the buttons never
			// writes back to the panel bean. The match goes through SetupTypeBellano.equals, which
			// compares ids.
			if (setupType == null || !setupType.equals(setupTypes[i])) 
				radioButton.setSelected(false);
			else 
	            radioButton.setSelected(true);
			
			radioButton.addItemListener(this);
			setupTypesPerCheckbox.put(radioButton, setupTypes[i]);
			// A keyboard mnemonic is set only when the parsed display name specifies one.
			if (mnemonic.isMnemonicSpecified()) {
				radioButton.setMnemonic(mnemonic.getMnemonicChar());
			}
			
			java.awt.Image image = null;
			// The icon URL from the bean wins. Without one, the ids "typical" and "custom" get
			// their built-in 32 by 32 pixel arrays, and any other id falls back to the typical
			// array.
			URL iconUrl = getSTP().getIconURL(setupTypes[i].getIconTarget());
			
			if (iconUrl != null) {
				image = java.awt.Toolkit.getDefaultToolkit().createImage(iconUrl);
			}
			else if (setupTypes[i].getId().equals("typical")) {
				image = java.awt.Toolkit.getDefaultToolkit().createImage(
					new java.awt.image.MemoryImageSource(
						32,
						32,
						SetupTypePanelBellano.typicalImage,
						0,
						32));
			}
			else if (setupTypes[i].getId().equals("custom")) {
				image = java.awt.Toolkit.getDefaultToolkit().createImage(
					new java.awt.image.MemoryImageSource(
						32,
						32,
						SetupTypePanelBellano.customImage,
						0,
						32));
			}
			else {
				image = java.awt.Toolkit.getDefaultToolkit().createImage(
					new java.awt.image.MemoryImageSource(
						32,
						32,
						SetupTypePanelBellano.typicalImage,
						0,
						32));
			}
			
			// The label and the description complete this type's group of three. The layout
			// depends on this exact order of radio button, label and text.
			JLabel label = new JLabel(new javax.swing.ImageIcon(image));
			view.add(label);
			label.getAccessibleContext().setAccessibleName(mnemonic.toString());
			label.getAccessibleContext().setAccessibleDescription(mnemonic.toString() + " " + LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "SetupTypePanelSwingImpl.SetupTypeImage"));
			SwingText text = new SwingText(resolveString(setupTypes[i].getDescription()));
			view.add(text);        
		}
		
		registerFocusListener(this, view);
	}
	
	public void itemStateChanged(ItemEvent event) 
	{
		// This runs for both SELECTED and DESELECTED events. Within a ButtonGroup the old button's
		// deselect is delivered before the new button's select, so the id left in place is the
		// newly chosen one.
		SetupTypeBellano setupType = ((SetupTypeBellano) setupTypesPerCheckbox.get(event.getSource()));
		getSTP().setSelectedSetupTypeId(setupType.getId());
	}
	
	public void layoutContainer(Container container) 
	{
		layoutView(container, true);
	}
	
	/**
	 * Serves both measuring and laying out. With doLayout false it skips setLocation but still
	 * sizes the components, and it returns the extent needed. Each group puts the radio button on
	 * its own row at H2, with the icon and text side by side below it. Example with a 20 px
	 * button, a 32 px icon and a 400 px viewport: the button goes at (6,4) and y becomes 24; the
	 * icon goes at (16,24) and x becomes 48; the text goes at (54,24) with width 400-54-6 = 340.
	 */
	private Dimension layoutView(Container container, boolean doLayout) {
		final int H2 = 6;
		final int H3 = 6;
		final int H4 = 10;
		final int V1 = 4;
		final int V2 = 6;
		final int V3 = 6;
		int y = V1;
		int x = H2;
		int maxHeight = 0;
		for (int i = 0; i < container.getComponentCount(); ++i) {
			Component component = container.getComponent(i);
			if (i % 3 == 0) {
				x = H2;
				// V2 separates groups but is not added before the first group, which starts at V1.
				if (i > 0) y += V2;
				if (doLayout) {
					component.setLocation(H2, y);
				}
				component.setSize(component.getPreferredSize());
				y += component.getSize().height;
			}
			else if (i % 3 == 1) {
				x += H4;
				if (doLayout) {
					component.setLocation(x, y);
				}
				component.setSize(component.getPreferredSize());
				x += component.getSize().width;
				// Keeps the icon height so the row below the button is as tall as the taller of
				// the icon and the text.
				maxHeight = component.getSize().height;
			}
			else if (i % 3 == 2) {
				x += H3;
				if (doLayout) {
					component.setLocation(x, y);
				}
				int width = scroll.getViewport().getSize().width - x - H3;
				component.setSize(width, component.getPreferredSize().height);
				if (component.getSize().height != component.getPreferredSize().height) 
					// the height has changed since we changed the width
					// so, re set the size to effect a new layout
					component.setSize(width, component.getPreferredSize().height);
				y += Math.max(maxHeight, component.getSize().height);
			}
		}
		// Adds the bottom margin. The returned width is the viewport width, not the widest row.
		y += V3;
		return new Dimension(scroll.getViewport().getSize().width, y);
	}
	
	/**
	 * The same as preferred, so the view never reports a smaller minimum.
	 */
	public Dimension minimumLayoutSize(Container container) 
	{
		return preferredLayoutSize(container);		
	}
	
	public Dimension preferredLayoutSize(Container container) 
	{
		return layoutView(container, false);
	}
	
	public void removeLayoutComponent(Component component) 
	{
		
	}
	
	/**
	 * Adds the base panel class to the built installer. A failure is logged and the build
	 * continues.
	 */
	public void build(WizardBuilderSupport support){
		super.build(support);
		try {
			support.putClass(com.bellano.ishield.GSDefaultSwingWizardPanelImpl.class.getName());
		}
		catch (java.io.IOException ex) {
			support.logEvent(this, "err", ex);
		}
	}
}
