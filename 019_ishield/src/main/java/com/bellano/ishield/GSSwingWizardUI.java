/*
 * Builds a Swing wizard UI whose navigation bar gains a transparent custom panel holding one label
 * on its west side, with the Back, Cancel and Next buttons made non-opaque. The constructor
 * creates the panel and label, and createNavigationController later inserts them and gives the
 * panel's labels the font from getDefaultFont. That font keeps the wizard's style and size, but
 * two flags decide whether its family is swapped for the look-and-feel default.
 */
package com.bellano.ishield;

import com.installshield.util.FontDef;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GSSwingWizardUI extends SwingWizardUI
{
	private JPanel m_jCustomPanel;
	private JLabel m_jCustomLabel;
	private boolean m_FontOverrideEnabled;			// replace the wizard's font with the default LAF font
	private boolean m_FontAutomaticOverride;		// or decide the replacement by the default locale's language

	public GSSwingWizardUI()
	{
		super();
		initComponents();
	}

	public JPanel getCustomPanel()
	{
		return m_jCustomPanel;
	}

	public JLabel getCustomLabel()
	{
		return m_jCustomLabel;
	}

	/**
	 * When automatic mode is off, the family is swapped only if override is enabled. When it is
	 * on, the override flag is ignored and the swap happens unless the default locale's language
	 * is ja, zh, ko, el, ru or tr, or the locale is en_TR_GS; for example, de_DE gets the
	 * look-and-feel family.
	 */
	public FontDef getDefaultFont()
	{
		FontDef fd = super.getDefaultFont();

		if ( m_FontAutomaticOverride == false ) {
			if ( m_FontOverrideEnabled == true && fd != null ) {

				// A fresh JLabel carries the current look-and-feel default font; if that is null,
				// the inherited definition is kept.
				Font font = (new JLabel()).getFont();			// use the default LAF font

				if ( font != null ) {
					fd = new FontDef( font.getName(), fd.getStyle(), fd.getSize() );
				}
			}
		} else if ( !Locale.getDefault().getLanguage().equals("ja") &&
					!Locale.getDefault().getLanguage().equals("zh") &&
					!Locale.getDefault().getLanguage().equals("ko") &&
					!Locale.getDefault().toString().equals("zh_TW") &&
					!Locale.getDefault().getLanguage().equals("el") &&
					!Locale.getDefault().getLanguage().equals("ru") &&
					!Locale.getDefault().toString().equals("en_TR_GS") &&
					!Locale.getDefault().getLanguage().equals("tr") &&
					fd != null )										// default locales other than the listed ones use the default LAF font
		{
			Font font = (new JLabel()).getFont();

			if ( font != null ) {
				fd = new FontDef( font.getName(), fd.getStyle(), fd.getSize() );
			}

		}

		return fd;
	}

	public void setWizardColors()
	{
		// colors are left unchanged
	}

	protected NavigationController createNavigationController()
	{
		NavigationController nc = super.createNavigationController();

		if ( nc != null ){
			JPanel jNavigationControllerPanel = (JPanel)nc;

			// The controller is cast to JPanel, so the custom panel sits on the west side of the
			// navigation bar.
			jNavigationControllerPanel.add( m_jCustomPanel, BorderLayout.WEST );
			jNavigationControllerPanel.setOpaque( false );

			// Only JLabel children present at this moment get the font; labels added to the panel
			// afterwards keep their own.
			for ( int i = 0; i < m_jCustomPanel.getComponentCount(); i++ )
			{
				if ( m_jCustomPanel.getComponent(i) instanceof JLabel && getDefaultFont() != null ) {
					m_jCustomPanel.getComponent(i).setFont( new Font( getDefaultFont().getName(), getDefaultFont().getStyle(), getDefaultFont().getSize() ) );
				}
			}

			((JButton)nc.back()).setOpaque( false );
			((JButton)nc.cancel()).setOpaque( false );
			((JButton)nc.next()).setOpaque( false );
		}

		return nc;
	}

	public boolean getFontOverrideEnabled()
	{
		return m_FontOverrideEnabled;
	}

	public void setFontOverrideEnabled( boolean enabled )
	{
		m_FontOverrideEnabled = enabled;
	}

	public boolean getAutomaticFontOverride()
	{
		return m_FontAutomaticOverride;
	}

	public void setAutomaticFontOverride( boolean automatic )
	{
		m_FontAutomaticOverride = automatic;
	}

	private void initComponents()
	{
		// Override starts enabled while automatic mode starts off, so the look-and-feel family is
		// used unless a setter changes this.
		m_FontOverrideEnabled = true;
		m_jCustomPanel = new JPanel();
		m_jCustomPanel.setOpaque( false );
		m_jCustomLabel = new JLabel();

		m_jCustomPanel.setLayout( new BorderLayout() );
		m_jCustomPanel.setBorder( BorderFactory.createEmptyBorder(0,0,0,0) );
		m_jCustomPanel.add( m_jCustomLabel, BorderLayout.CENTER );
	}

}
