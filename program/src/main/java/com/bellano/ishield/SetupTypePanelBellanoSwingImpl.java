package com.bellano.ishield;

import com.bellano.util.BrowserLauncher;
import com.bellano.util.JavaVm;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.swing.SwingText;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Swing implementation of the SetupTypePanel.
 * Features:
 *    -warning messages to the bottom of the fields if it is needed
 *    -scrolling speed is larger
 *    -the panel is scrolled to top by default
 *
*/
public class SetupTypePanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ItemListener, HyperlinkListener, LayoutManager, ActionListener
{
	/**
	 * The view panel uses this object as its layout manager, and setupTypesPerCheckbox maps each
	 * radio button back to its setup type for itemStateChanged.
	 */
	private AWTWizardUI ui;
	private JButton backButton, nextButton;
	private JEditorPane editorDescriptionLinkText;

	private JComponent view = null;
	private JScrollPane scroll = null;
	private Hashtable setupTypesPerCheckbox = new Hashtable();  //this is a translating table: radiobutton - setuptype

	/**
	 * The layout reads the container's children by index, so no per-component bookkeeping is kept.
	 */
	public void addLayoutComponent(String name, Component comp)
	{}

	public void entering(WizardBeanEvent evt)
	{
		//scrolling to left side (horizontal scroll), so the fields are always on left side
		scroll.getHorizontalScrollBar().setValue(0);

		//scrolling to top of panel
		scroll.getVerticalScrollBar().setValue(0);

		// These listeners are removed in actionPerformed after a Back or Next click. An entry not
		// followed by such a click leaves them attached, and the next entry registers them twice.
		backButton.addActionListener(this);
		nextButton.addActionListener(this);

		SetupTypeBellano setuptype = getSTP().getSelectedSetupType();
		setNextButtonEnabled(setuptype != null);   //if we didn't selected any setuptype, #Next button will be grey (disabled)!!

		//Log
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = this.getPanel().getWizardTree().findWizardBean("gslogall"); //Find the wizard bean by bean id
		if (wizardBean != null)
			gsLogAll = ((GSLogAll)wizardBean);

		if (gsLogAll != null)
		   gsLogAll.log("SetupTypePanelBellanoSwingImpl entering (id:" + this.getPanel().getBeanId() + ")");
	}

	public void actionPerformed(ActionEvent evt)
	{
		//Log
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = this.getPanel().getWizardTree().findWizardBean("gslogall"); //Find the wizard bean by bean id
		if (wizardBean != null)
			gsLogAll = ((GSLogAll)wizardBean);

		//"back" button has clicked
		if (evt.getSource() == backButton)
		{
			if(getSTP().getSelectedSetupTypeId().compareTo("advanced") == 0)
			{
				//In case of "Back" button "reset" advanced setuptype id to typical
				getSTP().setSelectedSetupTypeId("typical");
				// doClick also fires itemStateChanged for the typical button, which stores the id
				// again and switches the record icon and status text back to the non-advanced
				// state.
				getSTP().getSetupType("typical").getJRadioButton().doClick();  //in order to switch state of typical button

				//Log
				if (gsLogAll != null)
					gsLogAll.log("SetupTypePanelBellanoSwingImpl (id:" + this.getPanel().getBeanId() + "): back button clicked, advanced selected, changed to typical");
			}
		}

		// Both listeners are detached after a click on either button; entering adds them again.
		backButton.removeActionListener(this);
		nextButton.removeActionListener(this);

		//Log
		if (gsLogAll != null)
			gsLogAll.log("SetupTypePanelBellanoSwingImpl (id:" + this.getPanel().getBeanId() + "): selected setup type: " + getSTP().getSelectedSetupTypeId());

	}

	private SetupTypePanelBellano getSTP()
	{
		return (SetupTypePanelBellano)getPanel();
	}

	public void initialize(WizardBeanEvent evt)
	{
		super.initialize(evt);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroll = new JScrollPane());
		scroll.setViewportView(view = new JPanel());
		scroll.getVerticalScrollBar().setUnitIncrement(20);  //speed of scrolling is larger (default = 1)
		scroll.setBorder( BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)  );   //scrollPane got LOWERED border
		view.setBorder( BorderFactory.createEmptyBorder(6, 6, 6, 6));  //inner margin of the view
		view.setLayout(this);

		SetupTypeBellano[] asetuptype = getSTP().getSetupTypes();
		SetupTypeBellano setuptype = getSTP().getSelectedSetupType();
		ButtonGroup buttongroup = new ButtonGroup();
		// Entries left from any earlier initialize are dropped before the map is refilled.
		setupTypesPerCheckbox.clear();    //basic empty

		// Exactly four components per setup type must be added, in this order, even for hidden
		// types, because layoutView identifies each one by index % 4.
		for(int i = 0; i < asetuptype.length; i++)  //each setup type adds: radiobutton, icon label, description, warning message
		{
			MnemonicString mnemonicstring = new MnemonicString(resolveString(asetuptype[i].getDisplayName()));  //name of radio

			//--radio button
			JRadioButton jradiobutton = new JRadioButton(mnemonicstring.toString());
			view.add(jradiobutton);
			buttongroup.add(jradiobutton);
			jradiobutton.getAccessibleContext().setAccessibleName(mnemonicstring.toString() + ". " + resolveString(asetuptype[i].getDescription()));
			// Only the preselected type starts selected. With none, no radio is on and entering
			// keeps Next disabled.
			jradiobutton.setSelected(setuptype != null && setuptype.equals(asetuptype[i]));
			jradiobutton.addItemListener(this);
			asetuptype[i].setJRadioButton(jradiobutton);

			//"jradiobutton" is associated with "setupTypesPerCheckbox", that can get setuptypes for buttons
			if(asetuptype[i].getEnabled() == false)
				jradiobutton.setEnabled(false);
			if(asetuptype[i].getVisible() == false)
				jradiobutton.setVisible(false);
			setupTypesPerCheckbox.put(jradiobutton, asetuptype[i]);

			//mnemonics for radiobuttons
			if(mnemonicstring.isMnemonicSpecified())
			{
				jradiobutton.setMnemonic(mnemonicstring.getMnemonicChar());
			}

			//--icon
			//if there is icon in setuptype properties get it
			Image image = null;
			URL u = getSTP().getIconURL(asetuptype[i].getIconTarget());
			if(u != null)
			{
	        	image = Toolkit.getDefaultToolkit().createImage(u);
			}
            //if no icon property was given, use the built-in custom image for "custom" and the typical image otherwise
            else
 			{
				// Fallback images are 32 x 32 with scan width 32, so each pixel array must hold at
				// least 1024 entries.
				if(asetuptype[i].getId().equals("typical"))
					image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(32, 32, SetupTypePanelBellano.typicalImage, 0, 32));
				else if(asetuptype[i].getId().equals("custom"))
					image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(32, 32, SetupTypePanelBellano.customImage, 0, 32));
			    else
				    image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(32, 32, SetupTypePanelBellano.typicalImage, 0, 32));
			}

			//we created the image now we create the label and give it the image
			JLabel jlabel = new JLabel(new ImageIcon(image));
			if(asetuptype[i].getEnabled() == false)
				jlabel.setEnabled(false);
			if(asetuptype[i].getVisible() == false)
				jlabel.setVisible(false);
			view.add(jlabel);

			//--accessibility
			jlabel.getAccessibleContext().setAccessibleName(mnemonicstring.toString());
			jlabel.getAccessibleContext().setAccessibleDescription(mnemonicstring.toString() + " " + LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "SetupTypePanelSwingImpl.SetupTypeImage"));

			asetuptype[i].setJLabel(jlabel);

			//--description of setup type
			JEditorPane editorPane = new JEditorPane("text/html", resolveString(asetuptype[i].getDescription()));    //editorPane is a browser-like text region!
			editorPane.setEditable(false);
			editorPane.setOpaque(false);
			editorPane.addHyperlinkListener(this);
			if(asetuptype[i].getEnabled() == false)
			{
				editorPane.setEnabled(false);
				editorPane.setForeground(Color.GRAY);
			}
			if(asetuptype[i].getVisible() == false)
			{
				editorPane.setVisible(false);
				editorPane.setForeground(Color.GRAY);
			}
			view.add(editorPane);
			asetuptype[i].setEditorPane(editorPane);

			//--warning message of setup type
			SwingText swingtextWarningMessage = new SwingText(resolveString(asetuptype[i].getWarningMessage()));
			// Disabled but visible types keep their warning shown. layoutView skips warnings with
			// empty text.
			if(asetuptype[i].getVisible() == false)
			{
				swingtextWarningMessage.setVisible(false);
			}
			view.add(swingtextWarningMessage);
			asetuptype[i].setSwingTextWarningMessage(swingtextWarningMessage);

		}

		//description link text below the setup types
		editorDescriptionLinkText = new JEditorPane("text/html", LocalizedStringResolver.resolve("GR_Strings", getSTP().getDescriptionLinkText()));
		editorDescriptionLinkText.setEditable(false);
		editorDescriptionLinkText.setOpaque(false);
		editorDescriptionLinkText.addHyperlinkListener(this);

		// Both calls are version guarded. With drag disabled and no highlighter, the link text
		// cannot be dragged out and a selection is not painted.
		if (JavaVm.isCompatible("1.4"))
			editorDescriptionLinkText.setDragEnabled(false);
		if (JavaVm.isCompatible("1.5"))
			editorDescriptionLinkText.setHighlighter(null);

		// Added last, so it is the single component past the multiple of four that layoutView
		// places below the setup types.
		view.add(editorDescriptionLinkText);

		registerFocusListener(this, view);
		ui = (AWTWizardUI)evt.getUserInterface();
        // The navigation buttons must be JButtons; entering attaches listeners to them.
        backButton = ((JButton)ui.getNavigationController().back());
        nextButton = ((JButton)ui.getNavigationController().next());
	}

	public void itemStateChanged(ItemEvent itemevent)
	{
		//A radiobutton's state has changed. We don't have to find out if it's true or false, just which one has happened
		SetupTypeBellano setuptype = (SetupTypeBellano)setupTypesPerCheckbox.get(itemevent.getSource());
		getSTP().setSelectedSetupTypeId(setuptype.getId());
		setNextButtonEnabled(true);   //a setup type is selected now, so Next can be used

		//colorizing of record button
		URL url;
		try
		{
			boolean selectedAdvanced = setuptype.getId().compareTo("advanced") == 0;
			if(selectedAdvanced)
			{
				url = getWizard().getResource("record.gif");
			}
			else
			{
				url = getWizard().getResource("notrecord.gif");
			}
		}catch(IOException ioex)
	         {
	            // If a resource is missing, the icon and status text stay as they were, but the
	            // selected id is already stored and Next is enabled.
	            return;
		     }

		Image image = null;

		image = Toolkit.getDefaultToolkit().createImage(url);

		ImageIcon imageIcon = new ImageIcon(image);
		((GSSwingWizardUI)getWizard().getUI()).getCustomLabel().setIcon(imageIcon);
		((GSSwingWizardUI)getWizard().getUI()).getCustomLabel().setForeground(Color.white);

		// Stays empty for other types, which clears record status text left over from an earlier
		// advanced choice.
		String statusText = "";
		boolean selectedAdvanced = setuptype.getId().compareTo("advanced") == 0;
		if(selectedAdvanced)
		{
			statusText = resolveString("$L(GR_Strings, RecordStatus.text)");
		}

		((GSSwingWizardUI)getWizard().getUI()).getCustomLabel().setText(statusText);

		validate();
        repaint();
	}

    //enables or disables the "next" button and repaints it
	private void setNextButtonEnabled(boolean enabled)
	{
		SwingWizardUI swingWizardUi = null;
		// Only the Next button of a SwingWizardUI is toggled, and it is repainted only when its
		// state actually changes.
		if (this.getSTP().getWizard().getUI() instanceof SwingWizardUI)
			swingWizardUi = (SwingWizardUI) this.getSTP().getWizard().getUI();

		if(swingWizardUi != null)
		{
			if(swingWizardUi.getNavigationController().next() != null)
			{
				Component c = swingWizardUi.getNavigationController().next();
				if(c.isEnabled() != enabled)
				{
					c.setEnabled(enabled);
					c.repaint();
				}
			}
		}
		revalidate();
		repaint();
	}

	public void layoutContainer(Container container)
	{
		layoutView(container, true);
	}

	/**
	 * With doLayout true, components are moved and sized. With false, they are only sized, so the
	 * returned height can serve as the preferred size. The returned width is always the viewport
	 * width.
	 */
	private Dimension layoutView(Container container, boolean doLayout)
	{
		//containers count = 4 * setuptypes (maybe some of their visible = true is false) + 1 additional JEditorPane

        final int OUTERBORDER = 6;
		final int INNEROFFSET = 4; // distance above the closing description link text
		final int DECIDERTOLABEL = 25;  //distance between radiobutton and label (icon)
		final int LABELTODESC = 9;   //distance between label (icon) and description
		final int DESCTOWARN = 10;   //distance between description and warning message

		int labelheight = 0;  //height of the icon label of the current setup type
		int x = OUTERBORDER;  //top radiobutton start... (also x of labels)
		int y = 4;   //top radiobutton start... (also there's the 2nd, 3rd, 4th... radiobutton)
		int componentsCount = container.getComponentCount();
		int componentsPerRow = 4; //every row's component # (every setup type has: radiobutton, label, swingtexdescription, swingtextwarning)

		// Only one trailing component is handled. With three setup types there are 13 components:
		// the loop places 12 and the 13th goes below.
		if(componentsCount % componentsPerRow != 0)  //del the JEditorPane that is the last component, because it is not in the main part/loop, it will be placed separatedly below
		{
            componentsCount--;
        }

		for(int i = 0; i < componentsCount; i++)
		{
			Component component = container.getComponent(i);
			if(i % componentsPerRow == 0)   //radiobutton
			{
				// This 6-pixel gap is added before every radio button after the first, hidden ones
				// included.
				if(i > 0) //not for top radiobutton
					 y += OUTERBORDER;

				x = OUTERBORDER;
				if(doLayout)
					 component.setLocation(x, y);
				component.setSize(component.getPreferredSize());
				if(component.isVisible() == true)   //invisible radiobuttons take no height
                    y += component.getSize().height;

			}
			else if(i % componentsPerRow == 1)   //label
			{
		        // Example: the icon sits at x = 6 + 25 = 31. With a 32-pixel icon, the description
		        // starts at 31 + 32 + 9 = 72.
		        x += DECIDERTOLABEL;
				if(doLayout)
					component.setLocation(x, y + 5);    //shifted 5 pixels down
				component.setSize(component.getPreferredSize());
				x += component.getSize().width;

				labelheight = component.getSize().height;
			}
			else if(i % componentsPerRow == 2)   //description (swingtext)
			{
                x += LABELTODESC;

				if(doLayout)
					component.setLocation(x, y);

				// With a 400-pixel viewport and x = 72, the description is 400 - 72 - 6 = 322
				// wide.
				int descWidth = (scroll.getViewport().getSize().width) - x - OUTERBORDER;  //6 is right side outer border

				component.setSize(descWidth , component.getPreferredSize().height);
				if(component.getSize().height != component.getPreferredSize().height)
				{
				   component.setSize(descWidth , component.getPreferredSize().height);  //strange, but mostly works well with this double setSize
				}
				// The row advances by the taller of icon and description, so a one-line
				// description still clears the icon.
				if(component.isVisible() == true)     //only if we are showing it, this way won't appear an "invisible line" in between radiobutton and warning message
					y += Math.max(labelheight, component.getSize().height);
			}

			if(i % componentsPerRow == 3)  //warning message (swingtext)
			{
				// A warning with empty text is neither positioned nor sized, and it adds no
				// height.
				if(((SwingText)component).getText().length() > 0)   //ONLY we are showing it, we add DESCTOWARN distanse!
				{
				    if(component.isVisible() == true)   //And so, there won't be the "+=10" at places, where there is no warning message of visible setuptype!
		                y += DESCTOWARN;
	                if(doLayout)
				        component.setLocation(x, y); //there is already x defined from previous step, so we don't have to define it once more

		            int descWidth = (scroll.getViewport().getSize().width) - x - OUTERBORDER;  //6 is right side outer border
				    component.setSize(descWidth , component.getPreferredSize().height);
				    if(component.getSize().height != component.getPreferredSize().height)
				    {
				        component.setSize(descWidth , component.getPreferredSize().height);  //strange, but mostly works well with this double setSize
				    }

				    // The icon was already cleared by the description row, so a visible warning
				    // advances y by its own height only.
				    if(component.isVisible() == true)
					    y += component.getSize().height;
				}
			}
		}//<-end of loop for visible components over

		//floating desc. if there was remaining one
		if(container.getComponentCount() % componentsPerRow  != 0)
		{
			Component component = container.getComponent(container.getComponentCount() - 1);
			x = OUTERBORDER;
			// The link text sits 4 pixels below the last row and spans the viewport width minus
			// both borders. A 6-pixel gap follows it, plus the 6-pixel bottom boundary.
			y += INNEROFFSET;
			if(doLayout)
				component.setLocation(x, y);
			int descWidth = (scroll.getViewport().getSize().width) - x - OUTERBORDER;  //6 is right side outer border
			component.setSize(descWidth , component.getPreferredSize().height);
			if(component.getSize().height != component.getPreferredSize().height)
			{
				component.setSize(descWidth , component.getPreferredSize().height);
			}
			y += OUTERBORDER;
		}

		y += OUTERBORDER;  //bottom panel boundary

		return new Dimension(scroll.getViewport().getSize().width, y);
	}

	public Dimension minimumLayoutSize(Container container)
	{
		// Minimum equals preferred, so the view is never given less height than layoutView
		// computes.
		return preferredLayoutSize(container);
	}

	public Dimension preferredLayoutSize(Container container)
	{
		return layoutView(container, false);
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only activation opens the browser; entered and exited events are ignored.
		if(e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED)
			BrowserLauncher.openURL(e.getURL().toString(), getPanel().getServices());
	}

	public void removeLayoutComponent(Component component)
	{}

	public void build(WizardBuilderSupport wizardbuildersupport)
	{
		super.build(wizardbuildersupport);
		wizardbuildersupport.putRequiredService("win32RegistryService");

		try
		{
			// These classes are bundled for run time. An IOException is logged as "err" and the
			// build goes on.
			wizardbuildersupport.putClass(com.bellano.ishield.GSDefaultSwingWizardPanelImpl.class.getName());
			wizardbuildersupport.putClass(com.bellano.util.BrowserLauncher.class.getName());
			wizardbuildersupport.putClass(com.bellano.util.JavaVm.class.getName());
			// The record status icons that itemStateChanged reads from the wizard's resources.
			wizardbuildersupport.putResource(resolveString("$A(IS_HOME)/images/Bellano/icons/record.gif"), "record.gif");
			wizardbuildersupport.putResource(resolveString("$A(IS_HOME)/images/Bellano/icons/notrecord.gif"), "notrecord.gif");
		}
		catch(IOException ioex)
		{
            wizardbuildersupport.logEvent(this, "err", ioex);
        }
	}
}
