/*
 * Customizes the Swing wizard frame: the font it uses, a custom panel in the navigation bar,
 * button opacity, and the exit sequence. getDefaultFont picks a font name from the OS, two
 * override flags and the default locale, and createNavigationController applies that font to the
 * custom panel's labels. exit asks for confirmation unless the current bean is the last one, then
 * exitImpl does its cleanup in a fixed order before the wizard exits. First it logs, then it
 * writes the auto-hotfix end marker if one is due, then it runs the upgrade tool when leaving one
 * specific panel, and finally it detaches Mac authentication. The three font settings are bean
 * properties published through the companion BeanInfo.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.util.OS;
import com.installshield.util.FontDef;
import com.installshield.util.ProcessExecException;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class GSSwingWizardUI extends SwingWizardUI implements ActionListener {

    /**
     * Built in the constructor and placed in the west of the navigation bar; its label sits in the
     * north and gets the default font.
     */
    private JPanel m_jCustomPanel;
    private JLabel m_jCustomLabel;

    /**
     * Defaults to true in initComponents; the other two settings start as false and null.
     */
    private boolean m_FontOverrideEnabled;
    private boolean m_FontAutomaticOverride;
    private String  m_JapaneseFont;
    
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;
    

    /**
     * Creates the wizard UI together with its custom panel.
     */
    public GSSwingWizardUI() 
    {
        // Must run in the constructor, because createNavigationController reads m_jCustomPanel.
        initComponents();
    }
    
    public JPanel getCustomPanel() {
        return m_jCustomPanel;
    }
    
    public JLabel getCustomLabel() {
        return m_jCustomLabel;
    }

    public void build( WizardBuilderSupport support )
    {
        super.build( support );
        try {
            // Publishes FinishAutoHotfixLog because exitImpl casts a bean to it at runtime; a
            // failure is logged and the build goes on.
            support.putClass("com.bellano.ishield.FinishAutoHotfixLog");
        } catch  ( IOException ioex ) {
            support.logEvent( this, "err", ioex );
        }
    }
    
    
    /**
     * Off Windows: with automatic override off, the look-and-feel font name is used only when
     * override is enabled; with it on, the enabled flag is ignored and the locale list decides. On
     * Windows, only a non-empty Japanese font under a "ja" locale changes the name. Style and size
     * are always inherited. Example: Linux, automatic on, de_DE gives the label font name; ja_JP
     * keeps the inherited one.
     */
    public FontDef getDefaultFont() {
        FontDef fd = super.getDefaultFont();
        String os = System.getProperty ( "os.name" );
    	if ( ! os.startsWith ("Windows") )
    	{
    	    if (!m_FontAutomaticOverride)
    	    {
    	        if (m_FontOverrideEnabled)
    	        {
    		        // override the Font Definition with the defined default font
    	        	if (fd != null)
    	            {
    	        	    // get the default font from the laf
    	                Font f = (new JLabel()).getFont();
    	            	// A new JLabel reports the font that the current look and feel gives
    	            	// labels.
    	            	if ( f != null )
    	            		fd = new FontDef(f.getName() , fd.getStyle() , fd.getSize());
    	            }
    	        }
    	    } else
    	    {
    	    	// Listed languages keep the inherited font name. Taiwanese and English (tr) are
    	    	// locales, so they are compared with the whole locale name.
    	    	if ( 	(!Locale.getDefault().getLanguage().equals("ja")) &&    // Japanese
        	    		(!Locale.getDefault().getLanguage().equals("zh")) &&    // Chinese
        	    		(!Locale.getDefault().getLanguage().equals("ko")) &&    // Korean
        	    		(!Locale.getDefault().toString().equals("zh_TW")) &&	// Taiwanese
                        (!Locale.getDefault().getLanguage().equals("el")) &&    // Greek
   	    				(!Locale.getDefault().getLanguage().equals("ru")) &&    // Russian
   	    				(!Locale.getDefault().toString().equals("en_TR_GS")) &&    // English (tr)
   	    				(!Locale.getDefault().getLanguage().equals("tr"))    )    // Turkish
	        	    { 
	    	    			// setting the default font
	    	            	if ( fd != null)
	    	            	{
	                	        // get the default font from the laf
	    	                    Font f = (new JLabel()).getFont();
	    	                	if ( f != null )
	    	                		fd = new FontDef(f.getName() , fd.getStyle() , fd.getSize());
	    	            	}
	        	    }
    	    }
            
    	}else
    		{
    		// do it only for Windows OS and for Japanese version
			if (( m_JapaneseFont != null ) && ( ! m_JapaneseFont.equals("") ))
				if ( Locale.getDefault().getLanguage().equals("ja"))    // Japanese
				{
					// If the inherited definition is null, it stays null and no Japanese font is
					// applied.
					if ( fd != null)
						fd = new FontDef( m_JapaneseFont , fd.getStyle() , fd.getSize() );
				}
    		}
        
        // Can be null when the superclass supplies no font; callers check for that.
        return fd;
    }
    
    /**
     * The empty body means this class applies no wizard colors.
     */
    public void setWizardColors() {
    }
    
    protected AWTWizardUI.NavigationController createNavigationController()
    {
        AWTWizardUI.NavigationController nc = super.createNavigationController();
        
        if (nc != null)
        {
        
        	// The controller is assumed to be a JPanel; the custom panel goes in its west region.
        	JPanel jNavigationControllerPanel = (JPanel)nc;
        	jNavigationControllerPanel.add( m_jCustomPanel , java.awt.BorderLayout.WEST );
        	jNavigationControllerPanel.setOpaque( false );
        	// Each JLabel directly inside the custom panel gets the default font; getDefaultFont
        	// is worked out again on every call.
        	for ( int i = 0; i < m_jCustomPanel.getComponentCount(); i++ )
                if ( m_jCustomPanel.getComponent(i) instanceof JLabel && getDefaultFont() != null ) 
                    m_jCustomPanel.getComponent(i).setFont( new Font( getDefaultFont().getName() , getDefaultFont().getStyle() , getDefaultFont().getSize() ) );
        
        	// Buttons are opaque only in the Windows classic style; otherwise they are
        	// transparent, like the panel around them.
        	boolean windowsClassicLookAndFeel = isWindowsClassicLookAndFeel();
        	( (JButton) nc.back()   ).setOpaque( windowsClassicLookAndFeel );
        	( (JButton) nc.cancel() ).setOpaque( windowsClassicLookAndFeel );
        	( (JButton) nc.next()   ).setOpaque( windowsClassicLookAndFeel );
        	
        	// Kept so that actionPerformed can tell the three navigation buttons apart by
        	// identity.
        	backButton   = (JButton) nc.back();
        	cancelButton = (JButton) nc.cancel();
        	nextButton   = (JButton) nc.next();
        }
        
        return nc;
    }
    
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if (( e.getSource() == cancelButton) || ( e.getSource() == nextButton) || ( e.getSource() == backButton))
            ;// CHECK IF WE NEED TO AUTHENTICATE SOMEWHERE HERE
        super.actionPerformed( e );
    }
    
    /**
     * The <code>exit()</code> method exits the wizard. Unless the current 
     * bean is the last one, the user is asked to confirm the exit first.
     * @param exitCode A <code>Wizard</code> exit code. 
     */
    public void exit( int exitCode ) {
    	
    	// The current bean is the last one when the iterator's next bean is its end marker; there
    	// the wizard exits without a prompt.
    	WizardTreeIterator wizardtreeiterator = getWizard().getIterator();
    	WizardBean wizardbean = getWizard().getCurrentBean();
    	boolean exitWithoutPrompting = wizardtreeiterator.getNext(wizardbean) == wizardtreeiterator.end();
        if ( exitWithoutPrompting || confirmExit() ) {
            exitImpl( exitCode );
        } else {
            // When the user declines to exit, the wizard stays open and only the cursor is reset.
            setDefaultCursor();
        }
    }
    
    public void exitImpl( int exitCode ) {

    	// Without a wizard nothing is done, not even the exit.
    	if ( getWizard() != null) {
    		// log handler
        	GSLogAll gsLogAll = null;
    		WizardBean wizardBean = getWizard().getWizardTree().findWizardBean( "gslogall" );
        	if ( wizardBean != null)
        		gsLogAll = (GSLogAll)wizardBean;
        	if ( gsLogAll != null)
        		gsLogAll.log( "Exiting from wizard: (id="+getWizard().getCurrentBean().getBeanId()+")");

        	// if this is an auto hotfix update, put the not-succeeded marker to the log
        	// unless the log was already marked
        	wizardBean = getWizard().getWizardTree().findWizardBean("play");
        	if ( wizardBean != null) {
        		PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
        		if (playHotfixWizardAction.getAuto().equals("YES"))
        		{
        			wizardBean = getWizard().getWizardTree().findWizardBean("finishautohotfixlog");
        			if ( wizardBean != null) {
        				FinishAutoHotfixLog finishAutoHotfixLog = (FinishAutoHotfixLog)wizardBean;
        				if (!finishAutoHotfixLog.getWritten())
        				{
                            finishAutoHotfixLog.writeLogEndMessage ( "" );
        				}
        			}
        		}
        	}
        	
        	// if it is the bimserver warning panel, start the upgradetool as another process
        	if ( getWizard().getCurrentBean().getBeanId().equals("upgradestep2bimserverupgradewarninguserinputpanelgraphisoft") )
        		cancelLicenseManager();

        	// detaching the authentication component
        	if ( OS.isMacOSX())
        		detachAuth();

        	// exit
    		getWizard().exit( exitCode );
    	}
    }
    
    
    
    /**
     * Picks the Mac shell-script launch or the generic process launch.
     */
    private void cancelLicenseManager()
    {
    	if ( OS.isMacOSX())
    		cancelLicenseManagerImplMac();
    	else
            cancelLicenseManagerImpl();
    }
    
    
    
    /**
     * Joins the quoted, resolved tool path and its unquoted parameters with spaces, writes that
     * into a temporary .sh file, makes the file executable, runs it, and waits for it. Example: a
     * path of /Apps/Tool with parameters ["-a","b"] produces "/Apps/Tool" -a b, with the quotes
     * kept. The tool is not launched when no logging bean exists.
     */
    private void cancelLicenseManagerImplMac()
    {
        // log handler
    	WizardBean wizardBean = getWizard().getWizardTree().findWizardBean( "gslogall" );
    	if ( wizardBean == null)
    		return;
    	
    	GSLogAll gsLogAll = null;
    	if ( wizardBean != null)
    		gsLogAll = (GSLogAll)wizardBean;
		if ( gsLogAll != null)
    		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImplMac start");
    	
    	wizardBean = getWizard().getWizardTree().findWizardBean("upgradestep2bimserverupgradewarninguserinputpanelgraphisoft");
        BIMServerUpgradeWarningUserInputPanelBellano bimServerUpgradeWarningUserInputPanelBellano = 
        	(BIMServerUpgradeWarningUserInputPanelBellano)wizardBean;

        Process p = null;
        try {
            String command = "\""+ bimServerUpgradeWarningUserInputPanelBellano.getServices().resolveString(bimServerUpgradeWarningUserInputPanelBellano.getUpgradeToolPath()) + "\"";
            String[] parameters = bimServerUpgradeWarningUserInputPanelBellano.getUpgradeToolParameters();
            for ( int i = 0; i < parameters.length; i++ )
                command = command + " " + parameters[ i ];
            
            // putting the command into a script
    		if ( gsLogAll != null)
        		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImplMac command: "+command);
            // Writing the command to a script lets the shell parse the quoting instead of passing
            // it to exec as one string.
            File f = File.createTempFile( "callupgradetool" , ".sh" );
            FileOutputStream out = new FileOutputStream( f );
            OutputStreamWriter osw = new OutputStreamWriter( out , "UTF8" );
            osw.write( command , 0 , command.length() );
            osw.close();
            out.close();

            // set the access
            Process p2 = Runtime.getRuntime().exec( new String []{ "/bin/chmod", "700" , f.getAbsolutePath() } );
            if (p2 != null)
            {
            	try
            	{
            		p2.waitFor();
            	}
            	catch ( InterruptedException iex )
            	{
            	}
            }

            // call the script
            p = new ProcessBuilder( f.getAbsolutePath() ).redirectErrorStream( true ).start();
    		if ( gsLogAll != null)
        		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImplMac finish");
    	}
        catch ( IOException ioex )
        {
        	// If the failure happens before start, p stays null and the wait below is skipped.
        	System.out.println( ioex.getLocalizedMessage() );
    		if ( gsLogAll != null)
        		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImpl"+"mac"+" exception: "+ ioex.getLocalizedMessage());
        }
        
        // Draining to end of stream and then waiting makes the exit sequence block until the tool
        // has finished.
        if (p != null)
        {
        	drainStream( p.getInputStream() );
        	try
        	{
        		p.waitFor();
        	}
        	catch ( InterruptedException iex )
        	{
        	}
        }
    	
    }
    
    
    
    /**
     * Reads and discards bytes until end of stream, then closes it; read and close errors are
     * swallowed.
     */
    private static void drainStream( InputStream in )
    {
        byte[] buffer = new byte[4096];
        try {
            while ( in.read( buffer ) != -1 )
                ;
        } catch ( IOException ioex ) {
        } finally {
            try {
                in.close();
            } catch ( IOException ioex ) {
            }
        }
    }
    
    /**
     * Launches the resolved tool path with its parameter array and asks for the call to wait for
     * completion; as on Mac, nothing runs without a logging bean.
     */
    private void cancelLicenseManagerImpl()
    {
        // log handler
    	WizardBean wizardBean = getWizard().getWizardTree().findWizardBean( "gslogall" );
    	if ( wizardBean == null)
    		return;
    	
    	GSLogAll gsLogAll = null;
    	if ( wizardBean != null)
    		gsLogAll = (GSLogAll)wizardBean;
		if ( gsLogAll != null)
    		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImpl start");
    	
    	wizardBean = getWizard().getWizardTree().findWizardBean("upgradestep2bimserverupgradewarninguserinputpanelgraphisoft");
        BIMServerUpgradeWarningUserInputPanelBellano bimServerUpgradeWarningUserInputPanelBellano = 
        	(BIMServerUpgradeWarningUserInputPanelBellano)wizardBean;

        try {
            ProcessExecBellano processExecBellano = new ProcessExecBellano(
            		bimServerUpgradeWarningUserInputPanelBellano.getServices().resolveString(bimServerUpgradeWarningUserInputPanelBellano.getUpgradeToolPath()),
            		bimServerUpgradeWarningUserInputPanelBellano.getUpgradeToolParameters()
            		);
            processExecBellano.setWaitForCompletion( true );
            processExecBellano.executeProcess();
    		if ( gsLogAll != null)
        		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImpl"+"" +" finish");
    	}
        catch ( ProcessExecException exception )
        {
        	System.out.println( exception.getLocalizedMessage() );
    		if ( gsLogAll != null)
        		gsLogAll.log( "GSSwingWizardUI cancelLicenseManagerImpl"+"" +" exception: "+ exception.getLocalizedMessage());
        }
    }
    
    
    /**
     * Returns before detaching when no logging bean exists, because that bean is the context used
     * to fetch the authentication service; lookup errors are ignored.
     */
    private void detachAuth()
    {
        // log handler
    	WizardBean wizardBean = getWizard().getWizardTree().findWizardBean( "gslogall" );
    	if ( wizardBean == null)
    		return;
    	
    	GSLogAll gsLogAll = null;
    	if ( wizardBean != null)
    		gsLogAll = (GSLogAll)wizardBean;
		if ( gsLogAll != null)
    		gsLogAll.log( "GSSwingWizardUI detach");

    	// auth handler
    	GSMacAuthenticationService maService = null;
    	try {
    		maService = (GSMacAuthenticationService) GSServiceManager.getServiceManager().getService ( GSMacAuthenticationService.NAME, wizardBean );
    	}
    	catch (GSServiceException gssex)
    	{
    		// ignore errors
    	}
    	if ( maService == null)
    		return;
    	
    	maService.detach(true);
    }
    
    
	/**
	 * These accessors back the FontOverrideEnabled, AutomaticFontOverride and JapaneseFont
	 * properties, whose get/set names the BeanInfo descriptors resolve to.
	 */
	public boolean getFontOverrideEnabled() {
	    return m_FontOverrideEnabled;
	}
	
	public void setFontOverrideEnabled( boolean value ) {
	    m_FontOverrideEnabled = value;
	}
    
	public boolean getAutomaticFontOverride() {
	    return m_FontAutomaticOverride; 	
	}
	
	public void setAutomaticFontOverride( boolean value ) {
	    m_FontAutomaticOverride = value;
	}
	
	public String getJapaneseFont() {
	    return m_JapaneseFont;
	}
	
	public void setJapaneseFont( String value ) {
	    m_JapaneseFont = value;
	}

    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() 
    {
        
        m_FontOverrideEnabled = true;
        m_jCustomPanel       = new javax.swing.JPanel();
        m_jCustomPanel.setOpaque( false );
        m_jCustomLabel       = new javax.swing.JLabel();
        
        m_jCustomPanel.setLayout( new java.awt.BorderLayout() );
        m_jCustomPanel.setBorder( javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0) );
        m_jCustomPanel.add( m_jCustomLabel, java.awt.BorderLayout.NORTH );
        
    }
    
    /**
     * <p>Returns true if the current <code>LookAndFeel</code> draws buttons
     * in the Windows classic style.</p>
     *
     * <p>This method is equivalent to going through the following steps:</p>
     * 
     * <pre>
     * // Check if current l&f is the Windows XP style
     * if (lookAndFeel instanceof com.sun.java.swing.plaf.windows.WindowsLookAndFeel) {
     * 	// check what property set the l&f to classic style
     * 	Object xpstyle = Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
     * 	if (Boolean.FALSE.equals(xpstyle)) {
     * 		// l&f style is classic style
     * 	} else {
     * 	// Windows has a cmdline param that can specify it to behave in 
     * 	// classic mode, no matter what the desktop property is
     * 		String cmdlineparam = System.getProperty("swing.noxp");
     * 		if (cmdlineparam != null) {
     * 			// l&f style is classic style
     * 		}
     * 	}
     * }
     * </pre>
     *
     */
    public static final boolean isWindowsClassicLookAndFeel() {
        // Matches by class-name suffix. A Windows look and feel counts as classic unless the XP
        // theme property is exactly TRUE; a missing property (null) also gives classic, as does
        // any swing.noxp value.
        LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        if (lookAndFeel != null) {
            if (lookAndFeel.getClass().getName().endsWith("WindowsClassicLookAndFeel")) {
                return true;
            } else if (lookAndFeel.getClass().getName().endsWith("WindowsLookAndFeel")) {
                if (!Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive")) || 
                    System.getProperty("swing.noxp") != null)
                    return true;
            }
        }
        // A null or non-Windows look and feel gives false.
        return false;
    }
    
	/**
	* 
	* This method is invoked when the wizard frame is first displayed. 
	* It brings the wizard frame to the front.
	* 
	*/
    public void windowOpened( WindowEvent evt ) {
		// Turning always-on-top on and then off raises the frame to the front without leaving it
		// pinned above other windows.
		evt.getWindow().setAlwaysOnTop(true);
		evt.getWindow().setAlwaysOnTop(false);
    	super.windowOpened(evt);
    }
    
}
