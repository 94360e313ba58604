/*
 * Swing welcome panel that, once shown with navigation options set, disables Next, switches the
 * cancel type and takes over the frame's window listener from the wizard UI, so that closing the
 * window comes back to this class. Closing then detaches the Mac authentication service on Mac OS
 * X and exits the wizard with code 0. Component shown and hidden events move the window listener
 * between this panel and the wizard UI, and activated hyperlinks open in a browser. All button and
 * listener changes take effect only when the wizard runs a SwingWizardUI; with any other UI they
 * do nothing.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.util.BrowserLauncher;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.TextDisplayPanelSwingImpl;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class GSWelcomePanelSwingImpl extends TextDisplayPanelSwingImpl
									 implements 	ActionListener, 
											 		WindowListener, 
											 		ComponentListener,
											 		HyperlinkListener{
	/**
	 * @see com.installshield.wizard.WizardBean#build(WizardBuilderSupport support)
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);

		// Declares the registry service as needed at run time, alongside the parent class name
		// recorded below.
		support.putRequiredService("win32RegistryService");
		
		try {
			support.putClass(TextDisplayPanelSwingImpl.class.getName());
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Called by WizardUI when the panel is entered.
	 */
	public void		entering(WizardBeanEvent event) {
		// With navigation options of 0 the panel leaves the buttons and the window listener as
		// they are.
		if (getPanel().getNavigationOptions() == 0) {
			return;
		}
		
		setNextButtonEnabled(false);
		setFinishButtonEnabled(true);
	}

	/**
	 * Touches the Next button only if the navigation controller has one, and repaints only when
	 * its state actually changes.
	 */
	private void setNextButtonEnabled(boolean enable) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			if (wizardUI.getNavigationController().next() != null) {
				Component c = wizardUI.getNavigationController().next();
				if (c.isEnabled() != enable) {
					c.setEnabled(enable);
					c.repaint();
				}
			}
		}
	}

	/**
	 * Same pattern as setNextButtonEnabled, applied to the Back button.
	 */
	private void setBackButtonEnabled(boolean enable) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			if (wizardUI.getNavigationController().back() != null) {
				Component c = wizardUI.getNavigationController().back();
				if (c.isEnabled() != enable) {
					c.setEnabled(enable);
					c.repaint();
				}
			}
		}
	}

	private void setFinishButtonEnabled(boolean enable) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			// enable maps to cancel type 2 and disable to 1; the controller is updated only when
			// its current type differs.
			if (wizardUI.getNavigationController().getCancelType() != (enable ? 2 : 1)) {
				wizardUI.getNavigationController().setCancelType(enable ? 2 : 1);
			}
		}
		
		// Listener ownership follows the inverse of enable: enabling (true) hands window events to
		// this panel, disabling (false) gives them back to the wizard UI.
		setWindowListener(!enable);
	}
	
	private void setFinishButtonTextToQuit() {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			if (wizardUI.getNavigationController().cancel() != null) {
				Component c = wizardUI.getNavigationController().cancel();
				JButton cancelButton = (JButton) c;
				cancelButton.setText(resolveString("$L(GR_Strings, FinishButtonAsQuitButton.text)"));
			}
		}
	}
	
	private void setWindowListener(boolean original) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			Frame frame = wizardUI.getFrame();
			if (frame != null) {
				// Both candidates are removed first, so that whichever is added ends up as the
				// only one of the two registered, never both and never twice.
				frame.removeWindowListener(wizardUI);
				frame.removeWindowListener(this);
				frame.addWindowListener(original ? wizardUI : this);
			}
		}
	}
	
	/*
	 * @see ActionListener#actionPerformed(ActionEvent e)
	 */
	public void actionPerformed(ActionEvent e) {
		// Leaves Finish as the only way forward: Back and Next are disabled, and the cancel type
		// switches to 2 with window events routed here.
		setBackButtonEnabled(false);
		setNextButtonEnabled(false);
		setFinishButtonEnabled(true);
	}

	/*
	 * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(HyperlinkEvent e)
	 */
	public void hyperlinkUpdate(HyperlinkEvent event) {
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// Only ACTIVATED events open the link; hover enter and exit events are ignored.
			BrowserLauncher.openURL(event.getURL().toString(), getPanel().getServices());
		}
	}

	/*
	 * @see ComponentListener#componentHidden(ComponentEvent e)
	 */
	public void componentHidden(ComponentEvent e) {
		// Gives window events back to the wizard UI while the panel is hidden.
		setWindowListener(true);
	}

	/*
	 * @see ComponentListener#componentMoved(ComponentEvent e)
	 */
	public void componentMoved(ComponentEvent e) {
	}

	/*
	 * @see ComponentListener#componentResized(ComponentEvent e)
	 */
	public void componentResized(ComponentEvent e) {
	}

	/*
	 * @see ComponentListener#componentShown(ComponentEvent e)
	 */
	public void componentShown(ComponentEvent e) {
		// Routes window events to this panel while it is visible.
		setWindowListener(false);
	}

	/*
	 * @see WindowListener#windowActivated(WindowEvent e)
	 */
	public void windowActivated(WindowEvent e) {
	}

	/*
	 * @see WindowListener#windowClosed(WindowEvent e)
	 */
	public void windowClosed(WindowEvent e) {
	}

	/*
	 * @see WindowListener#windowClosing(WindowEvent e)
	 */
	public void windowClosing(WindowEvent e) {
		// The Mac authentication service is detached before any exit, so it happens even when
		// navigation options are 0 and the wizard is not exited here.
		if (OS.isMacOSX()) {
			detachAuth();
		}
		if (getPanel().getNavigationOptions() != 0) {
				getPanel().getWizard().exit(0);
		}
	}

	private void detachAuth() {
		// Without the log bean the method returns at once, so the authentication service is not
		// detached in that case.
		WizardBean wizardBean = getWizard().getWizardTree().findWizardBean("gslogall");
		if (wizardBean == null) {
			return;
		}
		GSLogAll gsLogAll = null;
		if (wizardBean != null) {
			gsLogAll = (GSLogAll) wizardBean;
		}
		
		if (gsLogAll != null) {
			gsLogAll.log("GSWelcomePanelSwingImpl detach (id:" + getPanel().getBeanId() + ")");
		}
		
		GSMacAuthenticationService maService = null;
		try {
			// The service is looked up with the log bean as its context; a lookup failure is
			// swallowed and ends up in the null check below.
			maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wizardBean);
		} catch (GSServiceException gssex) {
		}
		if (maService == null){
			return;
		}
		// detach is called with true.
		maService.detach(true);
	}
	
	/*
	 * @see WindowListener#windowDeactivated(WindowEvent e)
	 */
	public void windowDeactivated(WindowEvent e) {
	}

	/*
	 * @see WindowListener#windowDeiconified(WindowEvent e)
	 */
	public void windowDeiconified(WindowEvent e) {
	}

	/*
	 * @see WindowListener#windowIconified(WindowEvent e)
	 */
	public void windowIconified(WindowEvent e) {
	}

	/*
	 * @see WindowListener#windowOpened(WindowEvent e)
	 */
	public void windowOpened(WindowEvent e) {
	}

}
