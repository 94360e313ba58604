/*
 * Builds a scrollable column of shortcut choices, one row per visible shortcut, each with an
 * optional icon, a checkbox, a wrapped description, an optional separator above and an optional
 * remark below. Each checkbox is mapped to its ShortcutBellano in a table, so a checkbox change
 * flips that shortcut's selection, and a press on the description clicks the checkbox.
 * Quick-launch shortcuts are dropped when the registry reports Windows 7 or later. The class also
 * carries a LayoutManager implementation that places children in groups of five.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.util.MnemonicString;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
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
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/**
 * An implementation class that provides the default GUI for a WizardBean that extends ShortcutPanel
 */

public class ShortcutPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl
        implements ItemListener, LayoutManager, ActionListener {
    private AWTWizardUI     ui;
    private JButton         backButton;
    private JComponent      view = null;
    private JScrollPane     scroll = null;
    /**
     * Keys are the checkboxes built in initialize, values the shortcut each one controls.
     */
    private Hashtable       shortcutsPerCheckbox = new Hashtable();

    public void addLayoutComponent(String name, Component comp) {
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);

        try {
            support.putClass(com.bellano.ishield.GSDefaultSwingWizardPanelImpl.class.getName());
            // The inner mouse listener class is added explicitly so the built installer carries
            // it.
            support.putClass(com.bellano.ishield.ShortcutPanelBellanoSwingImpl.CheckBoxDescriptionMouseListener.class.getName());
        } catch (IOException ioex) {
            support.logEvent(this, "err", ioex);
        }
    }

    public void entered(WizardBeanEvent e) {
    }

    public void entering(WizardBeanEvent e) {
        // Subscribed on each entry; actionPerformed removes it on the first action.
        backButton.addActionListener(this);

        // Scrolls back to the top-left corner so each entry starts at the first shortcut.
        scroll.getHorizontalScrollBar().setValue(0);
        scroll.getVerticalScrollBar().setValue(0);
        
        GSLogAll gslogall = null;
        WizardBean gsLogAllWizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
        if (gsLogAllWizardBean != null)
             gslogall =  (GSLogAll) gsLogAllWizardBean;
        if (gslogall != null) gslogall.log("ShortcutPanelBellanoSwingImpl entering (id:" + getPanel().getBeanId() + ")");
    }

    private ShortcutPanelBellano getSP() {
        return (ShortcutPanelBellano) getPanel();
    }

    public void initialize(WizardBeanEvent e) {
        super.initialize(e);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll = new JScrollPane());
        scroll.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

        scroll.setViewportView(view = new JPanel());
        // One scroll-arrow step moves the view by 20 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(20);

        view.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        view.setLayout(new ColumnLayout());

        ShortcutBellano[] shortcuts = getSP().getShortcuts();

        // Clearing keeps checkboxes from a previous initialize from still pointing at shortcuts.
        shortcutsPerCheckbox.clear();

        for (int i = 0; i < shortcuts.length; i++) {
            Platform pform = com.installshield.util.Platform.currentPlatform;

            // shortcuts of property type QUICKLAUNCH are not shown on Windows 7 or higher
            boolean forWindows = (pform.getName().compareTo("Mac OS X") != 0);
            boolean shortcutProperForOS = true;
            // Because of short-circuiting, the registry is read only for QUICKLAUNCH shortcuts on a
            // platform not named exactly "Mac OS X". The lookup runs again for each such shortcut.
            if(forWindows && shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH && IsWindows7OrHigher())
                shortcutProperForOS = false;

            // Hidden shortcuts and dropped quick-launch ones get no row and no checkbox entry, so
            // their selection is never changed here.
            if(!shortcuts[i].isVisible() || !shortcutProperForOS) continue;

            JPanel containerPanel = new JPanel();
            JPanel rightPanel = new JPanel();
            Box    leftPanel = Box.createHorizontalBox();
            JSeparator separator = new JSeparator();
            separator.setOrientation(JSeparator.HORIZONTAL);
            JPanel separatorPanel = new JPanel();
            JPanel remarkPanel = new JPanel();

            separatorPanel.setLayout(new BorderLayout());
            
            // With a separator the row gets 7 pixels of space below the line; without one the line
            // is hidden and no space is added.
            if(!shortcuts[i].getSeparator())
                separatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            else
                separatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0));
            separatorPanel.add(separator, BorderLayout.CENTER);
            
            remarkPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            JLabel remarkText = new JLabel("<html>" + resolveString(shortcuts[i].getRemark()) + "</html>");            
            
            // The preferred width ignores the remark label, the preferred height includes it
            containerPanel.setLayout(new BorderLayout() {
                public Dimension preferredLayoutSize(Container target) {
                    Dimension size1 = super.preferredLayoutSize(target);
                    remarkText.setVisible(false);
                    Dimension size2 = super.preferredLayoutSize(target);
                    // Visibility is restored before returning, so the remark is still painted
                    // after each measurement.
                    remarkText.setVisible(true);
                    return new Dimension(size2.width, size1.height);
                }               
            });
            containerPanel.add(leftPanel, BorderLayout.WEST);
            containerPanel.add(rightPanel, BorderLayout.CENTER);
            containerPanel.add(separatorPanel, BorderLayout.NORTH);
            containerPanel.add(remarkPanel, BorderLayout.SOUTH);
            
            if(!shortcuts[i].getSeparator())
                separator.setVisible(false);
        
            rightPanel.setLayout(new GridBagLayout());
            remarkPanel.setLayout(new BorderLayout());

            // Every row is stretched to the full width of the column.
            view.add(containerPanel, ColumnConstraints.createHorizontalFill());

            MnemonicString label = new MnemonicString(resolveString(shortcuts[i].getDisplayName()));
            JCheckBox check = new JCheckBox(label.toString());
            // A screen reader hears the name followed by the description, although the checkbox
            // itself shows no text.
            check.getAccessibleContext().setAccessibleName(label.toString() + ". " + resolveString(shortcuts[i].getDescription()));
            check.setSelected(shortcuts[i].isSelected());
            check.addItemListener(this);
            shortcutsPerCheckbox.put(check, shortcuts[i]);
            // The mnemonic is taken from the label before the text is cleared, so the keyboard
            // shortcut still works while the visible wording comes from the description area.
            if (label.isMnemonicSpecified())
                check.setMnemonic(label.getMnemonicChar());
            check.setText("");

            // Without an icon URL the row starts directly with the checkbox.
            URL imageURL = getSP().getIconURL(shortcuts[i].getIconTarget());
            if (imageURL != null) {
                Image image = Toolkit.getDefaultToolkit().createImage(imageURL);
                JLabel l = new JLabel(new ImageIcon(image));
                l.getAccessibleContext().setAccessibleName(label.toString());
                leftPanel.add(l);
                leftPanel.add(Box.createHorizontalStrut(6));
            }
            leftPanel.add(check);
            leftPanel.add(Box.createHorizontalStrut(6));

            // the following JTextArea has a serious drawback: HTML content should better not be used

            JTextArea description = new JTextArea();
            rightPanel.add(description,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            description.setEditable(false);
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            // A fresh JPanel's background makes the text area blend into the panel; removing the
            // highlighter keeps selected text from being marked.
            description.setBackground((new JPanel()).getBackground());
            description.setText(resolveString(shortcuts[i].getDescription()));
            description.repaint();
            description.setHighlighter(null);
            // A left press on the description clicks the checkbox, which fires the item event
            // handled in itemStateChanged.
            description.addMouseListener(new com.bellano.ishield.ShortcutPanelBellanoSwingImpl.CheckBoxDescriptionMouseListener(check));
            
            remarkPanel.add(remarkText, BorderLayout.CENTER);

            // The remark panel is hidden when the resolved remark is empty, so its 10-pixel top
            // border leaves no gap under the row.
            if(resolveString(shortcuts[i].getRemark()).equals(""))
                remarkPanel.setVisible(false);
            
            containerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        }

        registerFocusListener(this, view);

        ui = (AWTWizardUI) e.getUserInterface();
// Getting the back button controller.
        backButton = (JButton) ui.getNavigationController().back();
    }

    /**
     * Reads the CurrentVersion value under SOFTWARE\Microsoft\Windows NT\CurrentVersion and
     * compares its major.minor with 6.1: "6.1" gives true, "6.0" false, "10.0" true, and a value
     * without a dot, such as "5", false. A null value or a failed service lookup also yields
     * false, the latter after logging.
     */
    private boolean IsWindows7OrHigher() {
        String currentVersion = null;
        int hive = 3;
        int wow64Mode = 1;
        String subkey = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
        String valueName = "CurrentVersion";
        boolean expand = true;
        try {
            com.bellano.ishield.services.GSWinRegistryUtilsService registryService = null;
            registryService = (GSWinRegistryUtilsService) com.bellano.ishield.GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getSP());
            subkey = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
            currentVersion = registryService.getRegistryValue(hive, wow64Mode, subkey, valueName, expand);
            if (currentVersion == null) {
                return false;
            }
            String[] s = currentVersion.split("\\.");
            if (s.length < 2) {
                return false;
            }
            if (Integer.parseInt(s[0]) > 6) {
                return true;
            }
            else if (Integer.parseInt(s[0]) < 6) {
                return false;
            }
            else {
                if (Integer.parseInt(s[1]) < 1) {
                    return false;
                }
                else {
                    return true;
                }
            }
        } catch (GSServiceException gssex) {
           logEvent(this, "err", gssex);
           return false;
        }        
    }   

    /**
     * Receives the notification of the events from the navigation buttons.
     * Unsubscribes its action listener from the navigation buttons.
     */
    public void actionPerformed(ActionEvent e) {
        // Unsubscribing from the back button actions
        backButton.removeActionListener(this);
    }

    public void itemStateChanged(ItemEvent e) {
        com.bellano.ishield.ShortcutBellano shortcut = (com.bellano.ishield.ShortcutBellano) shortcutsPerCheckbox.get(e.getSource());
        // The stored flag is flipped instead of copied from the checkbox, so it stays in step only
        // while every item event stands for one change of that checkbox.
        shortcut.setSelected(!shortcut.isSelected());
    }

    public void layoutContainer(Container target) {
        layoutView(target, true);
    }

    /**
     * Positions the children of target in groups of five and returns the size they need; with
     * layout false it only measures, though the children are still resized. In each group the
     * first child starts a new line at x 6 at its preferred size, the second follows 10 pixels to
     * the right, and the third fills the rest of the viewport width; the fourth and fifth are
     * neither moved nor sized.
     */
    private Dimension layoutView(Container target, boolean layout) {
        int heightAtEnd = 4;
        int max_height = 0;
        int left = 6;
        for (int i = 0; i < target.getComponentCount(); i++) {
            Component child = target.getComponent(i);
            // The first child of each group stacks below everything so far, with 6 extra pixels
            // before every group after the first.
            if (i % 5 == 0) {

                left = 6;
                if (i > 0) {    //make the space a bit bigger between the rows
                    heightAtEnd += 6;
                }
                if (layout) {
                    child.setLocation(6, heightAtEnd);
                }
                child.setSize(child.getPreferredSize());

                heightAtEnd += child.getSize().height;
            }
            else if (i % 5 == 1) {
                // Example: the second child starts at left 16; if it is 20 pixels wide, left
                // becomes 36, and the third child starts at 42 and, in a 400-pixel viewport, gets
                // 400 - 42 - 6 = 352 pixels.
                left += 10;
                if (layout) {
                    child.setLocation(left, heightAtEnd);
                }
                child.setSize(child.getPreferredSize());
                left += child.getSize().width;

                max_height = child.getSize().height;
            }
            else if (i % 5 == 2) {
                left += 6;
                if (layout) {
                    child.setLocation(left, heightAtEnd);
                }

                // The width leaves a 6-pixel right margin; the height then follows the child's
                // preferred height for that width.
                int newWidth = scroll.getViewport().getSize().width - left - 6;
                child.setSize(newWidth, child.getPreferredSize().height);
                if (child.getSize().height != child.getPreferredSize().height) {
                    child.setSize(newWidth, child.getPreferredSize().height);
                }

                // The line grows by the taller of the second and third child.
                heightAtEnd = heightAtEnd + Math.max(max_height, child.getSize().height);
            }
        }
        heightAtEnd += 6;
        // The width always equals the viewport width; the height adds a 6-pixel bottom margin to
        // the 4-pixel top.
        return new Dimension(scroll.getViewport().getSize().width, heightAtEnd);
    }

    public Dimension minimumLayoutSize(Container parent) {
        // Minimum and preferred sizes are the same measurement.
        return preferredLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container target) {
        return layoutView(target, false);
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * MouseAdapter that toggles the state of the given checkbox.
     */
    private class CheckBoxDescriptionMouseListener extends MouseAdapter {
        private JCheckBox m_jCheckBox;
        private CheckBoxDescriptionMouseListener(JCheckBox checkBox) {
            m_jCheckBox = checkBox;
        }

        public void mousePressed(MouseEvent e) {
            // Only a press that includes the left button toggles the checkbox; other buttons are
            // ignored.
            if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) {
                m_jCheckBox.doClick();
            }
        }
    }
}
