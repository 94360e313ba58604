package com.bellano.ishield;

import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

/**
 * Base of the project's Swing panel implementations. On panels whose content scrolls, a control
 * that gets the keyboard focus is scrolled into view (see registerFocusListener).
 */
public class GSDefaultSwingWizardPanelImpl extends DefaultSwingWizardPanelImpl implements FocusListener
{
	/**
	 * Adds listener to every component inside container, at any depth. Implementations pass
	 * themselves and the view of their scroll pane.
	 */
	protected void registerFocusListener(FocusListener listener, Container container)
	{
		for (int i = 0; i < container.getComponentCount(); i++)
		{
			Component c = container.getComponent(i);
			c.addFocusListener(listener);
			if (c instanceof Container)
			{
				registerFocusListener(listener, (Container)c);
			}
		}
	}

	/**
	 * Scrolls the focused component into view when its parent sits in a scroll pane.
	 */
	public void focusGained(FocusEvent e)
	{
		Component c = e.getComponent();
		if (c.getParent() instanceof JComponent)
		{
			((JComponent)c.getParent()).scrollRectToVisible(c.getBounds());
		}
	}

	public void focusLost(FocusEvent e)
	{
	}
}
