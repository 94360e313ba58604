/*
 * Asks the user for HTTP credentials in a modal dialog whenever the HTTP client requests them.
 * getCredentials picks a dialog by the authentication scheme. NTLM challenges get a form with
 * domain, user name and password. RFC 2617 schemes get user name and password only. Any other
 * scheme raises CredentialsNotAvailableException. Both dialogs extend a shared base that holds the
 * message label, the input fields, the button panel and the stored OK/cancel result; each subclass
 * builds its own layout and must assign those shared fields. showAuthenticationDialog sizes,
 * centers and shows a dialog, which blocks because it is modal, then returns the result that the
 * button handler stored.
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
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;

public class InteractiveCredentialsProvider implements CredentialsProvider {
    /**
     * Owner frame given to each dialog so the dialog opens modal over the application window.
     */
    private JFrame m_jParentFrame;

    public InteractiveCredentialsProvider(JFrame jParentFrame) {
        m_jParentFrame = jParentFrame;
    }

    /**
     * Returns null when no scheme is given or when the user does not press OK. The host fills
     * argument {0} of the message, and proxy picks the proxy wording. Example: for an NTLM
     * challenge from host "h" confirmed with OK, the result is NTCredentials(user, password, "h",
     * domain), so the host also goes into the NT credentials.
     */
    public Credentials getCredentials(AuthScheme authscheme, String host, int port, boolean proxy) throws CredentialsNotAvailableException {
        if (authscheme == null) {
            return null;
        }

        Credentials credentials = null;

        ResourceBundle resBundle = ReportSubmitter.getResourceBundle();

        if (authscheme instanceof NTLMScheme) {
            NTLMAuthenticationDialog dialog = new NTLMAuthenticationDialog(m_jParentFrame);
            dialog.setTitle(resBundle.getString("AuthenticationDialog.Title"));
            dialog.setMessage(MessageFormat.format(resBundle.getString(proxy ? "AuthenticationDialog.ProxyMessage" : "AuthenticationDialog.Message"),
                                                   new Object[] { host }));
            // Blocks until the modal dialog is hidden by one of its buttons or by closing the
            // window.
            int result = AuthenticationDialog.showAuthenticationDialog(dialog);
            if (result == NTLMAuthenticationDialog.OK) {
                // Only OK yields credentials; cancelling leaves credentials null, and that null is
                // returned to the client.
                credentials = new NTCredentials(dialog.getUserName(), dialog.getPassword(), host, dialog.getDomain());
            }
        } else if (authscheme instanceof RFC2617Scheme) {
            RFC2617AuthenticationDialog dialog = new RFC2617AuthenticationDialog(m_jParentFrame);
            dialog.setTitle(resBundle.getString("AuthenticationDialog.Title"));
            dialog.setMessage(MessageFormat.format(resBundle.getString(proxy ? "AuthenticationDialog.ProxyMessage" : "AuthenticationDialog.Message"),
                                                   new Object[] { host }));
            int result = AuthenticationDialog.showAuthenticationDialog(dialog);
            if (result == RFC2617AuthenticationDialog.OK) {
                credentials = new UsernamePasswordCredentials(dialog.getUserName(), dialog.getPassword());
            }
        } else {
            // Schemes other than NTLM and RFC 2617 get no prompt; the exception tells the client
            // that no credentials can be supplied.
            throw new CredentialsNotAvailableException("Unsupported authentication scheme: " + authscheme.getSchemeName());
        }

        return credentials;
    }

    private static class AuthenticationDialog extends JDialog implements ActionListener {
        /**
         * CANCEL is 0, the default int value of m_result, so a dialog closed from its title bar
         * without pressing a button also reports CANCEL.
         */
        public static final int CANCEL = 0;
        public static final int OK = 1;

        /**
         * Action commands are set on the buttons and compared in actionPerformed.
         */
        protected static final String CANCEL_ACTION = "cancel";
        protected static final String OK_ACTION = "ok";

        /**
         * Assigned by each subclass's initComponents; the accessors below read them and need that
         * to have run.
         */
        protected JMultiLineLabel m_jMessageLabel;
        protected JTextField m_jUserNameTextField;
        protected JPasswordField m_jPasswordTextField;
        /**
         * Stays null until the subclass assigns it, so getPreferredSize checks it before use.
         */
        protected JPanel m_jButtonPanel;

        protected int m_result;

        protected AuthenticationDialog(Frame parent) {
            // Modal, so setVisible(true) does not return until the dialog is hidden.
            super(parent, true);

            // Grows the window back to its minimum size after the user shrinks it. Example:
            // resized to 300x200 with a minimum of 350x180, it becomes 350x200.
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    Dimension size = getSize();
                    Dimension minimumSize = getMinimumSize();

                    if (size.width < minimumSize.width || size.height < minimumSize.height) {
                        setSize(Math.max(size.width, minimumSize.width),
                                     Math.max(size.height, minimumSize.height));
                    }
                }
            });
        }

        public String getMessage() {
            return m_jMessageLabel.getText();
        }

        public void setMessage(String message) {
            m_jMessageLabel.setText(message);
        }

        public String getUserName() {
            return m_jUserNameTextField.getText();
        }

        public void setUserName(String userName) {
            m_jUserNameTextField.setText(userName);
        }

        /**
         * JPasswordField hands out a char array; it is turned into a String here for the
         * credentials classes.
         */
        public String getPassword() {
            return new String(m_jPasswordTextField.getPassword());
        }

        public void setPassword(String password) {
            m_jPasswordTextField.setText(password);
        }

        public int getResult() {
            return m_result;
        }

        /**
         * Minimum equals preferred size, so the resize listener never lets the dialog get smaller
         * than its preferred size.
         */
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        /**
         * Makes the width at least the button panel's width plus 100 pixels. Example: buttons 170
         * wide and a laid-out width of 220 give 270.
         */
        public Dimension getPreferredSize() {
            Dimension prefSize = super.getPreferredSize();
            if (m_jButtonPanel != null) {
                prefSize.width = Math.max(prefSize.width, m_jButtonPanel.getPreferredSize().width + 100);
            }
            return prefSize;
        }

        /**
         * Any command other than "ok" counts as cancel. Hiding the dialog ends the blocking
         * setVisible(true) in showAuthenticationDialog, and dispose releases the window's
         * resources.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals(OK_ACTION)) {
                m_result = OK;
            } else {
                m_result = CANCEL;
            }
            setVisible(false);
            dispose();
        }

        /**
         * On Windows, applies the desktop menu font to every component in the content pane; other
         * systems keep the look-and-feel fonts. Subclasses call this before pack so the sizes are
         * measured with the final font.
         */
        protected void setComponentFonts() {
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
                Font menuFont = (Font) Toolkit.getDefaultToolkit().getDesktopProperty("win.menu.font");
                if (menuFont != null) {
                    SwingUtilities.setComponentFonts(getContentPane(), menuFont);
                }
            }
        }

        /**
         * Rejects null, then shows the dialog and returns OK or CANCEL once the user closes it.
         */
        public static int showAuthenticationDialog(AuthenticationDialog dialog) {
            if (dialog == null) {
                throw new IllegalArgumentException("Invalid authentication dialog.");
            }

            // Uses getPreferredSize, so the width rule above takes effect before the window is
            // centered.
            dialog.setSize(dialog.getPreferredSize());
            SwingUtilities.center(dialog);

            dialog.setVisible(true);

            // Read only after setVisible returns, which for a modal dialog is after
            // actionPerformed has stored the result.
            return dialog.getResult();
        }
    }

    /**
     * Form for RFC 2617 schemes that shows the message, a user name field and a password field.
     */
    private static class RFC2617AuthenticationDialog extends AuthenticationDialog {
        public RFC2617AuthenticationDialog(Frame parent) {
            super(parent);
            initComponents();
        }

        private void initComponents() {
            ResourceBundle resBundle = ReportSubmitter.getResourceBundle();

            JPanel jContentPanel = new JPanel();
            JPanel jInputPanel = new JPanel();
            JPanel jButtonPanel = new JPanel();
            JPanel jButtonCenterPanel = new JPanel();

            final int HORIZONTALGAP = 5;
            final int VERTICALGAP = 5;
            // columns, rows
            double[][] tableLayoutConstraints = new double[][] { { HORIZONTALGAP, TableLayout.FILL, HORIZONTALGAP },
                                                                 { TableLayout.PREFERRED, 2 * VERTICALGAP,
                                                                   TableLayout.PREFERRED, VERTICALGAP,
                                                                   TableLayout.PREFERRED, VERTICALGAP,
                                                                   TableLayout.PREFERRED, VERTICALGAP,
                                                                   TableLayout.PREFERRED, VERTICALGAP,
                                                                   TableLayout.PREFERRED, 3 * VERTICALGAP } };

            // Three columns: 5-pixel margins around a middle column that fills the width. Rows
            // alternate between preferred-height cells and gaps. Components sit in column 1 at
            // rows 0, 2, 4, 6 and 8, with a 10-pixel gap under the message and 5-pixel gaps
            // elsewhere.
            jInputPanel.setLayout(new TableLayout(tableLayoutConstraints));

            // Fills the shared field in the base class that setMessage writes to.
            jInputPanel.add(m_jMessageLabel = new JMultiLineLabel(), "1, 0");

            jInputPanel.add(new JLabel(resBundle.getString("AuthenticationDialog.UserName")), "1, 2");
            jInputPanel.add(m_jUserNameTextField = new JTextField(), "1, 4");

            jInputPanel.add(new JLabel(resBundle.getString("AuthenticationDialog.Password")), "1, 6");
            jInputPanel.add(m_jPasswordTextField = new JPasswordField(), "1, 8");


            // One row of two equal cells with a 5-pixel gap, so both buttons get the same width.
            jButtonPanel.setLayout(new GridLayout(1, 2, 5, 0));

            JButton jCancelButton;
            jButtonPanel.add(jCancelButton = new JButton(resBundle.getString("AuthenticationDialog.Cancel")));
            JButton jOKButton;
            jButtonPanel.add(jOKButton = new JButton(resBundle.getString("AuthenticationDialog.OK")));
            // Exposed to the base class so getPreferredSize can widen the dialog to fit the
            // buttons.
            m_jButtonPanel = jButtonPanel;

            jCancelButton.setActionCommand(CANCEL_ACTION);
            jCancelButton.addActionListener(this);
            jOKButton.setActionCommand(OK_ACTION);
            jOKButton.addActionListener(this);

            // CenterLayout keeps the buttons centred horizontally instead of stretching them
            // across the southern region.
            jButtonCenterPanel.setLayout(new CenterLayout());
            jButtonCenterPanel.add(jButtonPanel);

            jContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 7, 10, 7));
            jContentPanel.setLayout(new BorderLayout());
            jContentPanel.add(jInputPanel, BorderLayout.CENTER);
            jContentPanel.add(jButtonCenterPanel, BorderLayout.SOUTH);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(jContentPanel, BorderLayout.CENTER );

            // Pressing Enter in any field triggers OK.
            getRootPane().setDefaultButton(jOKButton);

            setComponentFonts();

            // Packs after the fonts are set so the sizes match the final fonts.
            pack();

            // The user name field gets focus first.
            m_jUserNameTextField.requestFocus();
        }
    }

    /**
     * Form for NTLM that adds a domain field above the user name and password fields, since
     * NTCredentials also needs a domain.
     */
    private static class NTLMAuthenticationDialog extends AuthenticationDialog {
        /**
         * Read by getDomain after OK to build the NTCredentials.
         */
        private JTextField m_jDomainTextField;

        public NTLMAuthenticationDialog(Frame parent) {
            super(parent);
            initComponents();
        }

        public String getDomain() {
            return m_jDomainTextField.getText();
        }

        public void setDomain(String domain) {
            m_jDomainTextField.setText(domain);
        }

        private void initComponents() {
            ResourceBundle resBundle = ReportSubmitter.getResourceBundle();

            JPanel jContentPanel = new JPanel();
            JPanel jInputPanel = new JPanel();
            JPanel jButtonPanel = new JPanel();
            JPanel jButtonCenterPanel = new JPanel();

            final int HORIZONTALGAP = 5;
            final int VERTICALGAP = 5;
            // columns, rows
            double[][] tableLayoutConstraints = new double[][] { { HORIZONTALGAP, TableLayout.FILL, HORIZONTALGAP },
                                                                { TableLayout.PREFERRED, 2 * VERTICALGAP,
                                                                  TableLayout.PREFERRED, VERTICALGAP,
                                                                  TableLayout.PREFERRED, VERTICALGAP,
                                                                  TableLayout.PREFERRED, VERTICALGAP,
                                                                  TableLayout.PREFERRED, VERTICALGAP,
                                                                  TableLayout.PREFERRED, VERTICALGAP,
                                                                  TableLayout.PREFERRED, VERTICALGAP,
                                                                  TableLayout.PREFERRED, 3 * VERTICALGAP } };

            // Same column scheme as the RFC 2617 form, with more rows. The message is at row 0,
            // the domain label and field at rows 2 and 4, the user name at rows 6 and 8, and the
            // password at rows 10 and 12.
            jInputPanel.setLayout(new TableLayout(tableLayoutConstraints));

            jInputPanel.add(m_jMessageLabel = new JMultiLineLabel(), "1, 0");

            jInputPanel.add(new JLabel(resBundle.getString("AuthenticationDialog.DomainName")), "1, 2");
            jInputPanel.add(m_jDomainTextField = new JTextField(), "1, 4");

            jInputPanel.add(new JLabel(resBundle.getString("AuthenticationDialog.UserName")), "1, 6");
            jInputPanel.add(m_jUserNameTextField = new JTextField(), "1, 8");

            jInputPanel.add(new JLabel(resBundle.getString("AuthenticationDialog.Password")), "1, 10");
            jInputPanel.add(m_jPasswordTextField = new JPasswordField(), "1, 12");


            jButtonPanel.setLayout(new GridLayout(1, 2, 5, 0));

            JButton jCancelButton;
            jButtonPanel.add(jCancelButton = new JButton(resBundle.getString("AuthenticationDialog.Cancel")));
            JButton jOKButton;
            jButtonPanel.add(jOKButton = new JButton(resBundle.getString("AuthenticationDialog.OK")));
            m_jButtonPanel = jButtonPanel;

            jCancelButton.setActionCommand(CANCEL_ACTION);
            jCancelButton.addActionListener(this);
            jOKButton.setActionCommand(OK_ACTION);
            jOKButton.addActionListener(this);

            jButtonCenterPanel.setLayout(new CenterLayout());
            jButtonCenterPanel.add(jButtonPanel);

            jContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 7, 10, 7));
            jContentPanel.setLayout(new BorderLayout());
            jContentPanel.add(jInputPanel, BorderLayout.CENTER);
            jContentPanel.add(jButtonCenterPanel, BorderLayout.SOUTH);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(jContentPanel, BorderLayout.CENTER );

            getRootPane().setDefaultButton(jOKButton);

            setComponentFonts();

            pack();

            // The domain field gets focus first because it is the topmost input.
            m_jDomainTextField.requestFocus();
        }
    }
}
