/*
 * Serves as a closing wizard panel that shows text and, on entry, disables Next and switches the
 * cancel control to finish mode. While it is set up this way, the panel takes the place of the
 * wizard UI as the frame's window listener. Closing the window then runs windowClosing, which on
 * macOS first drops authentication through the service tied to the "gslogall" bean and then exits
 * the wizard with status 0. setWindowListener swaps the listeners back when the panel is hidden
 * and in again when it is shown. Activated hyperlinks open in a browser through the panel's
 * services.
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

public class GSWelcomePanelSwingImpl extends TextDisplayPanelSwingImpl implements ActionListener, WindowListener, ComponentListener, HyperlinkListener
{
	public void build(WizardBuilderSupport support)
	{
	    super.build(support);

		// Asks the build to include the registry service; a failure to add the base panel class is
		// only logged, so the build goes on.
		support.putRequiredService("win32RegistryService");
	    try
        {
            support.putClass(TextDisplayPanelSwingImpl.class.getName());
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
	}

	public void entering(WizardBeanEvent evt)
	{
		// next:off - finish:on
		setNextButtonEnabled(false);
		setFinishButtonEnabled(true);
	}

	private void setNextButtonEnabled(boolean enable)
	{
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
		{
	    	SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
	    	// next() returns null when the navigation has no Next control; the state is changed
	    	// and repainted only when it differs from the request.
	    	if (wizardUI.getNavigationController().next() != null)
	    	{
	    		Component c = wizardUI.getNavigationController().next();
	    		if (c.isEnabled() != enable)
			    {
	    			c.setEnabled(enable);
	    			c.repaint();
	    		}
	    	}
	    }
	}

	private void setBackButtonEnabled(boolean enable)
	{
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
		{
	    	SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
	    	if (wizardUI.getNavigationController().back() != null)
	    	{
	    		Component c = wizardUI.getNavigationController().back();
	    		if (c.isEnabled() != enable)
			    {
	    			c.setEnabled(enable);
	    			c.repaint();
	    		}
	    	}
	    }
	}

	private void setFinishButtonEnabled(boolean enable)
	{
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
		{
	    	SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
	    	// cancel type: 2 when enabled, 1 otherwise
    		if (wizardUI.getNavigationController().getCancelType() != (enable ? 2 : 1))
		    {
				wizardUI.getNavigationController().setCancelType(enable ? 2 : 1);
	    	}
		}
    		
	    // The argument is inverted: enabling finish (true) installs this panel as the frame's
	    // proxy listener (false), and disabling it restores the wizard UI's own listener.
	    setWindowListener(!enable);
	}

	private void setFinishButtonTextToQuit()
	{
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
		{
	    	SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
	    	if (wizardUI.getNavigationController().cancel() != null)
	    	{
	    		Component c = wizardUI.getNavigationController().cancel();
				// The cancel component must be a JButton for this cast and the relabel to work.
				JButton cancelButton = (JButton) c;
				cancelButton.setText(resolveString("$L(GR_Strings, FinishButtonAsQuitButton.text)"));
	    	}
		}
	}

	private void setWindowListener(boolean original)
	{
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
		{
	    	SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();

	    	// delete listeners anyway:
    		Frame frame = wizardUI.getFrame();
    		if (frame != null)
		    {
    			// Both listeners are removed before one is added, so repeated calls leave the
    			// frame with exactly one of them and never a duplicate. With no frame, nothing
    			// changes.
    			frame.removeWindowListener(wizardUI);
	   			frame.removeWindowListener(this);

				// original (true) or own proxy (false == ready)
    	   		frame.addWindowListener(original ? (WindowListener)wizardUI : this);
    		}
    	}
	}

	public void actionPerformed(ActionEvent e)
	{
		// back:off - next:off - finish:on
		setBackButtonEnabled(false);
		setNextButtonEnabled(false);
		setFinishButtonEnabled(true);
	}

    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            // Only clicks (ACTIVATED) open the link; hover enter and exit events are ignored.
            BrowserLauncher.openURL(event.getURL().toString(), getPanel().getServices());
        }
    }

	public void componentHidden(ComponentEvent e)
	{
		setWindowListener(true);
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentResized(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e)
	{
		setWindowListener(false);
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		if (OS.isMacOSX())
		{
			detachAuth();
		}
		// Exits with status 0 on every OS; the macOS detach runs first so authentication is
		// dropped before the wizard ends.
		getPanel().getWizard().exit(0);
	}

	private void detachAuth()
	{
		// drop any authentication...
		WizardBean wizardBean = getWizard().getWizardTree().findWizardBean("gslogall");
		if (wizardBean == null)
		{
		    // Without the "gslogall" bean there is no log and no detach, since the bean is also
		    // the context for the service lookup.
		    return;
		}

		GSLogAll gsLogAll = null;
		if (wizardBean != null)
		{
			gsLogAll = ((GSLogAll)wizardBean);
		}

		if (gsLogAll != null)
		{
			gsLogAll.log("GSWelcomePanelSwingImpl detach (id:"+getPanel().getBeanId()+")");
		}

	    GSMacAuthenticationService maService = null;
		try
		{
		    // A failed lookup is swallowed and treated the same as a missing service.
		    maService = (GSMacAuthenticationService)(Object)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wizardBean);
		}
		catch (GSServiceException gssex)
		{
		}

		if (maService == null)
		{
		    return;
		}

		maService.detach(true);
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}
}
