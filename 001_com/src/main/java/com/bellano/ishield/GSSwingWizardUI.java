/*
 * Customizes the Swing wizard window. It picks the default font from the operating system, the
 * default locale and the font-override flags, and adds a custom label panel to the left of the
 * navigation bar whose labels use that font. It keeps references to the back, next and cancel
 * buttons. On exit it skips confirmation on the last panel, logs through the "gslogall" bean,
 * closes the auto hotfix log when the "play" bean is in auto mode, and on Mac OS X detaches the
 * authentication service. The constructor builds the custom panel before the superclass asks for
 * the navigation controller, which is where the panel is inserted.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.util.OS;
import com.installshield.util.FontDef;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardTreeIterator;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class GSSwingWizardUI extends SwingWizardUI implements ActionListener {

  /**
   * Transparent BorderLayout panel with a 9-pixel empty left border and the custom label at NORTH;
   * createNavigationController places it at WEST of the navigation bar.
   */
  private JPanel  m_jCustomPanel;
  private JLabel  m_jCustomLabel;
  /**
   * Starts true (set in initComponents); on non-Windows systems with automatic override off, it
   * swaps the default font's face for the Swing label font.
   */
  private boolean m_FontOverrideEnabled;
  /**
   * When true, on non-Windows systems the face swap happens only for locales outside the list
   * checked in getDefaultFont, and m_FontOverrideEnabled is not consulted.
   */
  private boolean m_FontAutomaticOverride;
  /**
   * Face name used on Windows when the default language is "ja"; ignored when null or empty, and
   * m_KoreanFont works the same way for "ko".
   */
  private String  m_JapaneseFont;
  private String  m_KoreanFont;
  
  private JButton backButton;
  private JButton nextButton;
  private JButton cancelButton;

  public GSSwingWizardUI() {
    initComponents();
  }
  
  public JPanel getCustomPanel(){
    return m_jCustomPanel;
  }
  public JLabel getCustomLabel(){
    return m_jCustomLabel;
  }

  /**
   * Packages the FinishAutoHotfixLog class with the wizard so exitImpl can cast the
   * "finishautohotfixlog" bean at run time; an IOException is logged as an error and the build
   * goes on.
   */
  public void build(WizardBuilderSupport support) {
    super.build(support);

  try {
    support.putClass("com.bellano.ishield.FinishAutoHotfixLog");
  }
  catch (IOException e) {
    support.logEvent(this, "err", e);
  }

  }
  
  /**
   * Starts from the superclass font and, when it changes it, keeps that font's style and size and
   * replaces only the face. The replacement face comes from a new JLabel, which carries the
   * current look and feel's label font. Example: on Linux with automatic override on, a "de"
   * locale gets the label face, while "ja" keeps the superclass font.
   */
  public FontDef getDefaultFont() {
    FontDef font = super.getDefaultFont();
    try {
      String os = System.getProperty("os.name");
      if (!os.startsWith("Windows")) {
        if (m_FontAutomaticOverride == false) {
          if (m_FontOverrideEnabled) {
            if (font != null) {
              Font tmp = (new JLabel()).getFont();
              if (tmp != null) {
                font = new FontDef(tmp.getName(), font.getStyle(), font.getSize());
              }
            }
          }
        } else {
          // Matching locales keep the superclass font unchanged; the "en_TR_GS" test compares the
          // whole locale string, country and variant included.
          if (Locale.getDefault().getLanguage().equals("ja") ||
              Locale.getDefault().getLanguage().equals("zh") ||
              Locale.getDefault().getLanguage().equals("ko") ||
              Locale.getDefault().getLanguage().equals("zh_TW") ||
              Locale.getDefault().getLanguage().equals("el") ||
              Locale.getDefault().getLanguage().equals("ru") ||
              Locale.getDefault().toString().equals("en_TR_GS") ||
              Locale.getDefault().getLanguage().equals("tr")) { // No need to set anything	
          }
          else {
            if (font != null) {
              Font tmp = (new JLabel()).getFont();
              if (tmp != null) {
                font = new FontDef(tmp.getName(), font.getStyle(), font.getSize());
              }
            }
          }
        }
      }
      else {
        // The Japanese and Korean checks are independent, but the default language can match at
        // most one of them.
        if (m_JapaneseFont != null && m_JapaneseFont.equals("") == false && Locale.getDefault().getLanguage().equals("ja")) {
          font = new FontDef(m_JapaneseFont, font.getStyle(), font.getSize());
        }
        if (m_KoreanFont != null && m_KoreanFont.equals("") == false && Locale.getDefault().getLanguage().equals("ko")) {
          font = new FontDef(m_KoreanFont, font.getStyle(), font.getSize());
        }
      }
   	} catch (Exception e) {
      System.out.println("Exception 1: " + e.getLocalizedMessage());
      System.out.println("Exception 1: " + e.getMessage());
	}

    return font;
  }
  
  
  public void setWizardColors() {
    
  }

  /**
   * Wraps the superclass controller, casting it to JPanel to add the custom panel and make the bar
   * transparent. Any exception is printed and null is returned instead of the controller.
   */
  protected AWTWizardUI.NavigationController createNavigationController() {
    try {
      AWTWizardUI.NavigationController nc = super.createNavigationController();
  
      if (nc != null) {
        JPanel jNavigationControllerPanel = (JPanel) nc;
        jNavigationControllerPanel.add(m_jCustomPanel, BorderLayout.WEST);
        jNavigationControllerPanel.setOpaque(false);
                                                                    
        // Only JLabels directly inside the custom panel are restyled, each with the default font
        // converted to an AWT Font.
        for (int i=0; i<m_jCustomPanel.getComponentCount(); i++) {
          if (m_jCustomPanel.getComponent(i) instanceof JLabel && this.getDefaultFont() != null) {      
            m_jCustomPanel.getComponent(i).setFont(new Font(this.getDefaultFont().getName(), this.getDefaultFont().getStyle(), this.getDefaultFont().getSize()));
          }
        }
            
        // In case of WindowsClassicLookAndFeel we should enable the background color of buttons.
        boolean setOpaque = isWindowsClassicLookAndFeel();
            
        ((JButton) nc.back()).setOpaque(setOpaque);
        ((JButton) nc.cancel()).setOpaque(setOpaque);
        ((JButton) nc.next()).setOpaque(setOpaque);

        // Kept so actionPerformed can compare an event's source against the navigation buttons.
        backButton = ((JButton) nc.back());
        cancelButton = ((JButton) nc.cancel());
        nextButton = ((JButton) nc.next());
      }
    
      return nc;
    } catch (Exception e) {
      System.out.println("Exception 2: " + e.getLocalizedMessage());
      System.out.println("Exception 2: " + e.getMessage());
    }
    return null;
  }

  /**
   * Checks the event's source against the stored buttons and then passes every event to the
   * superclass, printing any exception instead of throwing it.
   */
  public void actionPerformed(ActionEvent ae) {
    try {
    if(ae.getSource()==cancelButton)
    {

    } else if(ae.getSource()==nextButton)
    {

    } else if(ae.getSource()==backButton)
    {

    }
      super.actionPerformed(ae);
    } catch (Exception e) {
      System.out.println("Exception 3: " + e.getLocalizedMessage());
      System.out.println("Exception 3: " + e.getMessage());
    }
  }
  
  /**
   * The current panel counts as last when the tree iterator's next bean after it is end(). On the
   * last panel the wizard exits without asking; otherwise confirmExit decides, and a refusal only
   * restores the default cursor so the wizard keeps running.
   */
  public void exit(int exitCode) {
    boolean isLastPanel = false;
    WizardTreeIterator wti = getWizard().getIterator();
    WizardBean currentBean = getWizard().getCurrentBean();
    if (wti.getNext(currentBean) == wti.end()) {
      isLastPanel = true;
    }
  
    boolean forceExit = isLastPanel;
  
    if (!forceExit && !confirmExit()) {
      setDefaultCursor();
    }
    else {
      exitImpl(exitCode);
    }     
  } 
  
  /**
   * Does nothing without a wizard. The exit log line, the hotfix log end message and the Mac
   * detach all run before getWizard().exit.
   */
  public void exitImpl(int exitCode) {
    if (getWizard() != null) {
      GSLogAll logall = null;

      WizardBean bean = 
        getWizard().getWizardTree().findWizardBean("gslogall");

      if (bean != null) {
        logall = (GSLogAll) bean;
      }

      if (logall != null) {
        logall.log("Exiting from wizard: (id=" + getWizard().getCurrentBean().getBeanId() + ")");  
      }

      bean = 
        getWizard().getWizardTree().findWizardBean("play");

      if (bean != null) {
        PlayHotfixWizardAction play = (PlayHotfixWizardAction) bean;

        // The auto flag is compared case-sensitively with "YES", and the end message is written
        // only when the log reports it has not been written yet, so it is not written twice.
        if (play.getAuto().equals("YES")) {
          bean = 
            getWizard().getWizardTree().findWizardBean("finishautohotfixlog");

          if (bean != null) {
            FinishAutoHotfixLog log = (FinishAutoHotfixLog) bean;
    
            if (!log.getWritten()) {
              log.writeLogEndMessage("");  
            }
          }  
        }     
      } 

      if (OS.isMacOSX()) {
        detachAuth();
      }
    
      getWizard().exit(exitCode);
    }
  }
  
  /**
   * Returns early when the "gslogall" bean is missing, because that bean is passed to the service
   * manager for the lookup. A GSServiceException or a null service skips the detach quietly.
   */
  private void detachAuth() {
    WizardBean mb =
    getWizard().getWizardTree().findWizardBean("gslogall");
    if (mb == null) {
      return;
    }
    GSLogAll logall = null;
    
    if (mb != null) {
      logall = (GSLogAll) mb;
    }
    
    if (logall != null) {
      logall.log("GSSwingWizardUI detach");
    }
    
    GSMacAuthenticationService service = null;
    try {
      service = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, mb);
    }
    catch (GSServiceException e) {
    }

    if (service == null) {
      return;
    }
   
    service.detach(true);
  }

  public boolean getFontOverrideEnabled() {
    return m_FontOverrideEnabled;
  }

  public void setFontOverrideEnabled( boolean v) {
    m_FontOverrideEnabled = v;
  }
  public boolean getAutomaticFontOverride() {
    return m_FontAutomaticOverride;
  }

  public void setAutomaticFontOverride( boolean v) {
    m_FontAutomaticOverride = v;
  }

  public String getJapaneseFont() {
    return m_JapaneseFont;
  }

  public void setJapaneseFont(String v) {
    m_JapaneseFont = v;
  }

  public String getKoreanFont() {
    return m_KoreanFont;
  }

  public void setKoreanFont(String v) {
    m_KoreanFont = v;
  }

  /**
   * Enables font override by default and builds the custom panel and label; any exception is
   * printed and swallowed.
   */
  private void initComponents() {
  try {
      m_FontOverrideEnabled = true;

      m_jCustomPanel = new javax.swing.JPanel();
      m_jCustomPanel.setOpaque(false);

      m_jCustomLabel = new javax.swing.JLabel();
      m_jCustomLabel.setForeground(java.awt.Color.black);

      m_jCustomPanel.setLayout(new java.awt.BorderLayout());
      m_jCustomPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 0, 0));
      m_jCustomPanel.add(m_jCustomLabel, java.awt.BorderLayout.NORTH);
      m_jCustomPanel.setForeground(java.awt.Color.black);


  } catch (Exception e) {
    System.out.println("Exception 4: " + e.getLocalizedMessage());
    System.out.println("Exception 4: " + e.getMessage());

  }
}

  /**
   * Returns true for a look and feel whose class name ends with "WindowsClassicLookAndFeel". It
   * also returns true for one ending with "WindowsLookAndFeel" when the "win.xpstyle.themeActive"
   * desktop property is not Boolean.TRUE or the "swing.noxp" system property is set. Otherwise it
   * returns false, including when there is no look and feel.
   */
  public static final boolean isWindowsClassicLookAndFeel() {
    LookAndFeel laf = UIManager.getLookAndFeel();
    if (laf != null) {
      if (laf.getClass().getName().endsWith("WindowsClassicLookAndFeel")) {
        return true;
      } else if (laf.getClass().getName().endsWith("WindowsLookAndFeel"))  {
        if (!Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive"))
            || System.getProperty("swing.noxp")  != null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Turning always-on-top on and then straight off raises the window above others once without
   * keeping it there.
   */
  public void windowOpened(WindowEvent we) {
    we.getWindow().setAlwaysOnTop(true);
    we.getWindow().setAlwaysOnTop(false);

    super.windowOpened(we);
  }
}
