/*
 * Swing view of a license approval panel that adds a print button and a framed license text.
 * initialize moves the first content-pane panel holding radio buttons into a new panel with the
 * print button beside it and docks that at the bottom. entered gives the text's scroll pane an
 * etched border each time the panel is shown. The print button calls actionPerformed, which prints
 * the license through TextPrinter with fonts, header and footer taken from the owning license
 * panel via getLicensePanel.
 */
package com.bellano.ishield;

import com.bellano.print.TextPrinter;
import com.installshield.util.FontDef;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingText;
import com.installshield.wizardx.panels.ApprovalPanelSwingImpl;
import com.installshield.wizardx.panels.TextDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

// Swing implementation
public class LicensePanelBellanoSwingImpl extends ApprovalPanelSwingImpl implements ActionListener
{

    /**
     * Packages the classes and the GR_Strings bundle used at runtime by the print button; an
     * IOException is logged instead of failing the build.
     */
    public void build( WizardBuilderSupport support )
    {
        super.build( support );

        try
        {
            support.putClass( ApprovalPanelSwingImpl.class.getName() );
            support.putClass( TextPrinter.class.getName() );
            support.putClass( TextPrinter.PrintablePage.class.getName() );
            support.putResourceBundles( "GR_Strings" );
        }
        catch( IOException ioex )
        {
            support.logEvent( this, "err", ioex );
        }
    }

    public void entered( WizardBeanEvent event )
    {
        super.entered( event );

		// Logs entry only when a gslogall bean exists in the wizard tree.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getPanel().getWizardTree().findWizardBean( "gslogall" );
		if( wizardBean != null )
			gsLogAll = ( GSLogAll )wizardBean;
		if( gsLogAll != null )
			gsLogAll.log( "LicensePanelBellanoSwingImpl entered (id:" + getPanel().getBeanId() + ")" );

		// For each SwingText in the content pane, the first JScrollPane child gets a lowered
		// etched border; later entries set the same border again.
		Component[] components = getContentPane().getComponents();
		for( int i = 0; i < components.length; i++ )
		{
			if( components[i] instanceof SwingText )
			{
				Component[] swingtextcomponents = ( ( SwingText )components[i] ).getComponents();
				// j is bounded by getComponentCount, which matches the length of the array fetched
				// just above.
				for( int j = 0; j < ( ( SwingText )components[i] ).getComponentCount(); j++ )
				{
					if( swingtextcomponents[j] instanceof JScrollPane )
					{
						( ( JScrollPane )swingtextcomponents[j] ).setBorder( BorderFactory.createEtchedBorder( javax.swing.border.EtchedBorder.LOWERED ) );
						break;
					}
				}
			}
		}
	}

    public void initialize( WizardBeanEvent event )
    {
        super.initialize( event );

		// The choice panel is the first content-pane JPanel holding a radio button at any nesting
		// depth; if none is found the layout is left as is and no print button appears.
		JPanel jChoicePanel = null;
		Component[] components = getContentPane().getComponents();
        for( int i = 0; i < components.length; i++ )
        {
            if( components[i] instanceof JPanel && isChoicePanel( ( JPanel )components[i] ) )
            {
                jChoicePanel = ( JPanel )components[i];
                break;
            }
        }
        if( jChoicePanel != null )
        {
            // Removed first so it can be re-added inside the wrapper, since a component has only
            // one parent.
            getContentPane().remove( jChoicePanel );

            JPanel jChoiceWithPrintPanel = new JPanel();
            JPanel jPrintPanel = new JPanel();

			// The button label comes from GR_Strings, the bundle packaged in build.
			JButton jPrintButton = new JButton( LocalizedStringResolver.resolve( "GR_Strings", "LicensePanelBellano.printLicenseAgreement" ) );
			jPrintButton.addActionListener( this );
			// A 3-pixel top gap; docking the button at NORTH keeps it at its preferred height
			// instead of stretching to the row.
			jPrintPanel.setBorder( BorderFactory.createEmptyBorder( 3, 0, 0, 0 ) );
			jPrintPanel.setLayout( new BorderLayout() );
			jPrintPanel.add( jPrintButton, BorderLayout.NORTH );

			jChoiceWithPrintPanel.setLayout( new BorderLayout() );
			jChoiceWithPrintPanel.add( jChoicePanel, BorderLayout.CENTER );
			// The choices take the centre and the print button sits to their right.
			jChoiceWithPrintPanel.add( jPrintPanel, BorderLayout.EAST );

			getContentPane().add( jChoiceWithPrintPanel, BorderLayout.SOUTH );

			// The content pane changed after it was built, so layout and painting are redone.
			revalidate();
			repaint();
        }
    }

  	/**
  	 * Prints the license text using the page setup dialog and then the print dialog. If page setup
  	 * is cancelled, the default page is used. If the print dialog is cancelled, nothing is
  	 * printed. A PrinterException is logged and reported to the user.
  	 */
  	public void actionPerformed( ActionEvent event )
	{
		PrinterJob pj = PrinterJob.getPrinterJob();

		// Allow the user to set page options
		PageFormat pageFormat = pj.pageDialog( pj.defaultPage() );

        // Create a TextPrinter object
        int contentType = getLicensePanel().getContentType();
        // HTML license text is converted to plain text first, since TextPrinter is given a string
        // in both cases.
        TextPrinter textPrinter = ( contentType == TextDisplayPanel.HTML_CONTENT_TYPE )
        						? new TextPrinter( pageFormat, getLicensePanel().getLicenseTextHtmToPlain() )	// HTML output
        						: new TextPrinter( pageFormat, getLicensePanel().getLicenseText() );			// plain text output

        // Set header and footer
        FontDef f;
        // Each font is set only when the license panel defines it; otherwise TextPrinter keeps its
        // own.
        if( ( f = getLicensePanel().getPrintHeaderFont() ) != null )		// optional member
            textPrinter.setHeaderFont( new Font( f.getName(), f.getStyle(), f.getSize() ) );
        if( ( f = getLicensePanel().getPrintFooterFont() ) != null )		// optional member
            textPrinter.setFooterFont( new Font( f.getName(), f.getStyle(), f.getSize() ) );
        if( ( f = getLicensePanel().getPrintFont() ) != null )				// optional member
            textPrinter.setFont( new Font( f.getName(), f.getStyle(), f.getSize() ) );
        textPrinter.setHeaderSeparatorLinePrinted( false );
        // Header and footer texts are passed through resolveString before printing.
        textPrinter.setHeaderText( resolveString( getLicensePanel().getPrintHeaderText() ) );
        textPrinter.setFooterSeparatorLinePrinted( false );
        textPrinter.setFooterText( resolveString( getLicensePanel().getPrintFooterText() ) );

        // Set object to a Pageable type and bring up the print dialog
        pj.setPageable( textPrinter );
        if( pj.printDialog() )
        {
            // Print the document
            try
            {
                pj.print();
            }
            catch( PrinterException pex )
            {
                logEvent( this, "err", pex );
                JOptionPane.showMessageDialog( getContentPane(), pex.toString(), resolveString( getWizard().getTitle() ), JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * Assumes this implementation is only attached to a LicensePanelBellano.
     */
    private LicensePanelBellano getLicensePanel()
    {
        // Any other panel type makes this cast throw ClassCastException.
        return( LicensePanelBellano )getPanel();
	}

    /**
     * Recursive test: true when jPanel, or any JPanel nested in it, directly contains a
     * JRadioButton; other containers such as scroll panes are not entered. E.g. panel > panel >
     * radio gives true, panel > button gives false.
     */
    private static boolean isChoicePanel( JPanel jPanel )
    {
        Component[] components = jPanel.getComponents();
        for( int i = 0; i < components.length; i++ )
        {
            // && binds tighter than ||, so the recursion runs only for JPanel children.
            if( components[i] instanceof JRadioButton  ||
                components[i] instanceof JPanel && isChoicePanel( ( JPanel )components[i] ) )
            {
                return( true );
            }
        }

        return( false );
    }

}
