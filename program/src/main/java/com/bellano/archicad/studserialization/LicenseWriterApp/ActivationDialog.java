/*
 * Shows a non-resizable window that displays the licensee name and the current serial number as
 * read-only text, takes a new serial number through a LicenseKeyPanel, and passes it to an
 * ActivationCallback. The constructor stores the values and lays out every component, so the
 * caller supplies them up front and then calls display(). When PerformActivate returns 0, the
 * window hides and ActivationFinished(true) is reported; other results keep it open with an error
 * message. Quitting, by button or by closing the window, reports ActivationFinished(false). All
 * texts come from a shared, lazily loaded resource bundle.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

import com.bellano.swing.JMultiLineLabel;
import com.bellano.swing.SwingUtilities;
import com.bellano.ui.LinkLabel;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Frame that prompts for a new serial number to reactivate the license.
 */
public class ActivationDialog extends JFrame implements ActionListener {
	/**
	 * Holds the last reported outcome; it is set just before each ActivationFinished call, so it
	 * matches what the callback was told.
	 */
	boolean 		activated = false;
	long 			activationId;
	String 			oldSerialNumber;
	String 			username;
	/**
	 * Receives both the activation attempt and the final result; it is used without a null check
	 * on every button action.
	 */
	ActivationCallback callback;
	LicenseKeyPanel     licenseKeyPanel;
	
	public ActivationDialog(
			long  activationId
			,String username
			,String userSerial
			,ActivationCallback callback
			) {
		super();
		this.activationId 			= activationId;
		this.oldSerialNumber       = userSerial;
		this.username       		= username;
		this.callback         = callback;
		buildLayout();
	}
	public void display() {
			// resize the window to its preferred size before showing it
			setSize (getPreferredSize());
			// Centered after sizing, so the position is computed from the final window size.
			SwingUtilities.center (this);
			setVisible(true);
	}
	
	/**
	 * Shared by all instances; it stays null if the bundle could not be loaded, so the next
	 * getMessages call tries again.
	 */
	static ResourceBundle messageBundle = null;

	/**
	 * Synchronized so that concurrent first calls load the bundle only once. A missing bundle
	 * prints its stack trace and the method returns null.
	 */
	public static synchronized ResourceBundle getMessages() {
		if (messageBundle == null) {
			try {
				messageBundle = PropertyResourceBundle.getBundle("com.bellano.archicad.studserialization.LicenseWriterApp.Main");
			} catch (MissingResourceException ex) {
				ex.printStackTrace ();
			} 
		}
		return messageBundle;
	}

    /**
     * Throws MissingResourceException if the key is absent from the bundle.
     */
    String getMessage( String key ) {
        return getMessages().getString(key);
    }

	private void buildLayout () {
		setResizable(false);
		setTitle(getMessage("ReactivateDialog.Title"));
		JButton closeButton = new JButton(getMessage("ReactivateDialog.Reactivate"));
		JButton quitButton = new JButton(getMessage("ReactivateDialog.Close"));

		final int    SPACING     = 15;  
		// Half of SPACING: 15>>1 is 7, used between the lower rows of the intro panel.
		final int    SUBSPACING  = SPACING>>1;
		final int    BORDERMARGIN= 10;

		// Content-pane columns: 20-pixel margins (BORDERMARGIN<<1) around two FILL columns, which
		// keep the PREFERRED middle column, used for the buttons, centered.
		double[] vertColSpec  = {
				BORDERMARGIN<<1,TableLayout.FILL,TableLayout.PREFERRED,TableLayout.FILL,BORDERMARGIN<<1,
		};
		// Content-pane rows: intro at row 1, inputs at row 3, separator at row 5 and buttons at
		// row 7, with 15-pixel gaps and 10-pixel outer margins.
		double[] horizRowSpec = {
				 BORDERMARGIN
				,TableLayout.PREFERRED
				,SPACING
				,TableLayout.PREFERRED
				,SPACING
				,TableLayout.PREFERRED
				,SPACING
				,TableLayout.PREFERRED
				,BORDERMARGIN
		};

		//
		// Text input panel
		//

		JPanel textInputPanel = new JPanel();        
			
		// Cells are addressed as "column,row": labels go in column 0 and values in column 2, on
		// rows 0, 2 and 4, while the odd indices are spacers.
		textInputPanel.setLayout(new TableLayout(
			new double[] {
				// vertical columns
				TableLayout.PREFERRED // labels
				,SPACING 
				,TableLayout.PREFERRED // text boxes
			},new double[] {
				//horizontal rows
				TableLayout.PREFERRED // first
				,SPACING
				,TableLayout.PREFERRED // second
				,SPACING
				,TableLayout.PREFERRED // third
			}
		));

		//and put SN field in it
		JLabel lUsername = new JLabel(getMessage("ReactivateDialog.NewSerialLabel"));
        // fieldLength comes first, then fieldCount, so this is four fields of five characters and
        // getLicenseKey yields 20 characters.
        licenseKeyPanel = new LicenseKeyPanel(5,4);
		textInputPanel.add(lUsername,"0,4");
		textInputPanel.add(licenseKeyPanel,"2,4");

		JLabel lUserFullName = new JLabel(getMessage("ReactivateDialog.UsernameLabel"));
		// Made read-only and transparent so the name reads as display text rather than as an
		// input.
		JTextField txtUserName = new JTextField(username);
		txtUserName.setEditable(false);
		txtUserName.setOpaque(false);
		textInputPanel.add(lUserFullName,"0,0");
		textInputPanel.add(txtUserName,"2,0");

		JLabel lConcurrentSerial = new JLabel(getMessage("ReactivateDialog.OldSerialLabel"));
		JTextField txtConcurrentSerial = new JTextField(oldSerialNumber);
		txtConcurrentSerial.setEditable(false);
		txtConcurrentSerial.setOpaque(false);
		textInputPanel.add(lConcurrentSerial,"0,2");
		textInputPanel.add(txtConcurrentSerial,"2,2");

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout ( new GridLayout (1,2,SPACING<<1,0));
		buttonPanel.add (quitButton   );
		buttonPanel.add (closeButton);
		closeButton.setDefaultCapable(true);
		quitButton.addActionListener(this);
		quitButton.setActionCommand("quit");
		closeButton.addActionListener(this);
		// The action commands, not the button objects, select the branch in actionPerformed, so
		// these strings must match the ones compared there.
		closeButton.setActionCommand("reactivate");
		// Closing the window is the same as the quit button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Routes closing through the quit branch so the callback learns of the failure; in
				// Main that ends the process.
				actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "quit"));
			}
		});

		//
		// The labels
		//

		JPanel intro = new JPanel();        
		intro.setLayout(new FlowLayout());
		intro.add(new JLabel(getMessage("ReactivateDialog.UsernameLabel")));

		// add subpanels to frame
		JPanel intropanel = new JPanel ();
		intropanel.setLayout (new TableLayout (new double [] {TableLayout.FILL}, new double [] {TableLayout.PREFERRED,SPACING,TableLayout.PREFERRED,SUBSPACING,TableLayout.PREFERRED,SUBSPACING,TableLayout.PREFERRED}));
		JLabel welcome = new JLabel (getMessage("ReactivateDialog.Welcome"));
		Font newFont = welcome.getFont().deriveFont (Font.BOLD);
		welcome.setFont (newFont);
		intropanel.add (welcome,"0,0");
		JMultiLineLabel longText = new JMultiLineLabel (getMessage( "ReactivateDialog.Longtext" ));

		intropanel.add (longText,"0, 2");
		LinkLabel registrationUrl = new LinkLabel (
			"https://registration.example/registration.aspx?sn="+oldSerialNumber
			, "https://registration.example/registration.aspx?sn="+oldSerialNumber
		);
		intropanel.add (registrationUrl,"0,4");
		JMultiLineLabel longText2 = new JMultiLineLabel (getMessage( "ReactivateDialog.Longtext2" ));

		intropanel.add (longText2,"0,6");

		// Constraints such as "1, 1,3,1" span columns 1 to 3 of one row, so the intro, the inputs
		// and the separator use the full inner width.
		getContentPane().setLayout(new TableLayout(vertColSpec,horizRowSpec));
		getContentPane().add(intropanel ,"1, 1,3,1");
		getContentPane().add(textInputPanel,"1, 3,3,3");
		
		JSeparator separatorPanel = new JSeparator();
		getContentPane().add(separatorPanel,"1, 5,3,5");
		getContentPane().add(buttonPanel,"2, 7");
		// pack sizes the frame to its contents; display later sets the size again from the
		// preferred size.
		this.pack();
	}

	
	/**
	 * Dispatches on the action command only; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getActionCommand().equals("quit")) {
			this.setVisible(false);
			activated = false;
			callback.ActivationFinished(activated);
		} else if (evt.getActionCommand().equals("reactivate")) {
			// Passes the key exactly as the panel assembles it, with unfilled positions padded by
			// spaces.
			long rv = callback.PerformActivate(licenseKeyPanel.getLicenseKey());
			// Result codes: 0 means the license was written and 2 means the license file could not
			// be written; any other value is reported as an invalid serial. In the last two cases
			// the dialog stays open for another try.
			if (rv==0){
				// all OK
				JOptionPane.showMessageDialog(this,getMessage("SerialNumberThankYou.Message"),getMessage("ReactivateDialog.Title"),JOptionPane.INFORMATION_MESSAGE);
				// Hidden before the callback because the callback may end the process, as Main's
				// does.
				this.setVisible(false);
				activated = true;
				callback.ActivationFinished(activated);
			} else if (rv==2){
				JOptionPane.showMessageDialog(this,getMessage("CannotWriteLicenseFile.Message"),getMessage("ReactivateDialog.Title"),JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this,getMessage("SerialNumberInvalid.Message"),getMessage("ReactivateDialog.Title"),JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
