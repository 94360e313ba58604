/*
 * Adds an extra transparent panel holding a label to the Swing wizard's navigation bar, sets the
 * navigation buttons' opacity from the current look and feel, and picks the default font from the
 * OS, the default locale and two override flags. The font from getDefaultFont is also applied to
 * every label directly inside the extra panel when the navigation controller is created. Exit
 * requests go through exit, which asks for confirmation unless the current bean is the last in the
 * tree, and then through exitImpl. exitImpl logs, closes an automatic hotfix log, detaches Mac
 * authentication and only then exits the wizard.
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

/**
 * Swing wizard UI with a custom navigation panel and font handling.
 */

public class GSSwingWizardUI extends SwingWizardUI implements ActionListener{

    // ********************************************************    
    // Private variables
    // ********************************************************

    private JPanel m_jCustomPanel;
    private JLabel m_jCustomLabel;
    private boolean m_FontOverrideEnabled;
    private boolean m_FontAutomaticOverride;
    private String m_JapaneseFont;
    
    // ********************************************************    
    // Public methods
    // ******************************************************** 

    /**
     * Creates a new instance of GSSwingWizardUI. 
     */
    public GSSwingWizardUI() {
        // Must run before createNavigationController, which adds m_jCustomPanel to the navigation
        // bar and iterates over its children.
        initComponents();
    }

    public JPanel getCustomPanel() {
        return m_jCustomPanel;
    }
    
    public JLabel getCustomLabel() {
        return m_jCustomLabel;
    }
    
    /**
     * Builds this wizard with the specified wizard builder support.
     * 
     * @param wizardbuildersupport WizardBuilderSupport object to use for building the wizard.
     */
    public void build(WizardBuilderSupport wizardbuildersupport) {
        super.build(wizardbuildersupport);

        try {
            // exitImpl casts the "finishautohotfixlog" bean to this class, so it is packaged with
            // the wizard. A failure is only logged, and the build goes on.
            wizardbuildersupport.putClass("com.bellano.ishield.FinishAutoHotfixLog");
        }
        catch(IOException ioexception) {
            wizardbuildersupport.logEvent(this, "err", ioexception);
        }
    }    

    public FontDef getDefaultFont()
    {
        FontDef fd = super.getDefaultFont();

		// On Windows the only change is the Japanese font, used when it is set and non-empty and
		// the default language is "ja". It keeps the style and size of the base font.
		String os = System.getProperty("os.name");
		if ( os.startsWith("Windows") ) {
			if ( m_JapaneseFont != null && !m_JapaneseFont.equals("") && Locale.getDefault().getLanguage().equals("ja") ) {
				fd = new FontDef(m_JapaneseFont, fd.getStyle(), fd.getSize());
			}
		} else {
 			// Off Windows, without automatic mode, the base font's name is replaced by Swing's
 			// default label font name only when the override flag is on. Style and size are kept.
 			if (!m_FontAutomaticOverride) {
	    		if (m_FontOverrideEnabled) {
	    			if (fd != null) {
	    				Font font =
		    				new javax.swing.JLabel().getFont();
	    				if (font != null)
	    					fd = new FontDef(font.getName(), fd.getStyle(), fd.getSize());
	    			}
	    		}
 			}
 			else {
 					
 			//if the font is Japanese, Chinese, Korean, Traditional Chinese, 
 			//Greek, Russian, en_TR_GS, Turkish
 			//the font mapping is not needed
 			if ((Locale.getDefault().getLanguage().equals("ja")) ||
 				(Locale.getDefault().getLanguage().equals("zh")) ||
 				(Locale.getDefault().getLanguage().equals("ko")) ||
 				(Locale.getDefault().getLanguage().equals("zh_TW")) ||
 				(Locale.getDefault().getLanguage().equals("el")) ||
 				(Locale.getDefault().getLanguage().equals("ru")) ||
 				(Locale.getDefault().toString().equals("en_TR_GS")) ||
 				(Locale.getDefault().getLanguage().equals("tr"))) { 
 			}
 			else {
		    	// Automatic mode swaps the font name for every locale not listed above. For
		    	// example, under a German locale the label font name replaces the base one.
		    	if (fd != null) {
		    			Font font =
		    				new javax.swing.JLabel().getFont();
		    			if (font != null)
		    				fd = new FontDef(font.getName(), fd.getStyle(), fd.getSize());
		    		}

 			}
 			}
        }

        // Can be null when the base implementation returns null and no branch built a new FontDef.
        return fd;
    }

	/**
	 * Left empty, so calling it changes no colors.
	 */
	public void setWizardColors() 
	{
	}
    
	protected AWTWizardUI.NavigationController createNavigationController() 
	{
        // The result is cast to JPanel and given a BorderLayout WEST constraint. This only works
        // if the base controller is a JPanel whose layout accepts that constraint.
        AWTWizardUI.NavigationController nc = super.createNavigationController();
        
        if (nc != null) {
	        // Customize navigation panel
	    	JPanel jNavigationControllerPanel = (JPanel) nc;
	    	jNavigationControllerPanel.add(m_jCustomPanel, BorderLayout.WEST);
			// Transparent, so the wizard background shows behind the custom panel.
			jNavigationControllerPanel.setOpaque(false);
			
			// Modify the font if needed
			for (int i = 0; i < m_jCustomPanel.getComponentCount(); i++) {
				// Only direct JLabel children are restyled. getDefaultFont is recomputed on every
				// call, and off Windows each call builds a new JLabel.
				if (m_jCustomPanel.getComponent(i) instanceof JLabel && this.getDefaultFont() != null) {
					m_jCustomPanel.getComponent(i).setFont(new Font(this.getDefaultFont().getName(), this.getDefaultFont().getStyle(), this.getDefaultFont().getSize()));
				}
			}
			
	        // Customize navigation buttons
			boolean windowsClassicLookAndFeel = isWindowsClassicLookAndFeel();

			((JButton)nc.back()).setOpaque(windowsClassicLookAndFeel);
	        ((JButton)nc.cancel()).setOpaque(windowsClassicLookAndFeel);
	        ((JButton)nc.next()).setOpaque(windowsClassicLookAndFeel);

			// Keep references to the navigation buttons
	        backButton = (JButton)nc.back();
	        // actionPerformed compares event sources against these fields. They stay null until
	        // the controller is created.
	        cancelButton = (JButton)nc.cancel();
	        nextButton = (JButton)nc.next();
        }
		return nc;
	}

    public void actionPerformed(ActionEvent e) {
        // All three branches are empty, so every event still reaches the base handler.
        if (e.getSource() == cancelButton) {
        }
        else if (e.getSource() == nextButton) {
        }        
        else if (e.getSource() == backButton) {
        }
        
        // Let the component work by default.
        super.actionPerformed(e);
    }

	public void exit (int exitCode) {
    	WizardTreeIterator wizardtreeiterator = getWizard().getIterator();
    	WizardBean wizardbean = getWizard().getCurrentBean();
    	// True when the current bean has no successor in the tree iteration. That is the last
    	// page, where exit proceeds without prompting.
    	boolean flag = (wizardtreeiterator.getNext(wizardbean) == wizardtreeiterator.end());
    	boolean exitWithoutPrompting = flag;
        if (exitWithoutPrompting || confirmExit()) {
         	exitImpl(exitCode);
        }
        else {
        	// The exit was declined, so the wizard stays open and the cursor is restored.
        	setDefaultCursor();
        }
	}
    
	public void exitImpl (int exitCode) {
		// Without a wizard nothing is logged, cleaned up or exited.
		if(getWizard() != null)
		{
			GSLogAll gsLogAll  = null;
			// Each bean is looked up by id. If a bean is missing, its step is skipped.
			WizardBean wizardBean = getWizard().getWizardTree().findWizardBean("gslogall");
			if (wizardBean != null) {
				gsLogAll = (GSLogAll)wizardBean;
			}
			
			if(gsLogAll != null)
				gsLogAll.log("Exiting from wizard: (id="+getWizard().getCurrentBean().getBeanId() +")");

			wizardBean = getWizard().getWizardTree().findWizardBean("play");
			if(wizardBean != null) {
				PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
				// The check is case-sensitive, so only "YES" counts. getWritten prevents the end
				// message from being written a second time.
				if (playHotfixWizardAction.getAuto().equals("YES")) {
					wizardBean = getWizard().getWizardTree().findWizardBean("finishautohotfixlog");
					if(wizardBean != null) {
	        			FinishAutoHotfixLog finishAutoHotfixLog = (FinishAutoHotfixLog)wizardBean;
	        			if (!finishAutoHotfixLog.getWritten()) {
	        	        	finishAutoHotfixLog.writeLogEndMessage("");
	        	        }
	        		}
				}
			}

			// Runs before the wizard exits, so the authentication service is detached while the
			// bean tree is still reachable.
			if (OS.isMacOSX()) {
				detachAuth();
			}

			// Called last, after all logging and cleanup above.
			getWizard().exit(exitCode);
		}
	}

    private void detachAuth() {

		WizardBean wizardBean = getWizard().getWizardTree().findWizardBean("gslogall");
		// The service lookup uses this bean as its context, so without it there is nothing to
		// detach.
		if (wizardBean == null) return;

		GSLogAll gsLogAll = null;
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		
		if(gsLogAll != null)
			gsLogAll.log("GSSwingWizardUI detach");

		GSMacAuthenticationService maService = null;
		try {
			// A lookup failure is swallowed and leaves maService null, which skips the detach.
			maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wizardBean);
		}
		catch(GSServiceException gssex) {
		}

		if (maService == null) return;
		maService.detach(true);
    }
    
    
    public boolean getFontOverrideEnabled()
    {
    	return m_FontOverrideEnabled;
    }
    
    public void setFontOverrideEnabled(boolean enabled)
    {
    	m_FontOverrideEnabled = enabled;
    }

    public boolean getAutomaticFontOverride()
    {
    	return m_FontAutomaticOverride;
    }
    
    public void setAutomaticFontOverride(boolean automatic)
    {
    	m_FontAutomaticOverride = automatic;
    }

    public String getJapaneseFont() {
		return m_JapaneseFont;
	}

	public void setJapaneseFont(String japaneseFont) {
		m_JapaneseFont = japaneseFont;
	}

	/**
     * Initialize the components.
     */
    private void initComponents() {
        // Only the plain override starts on. Automatic mode starts off and the Japanese font
        // starts null.
        m_FontOverrideEnabled = true;
        
        m_jCustomPanel = new JPanel();
        m_jCustomPanel.setOpaque(false);

        m_jCustomLabel = new JLabel(); 
        
        m_jCustomPanel.setLayout(new BorderLayout());
        m_jCustomPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        m_jCustomPanel.add(m_jCustomLabel, BorderLayout.NORTH);
    }

    /**
     * Returns true for the classic Windows look and feel. It also returns true for the Windows
     * look and feel when the XP theme desktop property is not TRUE or swing.noxp is set. For
     * example, the Windows look and feel with an active theme and no swing.noxp gives false.
     */
    public static final boolean isWindowsClassicLookAndFeel() {
		LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
		if (lookAndFeel != null) {
			if (lookAndFeel.getClass().getName().endsWith("WindowsClassicLookAndFeel")) {
				return true; 
			}
			else if (lookAndFeel.getClass().getName().endsWith("WindowsLookAndFeel") && (!Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive")) || System.getProperty("swing.noxp") != null)) {
				return true;
			}
		}		    		
		return false;
    }

    // ********************************************************    
    // Private variables and methods
    // ********************************************************    

    // runtime instance variables

    private JButton  backButton;
    private JButton  cancelButton;
    private JButton  nextButton;

    
    public void windowOpened(WindowEvent event) {
        // Setting always-on-top and then clearing it brings the window to the front once without
        // keeping it above other windows.
        event.getWindow().setAlwaysOnTop(true);
        event.getWindow().setAlwaysOnTop(false);
        super.windowOpened(event);
    }

}
