/*
 * Adds a print button to the license approval panel and prints the license text. build registers
 * the approval panel peer, the TextPrinter classes and the GR_Strings bundle with the builder.
 * initialize finds the panel that holds the radio buttons, wraps it with the print button to its
 * east, and puts the wrapper back at the bottom. entered gives the license text's scroll pane a
 * lowered etched border. The button is wired to this object, so a click runs actionPerformed,
 * which prints the license text with the fonts and header and footer taken from the
 * LicensePanelBellano bean.
 */
package com.bellano.ishield;

import com.bellano.print.TextPrinter;
import com.installshield.util.FontDef;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingText;
import com.installshield.wizardx.panels.ApprovalPanelSwingImpl;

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
import javax.swing.border.EtchedBorder;

/*
 * Custom LicensePanel peer that adds a "print license" button.
 */

public class LicensePanelBellanoSwingImpl
  extends com.installshield.wizardx.panels.ApprovalPanelSwingImpl
  implements ActionListener {
	
  public void build( WizardBuilderSupport support ) {
	  super.build( support );
	try {
		// The static fields cache each Class after its first load. loadClass turns a
		// ClassNotFoundException into a NoClassDefFoundError, which the IOException handler below
		// does not catch.
		support.putClass((approvalPanelSwingImplClass != null ? approvalPanelSwingImplClass : ( approvalPanelSwingImplClass = loadClass("com.installshield.wizardx.panels.ApprovalPanelSwingImpl") ) ).getName() );
		support.putClass((textPrinterClass != null ? textPrinterClass : ( textPrinterClass = loadClass("com.bellano.print.TextPrinter") ) ).getName() );
	    // The nested class is named by its binary name with "$", because that is the form
	    // Class.forName accepts.
	    support.putClass((printablePageClass != null ? printablePageClass : ( printablePageClass = loadClass("com.bellano.print.TextPrinter$PrintablePage") ) ).getName() );
		support.putResourceBundles("GR_Strings");
	} catch (IOException e) {
		// A failed registration is only logged, and the rest of build has already run or is
		// skipped.
		support.logEvent(this, "err", e);
	}
  }
  
  public void entered( WizardBeanEvent e ) {
	super.entered( e );
      
    // Only direct SwingText children of the content pane are searched, and the break stops at the
    // first JScrollPane in each one.
    Component[] components = getContentPane().getComponents();
    for (int i = 0; i < components.length; i++)
    if ( components[ i ] instanceof SwingText ) {
      Component[] components2 = ( ( SwingText )components[ i ] ).getComponents();
      for (int j = 0; j < ((SwingText)components[ i ]).getComponentCount(); j++)
      if ( components2[ j ] instanceof JScrollPane ) {
        ((JScrollPane)components2[ j ]).setBorder( BorderFactory.createEtchedBorder( EtchedBorder.LOWERED ) );
        break;
      }
    }
  }
  
  public void initialize( com.installshield.wizard.WizardBeanEvent e ) {
	super.initialize( e );
	   
    JPanel jChoicePanel = null;
    Component[] components = getContentPane().getComponents();
    
    // The first JPanel child that holds a JRadioButton at any depth is taken; if there is none,
    // the panel layout is left untouched.
    for ( int i = 0; i < components.length; i++ ) {
      if ( ( components[ i ] instanceof JPanel ) && ( isChoicePanel( ( JPanel )components[ i ] ) ) ) {
      	jChoicePanel = ( JPanel )components[ i ];
      	break;      
      }      	  
    }
    
    if ( jChoicePanel != null ) {
      // The wrapper is added with BorderLayout.SOUTH, so this placement only takes effect when the
      // content pane uses a BorderLayout.
      getContentPane().remove( jChoicePanel );
      	      
      // added components
      JPanel jChoiceWithPrintPanel = new JPanel();
      JPanel jPrintPanel = new JPanel();
      JButton jPrintButton = new JButton( LocalizedStringResolver.resolve( "GR_Strings", "LicensePanelBellano.printLicenseAgreement" ) );
      // This peer is the listener, so clicks reach actionPerformed.
      jPrintButton.addActionListener( this );
      //add components to their containers
      jPrintPanel.setBorder( BorderFactory.createEmptyBorder( 3, 0, 0, 0 ) );
      jPrintPanel.setLayout( new BorderLayout() );
      // NORTH keeps the button at its preferred height at the top, instead of letting it stretch
      // to the height of the choice panel.
      jPrintPanel.add( jPrintButton, BorderLayout.NORTH );
      
      jChoiceWithPrintPanel.setLayout( new BorderLayout() );
      jChoiceWithPrintPanel.add( jChoicePanel, BorderLayout.CENTER );
      // The choices in CENTER take the remaining width, and the print panel at EAST takes only its
      // preferred width.
      jChoiceWithPrintPanel.add( jPrintPanel, BorderLayout.EAST );
      
      getContentPane().add( jChoiceWithPrintPanel, BorderLayout.SOUTH );
      // refresh panel
      revalidate();
      repaint();
    }
  }

  public void actionPerformed( ActionEvent e ) {
	//create pageformat object  
	PrinterJob printerJob = PrinterJob.getPrinterJob();
	// If the page dialog is cancelled, the default page is returned and printing still goes on.
	// Only a cancelled print dialog below stops it.
	PageFormat pageFormat = printerJob.pageDialog( printerJob.defaultPage() );
	//fill printer
	TextPrinter textPrinter = new TextPrinter( pageFormat, getLicensePanel().getLicenseText() );
	//set printer's font properties
	FontDef fontDef;
	// Each font is set only when the bean supplies a FontDef; otherwise that TextPrinter setter is
	// never called.
	if ( ( fontDef = getLicensePanel().getPrintHeaderFont() ) != null )
		textPrinter.setHeaderFont( new Font( fontDef.getName(), fontDef.getStyle(), fontDef.getSize() ) );
	if ( ( fontDef = getLicensePanel().getPrintFooterFont() ) != null )
		textPrinter.setFooterFont( new Font( fontDef.getName(), fontDef.getStyle(), fontDef.getSize() ) );
	if ( ( fontDef = getLicensePanel().getPrintFont() ) != null )
		textPrinter.setFont( new Font( fontDef.getName(), fontDef.getStyle(), fontDef.getSize() ) );
	
	textPrinter.setHeaderSeparatorLinePrinted( false );
	// Header and footer text pass through resolveString, so any wizard variables in them are
	// expanded before printing.
	textPrinter.setHeaderText( resolveString( getLicensePanel().getPrintHeaderText() ) );
	textPrinter.setFooterSeparatorLinePrinted( false );
	textPrinter.setFooterText( resolveString( getLicensePanel().getPrintFooterText() ) );
	printerJob.setPageable( textPrinter );	
	//open printing dialog
	if ( printerJob.printDialog() ) {
	  try {
		//start printing process and load textprinter
	    printerJob.print();
	  } catch ( PrinterException pe ) {
		logEvent( this, "err", pe );
		// A printing failure is both logged and shown to the user in an error dialog titled with
		// the resolved wizard title.
		JOptionPane.showMessageDialog( getContentPane(), pe.toString(), resolveString( getWizard().getTitle() ), JOptionPane.ERROR_MESSAGE );
	  }
	}
  }

  /**
   * Assumes this peer is only attached to a LicensePanelBellano; any other panel type throws
   * ClassCastException.
   */
  private LicensePanelBellano getLicensePanel() {
	return (LicensePanelBellano) getPanel();
  }
  
  /**
   * Recurses only into nested JPanels; other containers are not searched. Example: a panel holding
   * a panel holding a JRadioButton returns true, and a panel holding only buttons and labels
   * returns false.
   */
  private static boolean isChoicePanel( JPanel jPanel ) {
    Component[] components = jPanel.getComponents();
    for ( int i = 0; i < components.length; ++i ) {
      if ( ( components[ i ] instanceof JRadioButton ) ||
           ( ( components[ i ] instanceof JPanel ) && isChoicePanel( ( JPanel )components[ i ] ) ) ) {
        return true;
      }
    }
    return false;
  }
  
  
  // cached classes registered with the builder

  static Class approvalPanelSwingImplClass;
  static Class textPrinterClass;
  static Class printablePageClass;

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch ( ClassNotFoundException classnotfoundexception ) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
}
