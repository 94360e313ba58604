/*
 * Shows a modal notice after a report has been submitted, with the returned bug id in a read-only
 * text field whose text can still be selected, and one OK button that closes the window. The
 * constructor rejects a null id and builds the components. showDialog sizes the window to its
 * preferred size, never less than 500x180, then centers it and blocks until OK is pressed.
 */
package com.bellano.reportsubmitter;

import com.bellano.swing.CenterLayout;
import com.bellano.swing.JMultiLineLabel;
import com.bellano.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReportSubmittedMessageDialog extends JDialog {
    /**
     * Lower bound for both preferred dimensions.
     */
    private static final Dimension MINIMUMSIZE = new Dimension(500, 180);

    private String m_bugId;

    public ReportSubmittedMessageDialog(Frame parent, String bugId) {
        super(parent, true);
        // A null id is refused at construction, so the text field always gets a string.
        if (bugId == null) {
            throw new IllegalArgumentException("Invalid bug id.");
        }
        m_bugId = bugId;

        initComponents();
    }

    public void showDialog() {
        setSize(getPreferredSize());
        SwingUtilities.center(this);
        setVisible(true);
    }

    /**
     * Raises each dimension to the minimum on its own. Example: a packed size of 420x150 becomes
     * 500x180, while 600x200 stays unchanged.
     */
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        if (prefSize.width < MINIMUMSIZE.width) {
            prefSize.width = Math.max(prefSize.width, MINIMUMSIZE.width);
        }
        if (prefSize.height < MINIMUMSIZE.height) {
            prefSize.height = Math.max(prefSize.height, MINIMUMSIZE.height);
        }
        return prefSize;
    }

    private void initComponents() {
        ResourceBundle resBundle = ReportSubmitter.getResourceBundle();

        setTitle(resBundle.getString("ReportSubmittedMessageDialog.Title"));

        JPanel jInputCenterPanel = new JPanel();
        JPanel jInputPanel = new JPanel();
        JPanel jButtonCenterPanel = new JPanel();

        JLabel jTitleBugId = new JLabel(resBundle.getString("ReportSubmittedMessageDialog.BugId"));
        JTextField jBugIdTextField = new JTextField(m_bugId);
        JButton jOKButton = new JButton(resBundle.getString("ReportSubmittedMessageDialog.OK"));

        jTitleBugId.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        jBugIdTextField.setEditable(false);
        // Hiding the dialog ends the blocking setVisible(true) in showDialog.
        jOKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        jInputPanel.setLayout(new BorderLayout());
        jInputPanel.add(jTitleBugId, BorderLayout.WEST);
        jInputPanel.add(jBugIdTextField, BorderLayout.CENTER);

        jInputCenterPanel.setLayout(new CenterLayout());
        jInputCenterPanel.add(jInputPanel);

        jButtonCenterPanel.setLayout(new CenterLayout());
        jButtonCenterPanel.add(jOKButton);

        final int HORIZONTALGAP = 10;
        final int VERTICALGAP = 15;
        // columns, rows
        double[][] tableLayoutConstraints = new double[][] { { 2 * HORIZONTALGAP, TableLayout.FILL, 2 * HORIZONTALGAP },
                                                             { HORIZONTALGAP, TableLayout.PREFERRED, VERTICALGAP,
                                                               TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, HORIZONTALGAP } };
        // 20-pixel side margins and 10-pixel top and bottom margins. Rows hold the message, a
        // 15-pixel gap, the bug id row, a filling row and the button row. The filling row takes
        // any extra height from the minimum size, which pushes the button to the bottom.
        getContentPane().setLayout(new TableLayout(tableLayoutConstraints));

        getContentPane().add(new JMultiLineLabel(resBundle.getString("ReportSubmittedMessageDialog.Message")), "1, 1");
        getContentPane().add(jInputCenterPanel, "1, 3");
        getContentPane().add(jButtonCenterPanel, "1, 5");

        // Not resizable, so the window keeps the size set in showDialog.
        setResizable(false);

        // Set before pack so the packed size uses the Windows menu font.
        setComponentFonts();

        pack();
    }

    private void setComponentFonts() {
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
            Font menuFont = (Font) Toolkit.getDefaultToolkit().getDesktopProperty("win.menu.font");
            if (menuFont != null) {
                SwingUtilities.setComponentFonts(getContentPane(), menuFont);
            }
        }
    }
}
