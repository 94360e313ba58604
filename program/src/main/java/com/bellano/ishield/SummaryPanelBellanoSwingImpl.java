/*
 * Swing view for the summary panel that ends the wizard. initialize puts an HTML text area in the
 * content pane and keeps the navigation Back button, so it must run before entering. entering
 * fills the text with the resolved summary from the owning SummaryPanelBellano, disables Next and
 * turns the cancel button into a finish button. That switch also makes this panel the frame's
 * window listener, so closing the window logs the current bean, detaches the Mac authentication
 * service on macOS and exits with code 0. When the component is shown or hidden, the listener
 * moves between this panel and the wizard UI.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.swing.SwingText;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.JButton;

/**
 * This panel shows the final product summary.
 */
public class SummaryPanelBellanoSwingImpl extends GSDefaultSwingWizardPanelImpl implements WindowListener, ActionListener {

	private AWTWizardUI ui;
	private JButton backButton;
	/**
	 * Stays null until initialize runs, so entering depends on initialize having run first.
	 */
	private SwingText text = null;

	public void entered(WizardBeanEvent evt) {

		// Back stays disabled once the summary is showing, so the user cannot go back from it.
		backButton.setEnabled(false);

	}

	public void entering(WizardBeanEvent evt) {

		// The listener is added on each entering; actionPerformed removes it again after a Back
		// click.
		backButton.addActionListener(this);

		String mysummary = ((SummaryPanelBellano) getPanel()).getSummary();

		// The summary may hold resolver expressions, and they are resolved only when the text is
		// shown.
		text.setText( resolveString( mysummary ) );

		setNextButtonEnabled(false);
		setFinishButtonEnabled(true);

	}

	private void setNextButtonEnabled(boolean enable) {

		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wui = (SwingWizardUI)getPanel().getWizard().getUI();

			// Returns early when the navigation controller offers no Next component.
			if ( wui.getNavigationController().next() == null ) { return; }

			Component c = wui.getNavigationController().next();
			if ( c.isEnabled() != enable) {
				c.setEnabled(enable);
				c.repaint();
			}

		}

	}

	private void setFinishButtonEnabled(boolean enable) {

		// cancel type 2 shows the finish button, 1 the cancel button
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wui = (SwingWizardUI)getPanel().getWizard().getUI();

			// The cancel type changes only when it differs from the target: 2 when enable is true,
			// 1 otherwise.
			if ( wui.getNavigationController().getCancelType() != (enable ? 2 : 1) ) {
				wui.getNavigationController().setCancelType(enable ? 2 : 1);
			}
		}

		// The logic is inverted: enabling Finish makes this panel the close handler, and disabling
		// it gives close handling back to the wizard UI.
		setWindowListener(!enable);

    }

	private void setWindowListener(boolean original) {

		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wui = (SwingWizardUI)getPanel().getWizard().getUI();
			Frame f = wui.getFrame();
			if(f != null) {
				// Both listeners are removed before one is added, so repeated calls leave exactly
				// one of the two attached and never add a duplicate.
				f.removeWindowListener(wui);
				f.removeWindowListener(this);
				f.addWindowListener(original ? wui : this);
			}
		}

	}

	public void initialize(WizardBeanEvent evt) {
		super.initialize(evt);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(text = new SwingText("", SwingText.HTML, true), BorderLayout.CENTER);
		text.getAccessibleContext().setAccessibleName(resolveString(getPanel().getDescription()));

		ui = (AWTWizardUI)evt.getUserInterface();
		// The cast assumes the Back control is a JButton.
		backButton = (JButton)(ui.getNavigationController().back());

	}

	/**
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {

		backButton.removeActionListener(this);

	}

	/***************************************************************************
	 * The build method is responsible for adding beans to be associated
	 * with this wizard action bean in the builder environment.
	 */
	public void build(WizardBuilderSupport support) {

		try {
			support.putClass(GSDefaultSwingWizardPanelImpl.class.getName());
		}
		catch (IOException e) {
			support.logEvent(this, "err", e);
		}

	}

	/**
	 * Closing the window always exits with status 0, whatever state the wizard is in.
	 */
	public void windowClosing(WindowEvent e) {

		GSLogAll gslogall = null;
		WizardBean mywizard = getWizard().getWizardTree().findWizardBean("gslogall");
		if (mywizard != null) {
			gslogall = (GSLogAll) mywizard;
		}
		if (gslogall != null) {
			gslogall.log("Exiting from wizard: (id=" + this.getWizard().getCurrentBean().getBeanId() + ")");
		}

		//detach MacAuthenticationService if exist.
		if ( OS.isMacOSX() ) {
			this.detachAuth();
		}

		getPanel().getWizard().exit(0);
	}

	/**
	 * detach MacAuthenticationService if exists
	 */
	private void detachAuth() {

		// Without the "gslogall" bean the method returns at once, so the service is never
		// detached; that bean is also the context passed to the service lookup.
		WizardBean mywizard = getWizard().getWizardTree().findWizardBean("gslogall");
		if (mywizard == null) {
			return;
		}
		GSLogAll gslogall = null;
		if (mywizard != null) {
			gslogall = (GSLogAll) mywizard;
		}
		if (gslogall != null) {
			gslogall.log("SummaryPanelBellanoSwingImpl detach (id:" + this.getPanel().getBeanId() + ")");
		}

		//detach MacAuthenticationService if exist.
		GSMacAuthenticationService maService = null;
		try {
			// A lookup failure is ignored and handled the same as a missing service.
			maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, mywizard);
		}
		catch ( GSServiceException e ) {

		}

		if (maService == null) {
			return;
		}
		maService.detach(true);
	}

	public void componentHidden(ComponentEvent e) {

		// Once hidden, the frame goes back to the wizard UI's own close handling.
		this.setWindowListener(true);

	}


	public void componentMoved(ComponentEvent e) {

	}


	public void componentResized(ComponentEvent e) {

	}


	public void componentShown(ComponentEvent e) {

		// Once shown, this panel takes over window closing again.
		this.setWindowListener(false);

	}

	/**
	 * The other WindowListener callbacks do nothing; only windowClosing acts.
	 */
	public void windowActivated(WindowEvent e) {}

	public void windowClosed(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowOpened(WindowEvent e) {}

}
