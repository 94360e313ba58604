/*
 * Builds a scrollable wizard page that shows one row per visible shortcut from the owning
 * ShortcutPanelBellano, made of an optional icon, a checkbox and a wrapped, read-only description.
 * initialize builds the rows and fills shortcutsPerCheckbox, which maps each checkbox to its
 * shortcut. itemStateChanged uses that map to flip the shortcut's selected flag, and a click on a
 * description is passed on to its checkbox. entering relies on the scroll pane and back button
 * that initialize sets up, so initialize has to run first. The class also lays out children in
 * groups of three through layoutView, when it is used as the layout manager.
 */
package com.bellano.ishield;

import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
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

public class ShortcutPanelBellanoSwingImpl extends
        com.bellano.ishield.GSDefaultSwingWizardPanelImpl implements
        ItemListener, LayoutManager, ActionListener {
    private AWTWizardUI ui;
    private JButton backButton;

    /**
     * Besides the base build, hands the builder the names of the base panel class and the nested
     * mouse listener class; a lookup failure is turned into a NoClassDefFoundError by
     * classForName, while an IOException from putClass is only logged.
     */
    public void build(WizardBuilderSupport builderSupport) {
        super.build(builderSupport);

        try {
            builderSupport
                    .putClass((gsDefaultPanelClass == null ? (gsDefaultPanelClass = classForName("com.bellano.ishield.GSDefaultSwingWizardPanelImpl"))
                            : gsDefaultPanelClass).getName());
            builderSupport
                    .putClass((checkBoxListenerClass == null ? (checkBoxListenerClass = classForName("com.bellano.ishield.ShortcutPanelBellanoSwingImpl$CheckBoxDescriptionMouseListener"))
                            : checkBoxListenerClass).getName());
        } catch (IOException ex) {
            builderSupport.logEvent(this, "err", ex);
        }
    }

    /**
     * Both are created in initialize and stay null until then.
     */
    private JComponent view = null;
    private JScrollPane scroll = null;

    public void entered(com.installshield.wizard.WizardBeanEvent event) {
    }

    /**
     * Adds this panel as a listener on the back button each time the page is entered, and
     * actionPerformed removes it when back is pressed. It also scrolls the view back to its
     * top-left corner.
     */
    public void entering(com.installshield.wizard.WizardBeanEvent event) {
        backButton.addActionListener(this);
        scroll.getHorizontalScrollBar().setValue(0);
        scroll.getVerticalScrollBar().setValue(0);
    }

    /**
     * The cast assumes this implementation is only attached to a ShortcutPanelBellano.
     */
    private ShortcutPanelBellano getSP() {
        return (ShortcutPanelBellano) getPanel();
    }

    public void initialize(com.installshield.wizard.WizardBeanEvent event) {
        super.initialize(event);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll = new JScrollPane());
        scroll.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        scroll.setViewportView(view = new JPanel());
        // Makes one scroll-arrow step move 20 pixels, so a long list scrolls at a usable speed.
        scroll.getVerticalScrollBar().setUnitIncrement(20);


        view.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));


        view.setLayout(new ColumnLayout());

        ShortcutBellano[] shortcutsBellano = getSP().getShortcuts();

        // Clearing first keeps entries from an earlier initialize from piling up next to the new
        // checkboxes.
        shortcutsPerCheckbox.clear();
        for (int i = 0; i < shortcutsBellano.length; i++) {
            // Hidden shortcuts get no row and no map entry, so their selected flag cannot change
            // here.
            if (shortcutsBellano[i].isVisible()) {
                JPanel jPanel = new JPanel();
                JPanel jTextPanel = new JPanel();
                Box jIconPanel = Box.createHorizontalBox();

                jPanel.setLayout(new java.awt.BorderLayout());
                jPanel.add(jIconPanel, BorderLayout.WEST);
                jPanel.add(jTextPanel, BorderLayout.CENTER);

                jTextPanel.setLayout(new GridBagLayout());

                view.add(jPanel, ColumnConstraints.createHorizontalFill());

                // The display name is resolved before parsing, so a mnemonic marker may come from
                // the resolved text.
                MnemonicString mnemonicString = new MnemonicString(resolveString(shortcutsBellano[i].getDisplayName()));
                JCheckBox checkBox = new JCheckBox(mnemonicString.toString());
                checkBox.getAccessibleContext().setAccessibleName(mnemonicString.toString() + ". " + resolveString(shortcutsBellano[i].getDescription()));
                // The checkbox starts with the shortcut's own flag, which itemStateChanged needs
                // because it flips that flag rather than copying the checkbox state.
                checkBox.setSelected(shortcutsBellano[i].isSelected());
                checkBox.addItemListener(this);
                shortcutsPerCheckbox.put(checkBox, shortcutsBellano[i]);
                if (mnemonicString.isMnemonicSpecified()) {
                    checkBox.setMnemonic(mnemonicString.getMnemonicChar());
                }
                // The label text is removed after the mnemonic has been taken from it. The name
                // stays available through the accessible name and the icon label.
                checkBox.setText("");

                // The icon is looked up by the icon target. When no URL comes back, the row has no
                // image and no spacer, and the checkbox comes first.
                URL iconURL = getSP().getIconURL(
                        shortcutsBellano[i].getIconTarget());

                if (iconURL != null) {

                    Image image = Toolkit.getDefaultToolkit().createImage(iconURL);
                    JLabel imageLabel = new JLabel(new ImageIcon(image));
                    imageLabel.getAccessibleContext().setAccessibleName(mnemonicString.toString());

                    jIconPanel.add(imageLabel);
                    jIconPanel.add(Box.createHorizontalStrut(6));
                }
                jIconPanel.add(checkBox);

                jIconPanel.add(Box.createHorizontalStrut(6));

                JTextArea descriptionText = new JTextArea();
                jTextPanel.add(descriptionText, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                descriptionText.setEditable(false);
                descriptionText.setLineWrap(true);
                descriptionText.setWrapStyleWord(true);
                // A fresh JPanel's background is used so that the read-only text blends into the
                // panel.
                descriptionText.setBackground(new JPanel().getBackground());
                descriptionText.setText(resolveString(shortcutsBellano[i].getDescription()));
                descriptionText.repaint();
                // With no highlighter, clicking the text does not show a selection; the listener
                // added next turns the click into a checkbox click.
                descriptionText.setHighlighter(null);
                descriptionText.addMouseListener(new CheckBoxDescriptionMouseListener(this, checkBox));

                jPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            }
        }

        registerFocusListener(this, view);

        // The back button is cached here because entering and actionPerformed need it without an
        // event.
        ui = (AWTWizardUI)event.getUserInterface();
        backButton = (JButton)ui.getNavigationController().back();
    }

    public void actionPerformed(ActionEvent e) {
        backButton.removeActionListener(this);
    }

    private Hashtable shortcutsPerCheckbox = new Hashtable();

    /**
     * Each change flips the stored flag once. This matches the checkbox only while both started
     * equal, which initialize arranges.
     */
    public void itemStateChanged(ItemEvent event) {
        ShortcutBellano shortcut = (ShortcutBellano) shortcutsPerCheckbox.get(event.getSource());
        shortcut.setSelected(!shortcut.isSelected());
    }

    public void layoutContainer(Container parent) {
        layoutView(parent, true);
    }

    /**
     * Children are handled in groups of three: icon, checkbox, text. Example with a viewport 300
     * wide: the icon goes to (6,4) and is 20 high, so y becomes 24. The checkbox goes to x=16,
     * y=24 and is 18 wide, so x becomes 34. The text goes to x=40 with width 300-40-6=254, and y
     * grows by the larger of 18 and the text height. The next group adds 6 to y first. When
     * updateLocations is false, only sizes are set and the size is returned.
     */
    private Dimension layoutView(Container parent, boolean updateLocations) {
        final int GAP_L = 10;
        final int GAP_S = 6;
        final int INSET_L = 10;
        final int INSET_M = 6;
        final int INSET_S = 4;

        int y = INSET_S;
        int x = GAP_S;

        Component c;
        int currentRowHeight = 0;

        for (int i = 0; i < parent.getComponentCount(); i++) {
            c = parent.getComponent(i);
            if (i % 3 == 0) { //Icons
                x = GAP_S;
                if (i > 0) y += GAP_S;
                if (updateLocations) c.setLocation(GAP_S, y);
                c.setSize(c.getPreferredSize());
                y += c.getSize().height;
            } else if (i % 3 == 1) { //Checkboxes
                x += GAP_L;
                if (updateLocations) c.setLocation(x, y);
                c.setSize(c.getPreferredSize());
                x += c.getSize().width;
                currentRowHeight = c.getSize().height;
            } else if (i % 3 == 2) { //Texts
                x += GAP_S;
                if (updateLocations) c.setLocation(x, y);
                int width = scroll.getViewport().getSize().width - x - GAP_S;
                c.setSize(width, c.getPreferredSize().height);
                // A wrapping text's preferred height depends on its width, so the height is read
                // again after the width is set.
                if (c.getSize().height != c.getPreferredSize().height) {
                    c.setSize(width, c.getPreferredSize().height);
                }
                y += Math.max(currentRowHeight, c.getSize().height);
            }
        }
        y += GAP_S; //bottom margin
        // The width always follows the viewport, so rows wrap instead of scrolling sideways; the
        // height ends with a 6-pixel bottom margin.
        return new Dimension(scroll.getViewport().getSize().width, y);
    }

    /**
     * The minimum equals the preferred size, so the container is never squeezed below the measured
     * height.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutView(parent, false);
    }

    public void removeLayoutComponent(Component comp) {
    }


    public void addLayoutComponent(String name, Component comp) {
    }


    /**
     * Turns a missing class into a NoClassDefFoundError, so callers only need to catch
     * IOException.
     */
    static Class classForName(String cln
            ) {
        // return the Class object corresponding to cln
        try {
            return Class.forName(cln);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Each class is looked up once, on the first build, and cached in these fields.
     */
    static Class gsDefaultPanelClass;


    static Class checkBoxListenerClass;

    private static class CheckBoxDescriptionMouseListener extends MouseAdapter {
        private JCheckBox m_jCheckBox;

        private CheckBoxDescriptionMouseListener(ShortcutPanelBellanoSwingImpl this$0, JCheckBox jCheckBox) {
            owner = this$0;
            m_jCheckBox = jCheckBox;
        }

        public void mousePressed(MouseEvent evt) {
            // Only presses that include the left button toggle the checkbox; other buttons are
            // ignored.
            if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) {
                m_jCheckBox.doClick();
            }
        }

        private final ShortcutPanelBellanoSwingImpl owner;
    }

}
