/*
 * Customizes the InstallShield Swing wizard frame. It adds a transparent panel holding a label to
 * the west of the navigation bar, chooses the default font, and makes the navigation buttons
 * transparent except under the classic Windows look. It also raises the window when it opens. Font
 * choice depends on two flags. With automatic override on, the font name of a fresh JLabel
 * replaces the inherited name, except for a listed set of locales. With it off, the same swap
 * happens only while m_FontOverrideEnabled is set, which initComponents turns on. The constructor
 * builds the custom panel and label, so they exist before createNavigationController uses them.
 */
package com.bellano.ishield;

import com.installshield.util.FontDef;

import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GSSwingWizardUI extends com.installshield.wizard.swing.SwingWizardUI
{

    public GSSwingWizardUI()
    {
        initComponents();
    }

    /**
     * Callers add content to this panel; it is created in the constructor and sits in the
     * navigation bar.
     */
    public JPanel getCustomPanel()
    {
        return m_jCustomPanel;
    }

    /**
     * Label placed at the top (NORTH) of the custom panel.
     */
    public JLabel getCustomLabel()
    {
        return m_jCustomLabel;
    }

    public FontDef getDefaultFont()
    {
        FontDef fd;
        // This flag is false by default, so the locale-based branch runs only after
        // setAutomaticFontOverride(true).
        if (true == m_FontAutomaticOverride)
        {
            // For these languages, and for the locale string en_TR_GS, the inherited font is
            // returned unchanged.
            if (Locale.getDefault().getLanguage().equals("ja")
                    || Locale.getDefault().getLanguage().equals("zh")
                    || Locale.getDefault().getLanguage().equals("ko")
                    || Locale.getDefault().getLanguage().equals("zh_TW")
                    || Locale.getDefault().getLanguage().equals("el")
                    || Locale.getDefault().getLanguage().equals("ru")
                    || Locale.getDefault().toString().equals("en_TR_GS")
                    || Locale.getDefault().getLanguage().equals("tr"))
            {
                // keep the default font unchanged
                fd = super.getDefaultFont();
            }
            else
            {
                // use the font name of a Swing label
                fd = super.getDefaultFont();
                if (null != fd)
                {
                    JLabel tempLabel = new JLabel();
                    java.awt.Font testTahomaFont = tempLabel.getFont();
                    if (null != testTahomaFont)
                    {
                        String defaultFontName = testTahomaFont.getName();
                        // Only the name changes; style and size come from the inherited FontDef.
                        // For example, a bold 12-point default stays bold 12 but takes the label's
                        // font name.
                        fd = new FontDef(defaultFontName, fd.getStyle(), fd.getSize());
                    }
                }
            }
        }
        else
        {
            fd = super.getDefaultFont();
            // In manual mode the same name swap applies whatever the locale, as long as the flag
            // (true after construction) is set and a parent font exists.
            if (m_FontOverrideEnabled && (null != fd))
            {
                JLabel tempLabel = new JLabel();
                java.awt.Font testTahomaFont = tempLabel.getFont();
                if (null != testTahomaFont)
                {
                    String defaultFontName = testTahomaFont.getName();
                    fd = new FontDef(defaultFontName, fd.getStyle(), fd.getSize());
                }
            }
        }
        return fd;
    }

    /**
     * Overrides the parent with an empty body, so this class sets no wizard colors.
     */
    public void setWizardColors()
    {
    }

    /**
     * Extends the parent's navigation bar with the custom panel and adjusts the opacity of the bar
     * and its buttons; a null controller is returned unchanged.
     */
    protected com.installshield.wizard.awt.AWTWizardUI.NavigationController createNavigationController()
    {
        com.installshield.wizard.awt.AWTWizardUI.NavigationController nc = super.createNavigationController();
        if (nc != null)
        {
            JPanel jNavigationControllerPanel = (JPanel) nc;
            // The controller is used as a JPanel, and the custom panel is added on its WEST side.
            jNavigationControllerPanel.add(m_jCustomPanel, java.awt.BorderLayout.WEST);

            jNavigationControllerPanel.setOpaque(false);
            // Every JLabel directly inside the custom panel gets the current default font.
            // getDefaultFont is called for each use, so each call recomputes it.
            for (int i = 0; i < m_jCustomPanel.getComponentCount(); i++)
            {
                if (m_jCustomPanel.getComponent(i) instanceof JLabel && getDefaultFont() != null)
                    m_jCustomPanel.getComponent(i).setFont(new java.awt.Font(
                            getDefaultFont().getName(), getDefaultFont().getStyle(), getDefaultFont().getSize()
                            )
                    );

            }
            // The back, cancel and next buttons are opaque only under the classic Windows look;
            // otherwise they are transparent, so the bar's background shows through.
            boolean windowsClassicLookAndFeel = isWindowsClassicLookAndFeel();
            ((javax.swing.JButton) nc.back()).setOpaque(windowsClassicLookAndFeel);
            ((javax.swing.JButton) nc.cancel()).setOpaque(windowsClassicLookAndFeel);
            ((javax.swing.JButton) nc.next()).setOpaque(windowsClassicLookAndFeel);
        }

        return nc;
    }

    public boolean getFontOverrideEnabled()
    {
        return m_FontOverrideEnabled;
    }

    public void setFontOverrideEnabled(boolean b)
    {
        m_FontOverrideEnabled = b;
    }

    public boolean getAutomaticFontOverride()
    {
        return m_FontAutomaticOverride;
    }

    public void setAutomaticFontOverride(boolean b)
    {
        m_FontAutomaticOverride = b;
    }

    /**
     * Called once from the constructor: it turns manual font override on and builds a transparent
     * panel with zero border, with the label at its top.
     */
    private void initComponents()
    {
        m_FontOverrideEnabled = true;
        m_jCustomPanel = new javax.swing.JPanel();
        m_jCustomPanel.setOpaque(false);
        m_jCustomLabel = new javax.swing.JLabel();

        m_jCustomPanel.setLayout(new java.awt.BorderLayout());
        m_jCustomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        m_jCustomPanel.add(m_jCustomLabel, java.awt.BorderLayout.NORTH);

    }

    /**
     * True for the classic Windows look and feel. Also true for the Windows look and feel when the
     * XP theme is not reported active or swing.noxp is set. False for any other look and feel, or
     * none.
     */
    public static final boolean isWindowsClassicLookAndFeel()
    {
        javax.swing.LookAndFeel lookAndFeel = javax.swing.UIManager.getLookAndFeel();
        if (null != lookAndFeel)
        {
            if (lookAndFeel.getClass().getName().endsWith("WindowsClassicLookAndFeel"))
                return true;
            if (lookAndFeel.getClass().getName().endsWith("WindowsLookAndFeel"))
            {
                // win.xpstyle.themeActive is true when the XP theme is active
                if (
                        (!Boolean.TRUE.equals(java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive")))
                        // This is an undocumented JVM option to switch off the XP L&F
                        || (null != java.lang.System.getProperty("swing.noxp"))
                        )
                    return true;
            }
        }
        return false;
    }

    /**
     * Setting always-on-top and then clearing it brings the window above others without keeping it
     * pinned; the parent handler still runs afterward.
     */
    public void windowOpened(java.awt.event.WindowEvent e)
    {
        // bring the window to the front
        e.getWindow().setAlwaysOnTop(true);
        e.getWindow().setAlwaysOnTop(false);
        super.windowOpened(e);
    }

    private javax.swing.JPanel m_jCustomPanel;

    private javax.swing.JLabel m_jCustomLabel;

    /**
     * Manual font override flag; true after construction.
     */
    private boolean m_FontOverrideEnabled;

    /**
     * Locale-based override flag; false until set.
     */
    private boolean m_FontAutomaticOverride;
}
