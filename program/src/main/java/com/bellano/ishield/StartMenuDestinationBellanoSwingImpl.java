/*
 * Builds the Swing view of the start menu destination panel: a captioned text field that holds the
 * folder name, and a captioned single-selection list of the entries in the programs directory. The
 * field and the panel bean stay in step through the document listener, which copies the whole text
 * into the bean's startMenuDestination after every edit. A list selection writes into the field
 * and so reaches the bean by the same path. initialize must run before entering, because entering
 * uses the scroll pane and field that initialize creates.
 */
package com.bellano.ishield;

import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;

import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing implementation of the start menu destination panel.
 *
 */
public class StartMenuDestinationBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements ListSelectionListener, DocumentListener {

	/** List */
	private JComponent list = null;
	/**
	 * Always created in initialize, even when the directory listing fails and no list is placed in
	 * it, so entering can reset its scroll bars without a null check.
	 */
	private JScrollPane scroll = null;

	/** Destination panel */
	private JTextField destination;

	/** Destination caption panes and labels */
	private JPanel destinationCaptionPane = null;
	private JLabel		destinationCaption = null;

	/** List caption panes and labels */
	private JPanel listCaptionPane = null;
	private JLabel	listCaption = null;

	/**
	 * Default constructor.
	 */
	public StartMenuDestinationBellanoSwingImpl() {
		super();

		// The components stay null until initialize creates them.
		destination = null;
		listCaptionPane = null;
		listCaption = null;
	}

	/**
	 * Refreshes the destination, resets the scroll position and logs the entering.
	 */
	public void entering(WizardBeanEvent event) {
		// Reloads the field from the bean each time the panel is shown. setText fires the document
		// listener, so the resolved text is also written back into the bean.
		refreshDestination();
		
		// Returns the list view to its top-left corner on every entry.
		scroll.getHorizontalScrollBar().setValue(0);
		scroll.getVerticalScrollBar().setValue(0);
		
    	GSLogAll gsLogAll = null;
		// Logging happens only when a bean with id "gslogall" exists in the wizard tree; the cast
		// assumes that bean is a GSLogAll.
		WizardBean gsLogAllWizardBean = getPanel().getWizardTree().findWizardBean( "gslogall" );

		if ( gsLogAllWizardBean != null )
			gsLogAll = (GSLogAll)gsLogAllWizardBean;
		if ( gsLogAll != null )
    		gsLogAll.log( "StartMenuDestinationBellanoSwingImpl entering (id:" + getPanel().getBeanId() +")" );			
	}

    //----------------------------------------------------------------------------------------------------------------
    /**
     * Returns this bean's panel.
     */
    private StartMenuDestinationBellano getSMD() {
        return (StartMenuDestinationBellano) getPanel();
    }

    /**
     * Creates components on this panel.
     */
    public void initialize( WizardBeanEvent evt ) {
        super.initialize( evt );

        // The spacing is added before the layout is set, so it becomes the first row of the
        // column.
        getContentPane().add( Spacing.createVerticalSpacing( 6 ) );
        getContentPane().setLayout(new ColumnLayout());

		//	Path to install to
		getContentPane().add(destinationCaptionPane = new JPanel(), ColumnConstraints.createHorizontalFill());
		destinationCaptionPane.setLayout( new com.installshield.wizard.awt.ColumnLayout() );
		destinationCaption = new JLabel();
        destination = new JTextField();
		getContentPane().add(destination, ColumnConstraints.createHorizontalFill());
		// The listener is attached before refreshDestination, so the initial text set there
		// already passes through the listener into the bean.
		destination.getDocument().addDocumentListener(this);
        destination.getAccessibleContext().setAccessibleName( resolveString( getSMD().getDescription() ) );
        refreshDestinationCaption();
		refreshDestination();

		//	Start menu folders
		getContentPane().add( Spacing.createVerticalSpacing( 4 ) );
		getContentPane().add(listCaptionPane = new JPanel(), ColumnConstraints.createHorizontalFill());
		listCaptionPane.setLayout( new com.installshield.wizard.awt.ColumnLayout() );
		listCaption = new JLabel();

		getContentPane().add(scroll = new JScrollPane(), ColumnConstraints.createBothFill());
		// This is null when the programs directory cannot be found or listed. In that case no list
		// is built, the scroll pane stays empty, and list stays null.
		String[] dirList = getSMD().getProgramsDirContent();

		if (dirList != null) {
			// list is declared as a JComponent, so the JList calls below need a cast.
			scroll.setViewportView( list = new JList( dirList ) );
			scroll.getVerticalScrollBar().setUnitIncrement(20);
			((JList)list).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );
			((JList)list).addListSelectionListener(this);
		}

		refreshListCaption();
    }

   //---------- help methods -----------------------------------------------------------------------------------

	
	public void valueChanged( ListSelectionEvent evt ) {

		// Copying the selected name into the field is enough, because the document listener then
		// hands it on to the bean.
		destination.setText( (String) ((JList)evt.getSource()).getSelectedValue() );
	}

    /**
     * Refreshes the captions when their properties change.
     */
    public void propertyChanged(String propertyName) {
        super.propertyChanged(propertyName);
        // Only the two caption properties rebuild a label; other property names are left to the
        // superclass.
        if ( propertyName.equals( "destinationCaption" ) ) {
            refreshDestinationCaption();
        } else if ( propertyName.equals( "listCaption" ) ) {
            refreshListCaption();
        }
    }

	
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent e) {
		// All three document callbacks copy the full current text, so the bean never holds a
		// partial edit.
		getSMD().setStartMenuDestination(destination.getText());
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent e) {
		getSMD().setStartMenuDestination(destination.getText());
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent e) {
		getSMD().setStartMenuDestination(destination.getText());
	}
	
    /**
     * Initializes the destination caption.
     */
	private void refreshDestinationCaption() {
		// The pane is emptied before the label is added again, so repeated refreshes do not stack
		// duplicate labels.
		destinationCaptionPane.removeAll();
		MnemonicString mString = new MnemonicString(resolveString(getSMD().getDestinationCaption()));
		String	caption = mString.toString();
		destinationCaption.setText(caption);

		if (mString.isMnemonicSpecified()) {
			// With a mnemonic, pressing its key moves focus to the destination field.
			destinationCaption.setDisplayedMnemonic(mString.getMnemonicChar());
			destinationCaption.setLabelFor(destination);
		} else {
			// Clearing the mnemonic and the target stops a previous caption's mnemonic from
			// lingering after the caption changes.
			destinationCaption.setDisplayedMnemonic(0);
			destinationCaption.setLabelFor(null);
		}

	    destinationCaptionPane.add(destinationCaption,
	    	com.installshield.wizard.awt.ColumnConstraints.createHorizontalFill());
	    destinationCaptionPane.add(Spacing.createVerticalSpacing(4));
		
        destinationCaption.validate();
        destinationCaption.repaint();
	}

    /**
     * Initializes the text field in which users specify the start menu destination.
     */
    private void refreshDestination() {
    	// resolveString expands any $P or $L expressions stored in the bean's value before it is
    	// shown.
    	destination.setText( resolveString( getSMD().getStartMenuDestination() ) );
    }
	
	
    /**
     * Initializes the list caption.
     */
	private void refreshListCaption() {
		listCaptionPane.removeAll();
		MnemonicString	mString = new MnemonicString(resolveString(getSMD().getListCaption()));
		String				caption;
		caption = mString.toString();
		listCaption.setText(caption);

		if (mString.isMnemonicSpecified()) {
			listCaption.setDisplayedMnemonic(mString.getMnemonicChar());
			// The target is null here when no directory list was built.
			listCaption.setLabelFor(list);
		} else {
			listCaption.setDisplayedMnemonic(0);
			listCaption.setLabelFor(null);
		}

	    listCaptionPane.add(listCaption,
	    	com.installshield.wizard.awt.ColumnConstraints.createHorizontalFill());
	    listCaptionPane.add(Spacing.createVerticalSpacing(4));
		
        listCaption.validate();
        listCaption.repaint();
	}

	
	/**
	 * Called by the builder to prepare this JavaBean for use.
	 */
	public void build(WizardBuilderSupport support) {
		try {
			// Adds the base panel class to the build, so the parent type of this view is available
			// at run time.
			support.putClass( getGSDefaultSwingWizardPanelImplClass().getName() );
		} catch ( IOException ioex ) {
			support.logEvent( this, "err", ioex );
		}
	} // build( WizardBuilderSupport support )

	/**
	 *	Loads the named class, turning a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass( String className ) {
		try {
			return Class.forName( className );
		} catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}


	static Class	gsDefaultSwingWizardPanelImplClass;

	Class getGSDefaultSwingWizardPanelImplClass()
	{
		// The class is loaded once and then cached in the static field for later calls.
		return ( gsDefaultSwingWizardPanelImplClass == null ? ( gsDefaultSwingWizardPanelImplClass = loadClass( "com.bellano.ishield.GSDefaultSwingWizardPanelImpl" ) ) : gsDefaultSwingWizardPanelImplClass );
	}
}
