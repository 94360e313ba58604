/*
 * Builds the Swing page of a shortcut-selection wizard panel. initialize fills a scrollable column
 * with one row per visible shortcut from the owning panel: an optional icon, a checkbox with no
 * visible text, and a wrapped, read-only description that toggles the checkbox when it is
 * left-clicked. Checkbox item events look up the shortcut in a table keyed by checkbox and flip
 * its selected flag. entering needs the scroll pane and back button that initialize sets up, so it
 * must run after initialize. The class also acts as a LayoutManager that places children in groups
 * of three and stretches the third to the viewport width.
 */
package com.bellano.ishield;

import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/**
 * <code>ShortcutPanelBellanoSwingImpl</code> is responsible for generating
 * shortcut selection GUI in a Swing environment.
 */
public class ShortcutPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl
	implements ItemListener, LayoutManager, ActionListener {

	/**
	 * Taken from the event in initialize and used there only to reach the navigation controller's
	 * back button.
	 */
	private AWTWizardUI ui;
	
	/**
	 * entering registers this panel as a listener on this button, and actionPerformed removes it
	 * again.
	 */
	private JButton backButton;

    /**
     * Panel inside the scroll pane that holds one row per visible shortcut in a ColumnLayout.
     */
    private JComponent view = null;
    /**
     * layoutView also reads this pane's viewport width, so the layout methods depend on initialize
     * having run.
     */
    private JScrollPane scroll = null;

    /** Maintains a mapping between checkboxes and corresponding shortcuts. */
	private Hashtable shortcutsPerCheckbox = new Hashtable();

    /**
     * Listens to mouse events on the shortcut description texts.
     * When a left mouse button press is detected on a description, the corresponding
     * shortcut checkbox is clicked.
     */
    private static class CheckBoxDescriptionMouseListener extends MouseAdapter{
    	private JCheckBox m_jCheckBox;

		private final ShortcutPanelBellanoSwingImpl shortcutPanel;

        private CheckBoxDescriptionMouseListener(ShortcutPanelBellanoSwingImpl shortcutPanel, JCheckBox jCheckBox){
        	this.shortcutPanel = shortcutPanel;
        	m_jCheckBox = jCheckBox;
        }

        public void mousePressed(MouseEvent event) {
        	// Only a press with the left button held counts; doClick fires the checkbox's item
        	// event, so the shortcut is toggled through itemStateChanged exactly as if the box
        	// itself had been clicked.
        	if((event.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
				m_jCheckBox.doClick();
			}
		}
    }

	/**
	 * The add and remove callbacks do nothing because layoutView reads the container's children
	 * afresh on every pass.
	 */
	public void addLayoutComponent(String name, Component comp) { }

	/**
	 * Registers the classes needed by this implementation.
	 * @param support WizardBuilderSupport object.
	 */
	public void build(WizardBuilderSupport support) {
		// super.build runs first. The base implementation class and the nested listener class are
		// then registered with the builder, and an IOException is logged rather than rethrown, so
		// the build continues.
		super.build(support);
		try {
			support.putClass(loadClass("com.bellano.ishield.GSDefaultSwingWizardPanelImpl").getName());
			support.putClass(loadClass("com.bellano.ishield.ShortcutPanelBellanoSwingImpl$CheckBoxDescriptionMouseListener").getName());
		} catch (IOException e) {
			support.logEvent(this, "err", e);
		}
	}

	/**
	 * Invoked upon entering the panel in forward or backward direction.
	 * @param evt wizard bean event.
	 */
	public void entered(WizardBeanEvent evt) { }

	/**
	 * Invoked before panel is entered.
	 * @param evt wizard bean event.
	 */
	public void entering(WizardBeanEvent evt) {
		// Added again on each entry; actionPerformed detaches it at the next back action.
		backButton.addActionListener(this);
		
		// scroll back to the top-left corner
		scroll.getHorizontalScrollBar().setValue(0);
		scroll.getVerticalScrollBar().setValue(0);
	}

	private ShortcutPanelBellano getSP() {
		// The cast requires the owning panel to be a ShortcutPanelBellano; any other panel type
		// throws ClassCastException.
		return(ShortcutPanelBellano)getPanel();
	}

	/**
	 * Invoked before the panel is created.
	 * @param evt wizard bean event.
	 */
	public void initialize(WizardBeanEvent evt) {
		super.initialize(evt);

		// The scroll pane fills the content pane, and a unit increment of 20 moves the view 20
		// pixels per arrow or wheel step.
		getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll = new JScrollPane());
        scroll.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        scroll.setViewportView(view = new JPanel());
        scroll.getVerticalScrollBar().setUnitIncrement(20);
		view.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		view.setLayout(new ColumnLayout());

		ShortcutBellano[] shortcuts = getSP().getShortcuts();

		// Cleared before refilling, so the table holds only the checkboxes built in this pass.
		shortcutsPerCheckbox.clear();

		for (int i = 0; i < shortcuts.length; ++i) {

			// Hidden shortcuts get no row and no table entry, so this page cannot change them.
			if (!shortcuts[i].isVisible()) {
				continue;
			}

			JPanel boxpanel = new JPanel();

			// lay out the shortcut icon and text horizontally
			Box box = Box.createHorizontalBox();
			boxpanel.add(box);

			view.add(boxpanel, ColumnConstraints.createLeftAlign());

			// MnemonicString separates the resolved display name into plain text and an optional
			// mnemonic character; only the plain text is shown or spoken.
			MnemonicString msLabel = new MnemonicString(resolveString(shortcuts[i].getDisplayName()));

			JCheckBox jcheckbox = new JCheckBox(msLabel.toString());

			// The accessible name reads "label. description" because the checkbox's visible text
			// is cleared below.
			jcheckbox.getAccessibleContext().setAccessibleName(new StringBuffer(msLabel.toString()).append(". ").append(resolveString(shortcuts[i].getDescription())).toString());

			// The box starts with the shortcut's state. itemStateChanged flips the shortcut
			// instead of reading the box, so the two stay matched only because they start equal
			// here.
			jcheckbox.setSelected(shortcuts[i].isSelected());
			jcheckbox.addItemListener(this);
			shortcutsPerCheckbox.put(jcheckbox, shortcuts[i]);
			// The mnemonic is applied while the checkbox still has its label text.
			if (msLabel.isMnemonicSpecified())
				jcheckbox.setMnemonic(msLabel.getMnemonicChar());

			jcheckbox.setText(""); // the description is shown in a separate text area

			// An icon label and a 6-pixel gap are added only when the panel resolves a URL for the
			// shortcut's icon target.
			URL u = getSP().getIconURL(shortcuts[i].getIconTarget());
			if (u != null) {
				Image image = Toolkit.getDefaultToolkit().createImage(u);
				JLabel label = new JLabel(new ImageIcon(image));
				label.getAccessibleContext().setAccessibleName(msLabel.toString());
				box.add(label);
				box.add(Box.createHorizontalStrut(6));
			}

		    box.add(jcheckbox);

            JPanel jpanel = new JPanel();
            GridBagLayout gridbag = new GridBagLayout();
            jpanel.setLayout(gridbag);
            // The description sits alone in a GridBagLayout panel. It is set to 30 columns,
            // word-wrapped, not editable and not highlightable, and it takes a plain panel's
            // background so it reads like a label.
            JTextArea descriptionText = new JTextArea();
			jpanel.add(descriptionText);
            descriptionText.setEditable(false);
            descriptionText.setLineWrap(true);
            descriptionText.setWrapStyleWord(true);
            descriptionText.setColumns(30);
            descriptionText.setBackground(new JPanel().getBackground());
		    descriptionText.setText(resolveString(shortcuts[i].getDescription()));
            descriptionText.repaint();
            descriptionText.setHighlighter(null);
            // Clicking the description toggles the checkbox, which gives the text the same target
            // as the box.
            descriptionText.addMouseListener(new CheckBoxDescriptionMouseListener(this, jcheckbox));

		    box.add(Box.createHorizontalStrut(6));
		    box.add(jpanel);

		    boxpanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		}
		
		registerFocusListener(this, view);
		
		ui = (AWTWizardUI)evt.getUserInterface();
		
		// The cast requires the Swing navigation controller to return a JButton for back.
		backButton = (JButton)ui.getNavigationController().back();
	}

	public void actionPerformed(ActionEvent e) {
		// Removing the listener here means the registration from entering reacts only once per
		// entry.
		backButton.removeActionListener(this);
	}


	/**
	 * Listens to checkbox events.
	 * @param evt item event.
	 */
	public void itemStateChanged(ItemEvent evt) {
		// Each checkbox is put in this table in the same pass that registers this listener, so the
		// lookup finds its shortcut.
		ShortcutBellano shortcut = (ShortcutBellano)shortcutsPerCheckbox.get(evt.getSource());
		shortcut.setSelected(!shortcut.isSelected());
	}

	public void layoutContainer(Container parent) {
		// layoutContainer places and sizes the children, while preferredLayoutSize runs the same
		// pass without placing them; both passes still set sizes.
		layoutView(parent, true);
	}

	/**
	 * Walks the children in groups of three. Example with a viewport 400 wide: child 0 goes at
	 * (6,4) and y moves past its height; child 1 goes at x=16, and if it is 100 wide, x becomes
	 * 116; child 2 goes at x=122 with width 400-122-6=272.
	 */
	private Dimension layoutView(Container parent, boolean bPlace) {
        int margin = 4;
        
        // gap
        int vgap = 6;
        int hgap = 6;
        
        // insets
        int top = margin;
        int left = 6;
        int right = 6;
        int bottom = 6;
        
        int colWidth = 10;
        int rowSpacing = 6;
        int colSpacing = hgap;

        // current position
        int x = left;
        int y = top;

        int maxChildY = 0;
        
        // components are placed in groups of three per row
        for (int i = 0; i < parent.getComponentCount(); ++i) {
            Component comp = parent.getComponent(i);
            // Child 0 of each group starts at the left edge, with a 6-pixel gap before every group
            // but the first. y then moves past its height, so children 1 and 2 sit below it.
            switch (i % 3) {
                case 0:
                    x = left;
                    if (i > 0) y += vgap;
                    if (bPlace) {
                        comp.setLocation(x, y);
                    }
                    comp.setSize(comp.getPreferredSize());
                    y += comp.getSize().height;
                    break;
                    
                case 1:
                    x += colWidth;
                    if (bPlace) {
                        comp.setLocation(x, y);
                    }
                    comp.setSize(comp.getPreferredSize());
                    x += comp.getSize().width;
                    // The second child's height is kept so the group advances by the taller of
                    // children 1 and 2.
                    maxChildY = comp.getSize().height;
                    break;
                    
                case 2:
                    x += hgap;
                    if (bPlace) {
                        comp.setLocation(x, y);
                    }
                    // The third child is stretched to the viewport width minus its x position and
                    // the right inset.
                    int width = scroll.getViewport().getSize().width - x - right;

					comp.setSize(width, comp.getPreferredSize().height);
					if(comp.getSize().height != comp.getPreferredSize().height) { // re-apply the size if the preferred height changed
						comp.setSize(width, comp.getPreferredSize().height);
					}

                    y += Math.max(maxChildY, comp.getSize().height);
                    break;
            }
        }
        y += bottom;

		// The returned width always equals the viewport width, and the height is the final y plus
		// the bottom inset.
		return new Dimension(
			scroll.getViewport().getSize().width,
			y);
	}

	public Dimension minimumLayoutSize(Container parent) {
		// The minimum size is the same as the preferred size.
		return preferredLayoutSize(parent);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutView(parent, false);
	}

	public void removeLayoutComponent(Component comp) { }

    // Loads a class by name.
    static Class loadClass(String className) {
        // A missing class is rethrown as NoClassDefFoundError, an Error, so it passes through
        // build's IOException handler.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
