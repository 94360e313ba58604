/*
 * Runs start-of-wizard setup for the Swing installer UI and starts a background computation of the
 * product's required bytes. The Next button becomes the root pane's default button and Back is
 * marked default-capable. On a Turkish locale with the Windows look and feel, XP styling is
 * switched off by reflection. The action then listens to the wizard frame's container tree so that
 * buttons added later are marked not default-capable.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Action for holding starting tasks.
 */
public class GSStartUp extends WizardAction implements ContainerListener {

    /**
     * A helper thread for counting the required bytes in a separate thread.
     */
    private static class RequiredBytesCounterThread extends java.lang.Thread {

        /**
         * The action whose service lookup and event logging the thread uses.
         */
        final private GSStartUp startUp;

        private RequiredBytesCounterThread(GSStartUp aStartUp) {
            super();
            startUp = aStartUp;
        }

        public void run() {
        	ProductService ps = null;
            try {
                // A failed lookup is only logged; ps stays null and the byte count is skipped.
                ps = (ProductService)startUp.getServices().getService("productService");
            } catch (ServiceException sex) {
                startUp.logEvent(this, "err", sex);
            }
            
            if (ps != null) {
            	try {
					// The byte total is computed and discarded; only the service call itself has
					// an effect here.
					ps.getRequiredBytes("/product.xml", ps.getProductTreeRoot("/product.xml")).getTotalBytes();
            	} catch (ServiceException sex) {
            		startUp.logEvent(this, "err", sex);
            	}
            }
        }
    }

    public void build(WizardBuilderSupport support) {
        try {
            // Registers the nested thread class with the builder, since execute instantiates it at
            // run time.
            support.putClass(RequiredBytesCounterThread.class.getName());
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }

    public void execute(WizardBeanEvent event) {
        if (getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
            // The navigation controller's buttons are used only when they are JButtons; other
            // component types are left alone.
            if (wizardUI.getNavigationController().next() instanceof JButton) {
                JButton jNextButton = (JButton)wizardUI.getNavigationController().next();
                jNextButton.getRootPane().setDefaultButton(jNextButton);
                jNextButton.setDefaultCapable(true);
            }
            if (wizardUI.getNavigationController().back() instanceof JButton) {
                JButton jBackButton = (JButton)wizardUI.getNavigationController().back();
                jBackButton.setDefaultCapable(true);
            }
        }

        // On a Turkish locale with the Windows look and feel, XP styles are
        // disabled and the wizard frame's UI is refreshed.
        if (getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
        	if (Locale.getDefault().getLanguage().equals("tr")) {
        		Class c = null;
        		// only for WindowsLookAndFeel or derivated
        		try { c = Class.forName("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"); } catch (Throwable t) {}
        		// If the Windows look-and-feel class cannot be loaded, c stays null and the block
        		// is skipped. Otherwise it runs only when the current look and feel is that class
        		// or a subclass of it.
        		if (c != null && c.isAssignableFrom(UIManager.getLookAndFeel().getClass())) {
                    try {
                        // invalidateStyle is reached by reflection on the internal XPStyle class
                        // and made accessible before it is invoked. swing.noxp is set first, and
                        // any failure in this block is silently ignored.
                        Method method = Class.forName("com.sun.java.swing.plaf.windows.XPStyle").getDeclaredMethod("invalidateStyle");
                        System.setProperty("swing.noxp", "true");
                        method.setAccessible(true);
                        method.invoke(null);
            			// Re-applies the look and feel to the whole frame so the disabled XP
            			// styling takes effect on existing components.
            			SwingUtilities.updateComponentTreeUI(wizardUI.getFrame());
                    } catch (Throwable t) {}
        		}
        	}
        }
        
        if (getWizard().getUI() instanceof SwingWizardUI) {
        	SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
        	if (wizardUI.getFrame() != null) {
        		// Attaches this listener to the frame and every nested container, so
        		// componentAdded sees additions anywhere in the tree.
        		addContainerListener(wizardUI.getFrame(), this, true);
        	}
        }
        
        Thread thread = new RequiredBytesCounterThread(this);
        // A daemon thread does not keep the JVM alive once the wizard's other threads have
        // finished.
        thread.setDaemon(true);
        thread.start();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ContainerListener#componentAdded(java.awt.event.ContainerEvent)
     */
    public void componentAdded(ContainerEvent event) {
        Component child = event.getChild();
        // A directly added button is made not default-capable. An added container is also covered:
        // it gets the listener for later additions, and the buttons it already holds are switched
        // off.
        if (child instanceof JButton)
        {
        	    ((JButton)child).setDefaultCapable(false);
        } else if (child instanceof Container) {
        	    Container container = (Container)child;
        	    addContainerListener(container, this, true);
        	    setChildButtonsDefaultCapable(container, false);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ContainerListener#componentRemoved(java.awt.event.ContainerEvent)
     */
    public void componentRemoved(ContainerEvent event) {
        Component child = event.getChild();
        if (child instanceof Container) {
        	    // Detaches from the removed subtree so it no longer reports additions to this
        	    // action.
        	    removeContainerListener((Container)child, this, true);
        }
    }

    private static void addContainerListener(Container container, ContainerListener listener, boolean recursive)
    {
    		container.addContainerListener(listener);
    		if (recursive) {
    			// Recursion descends only through children that are Containers, attaching the
    			// listener at every level.
    			for (int i = 0; i < container.getComponentCount(); i++) {
    				if (container.getComponent(i) instanceof Container) {
    					addContainerListener((Container)container.getComponent(i), listener, recursive);
    				}
    			}
    		}
    }

    private static void removeContainerListener(Container container, ContainerListener listener, boolean recursive)
    {
    		container.removeContainerListener(listener);
    		if (recursive) {
    			// Mirrors addContainerListener, removing the listener from the same containers.
    			for (int i = 0; i < container.getComponentCount(); i++) {
    				if (container.getComponent(i) instanceof Container) {
    					removeContainerListener((Container)container.getComponent(i), listener, recursive);
    				}
    			}
    		}
    	}

    /* 	Rekurzívan végigmegy a konténeren és az összes JButton komponensére beállítja,
    		hogy igen/nem lehet default capable. */
    private static void setChildButtonsDefaultCapable(Container container, boolean defaultCapable)
    {
    		// Buttons are not searched further, since recursion happens only on containers that
    		// are not JButtons.
    		for (int i = 0; i < container.getComponentCount(); i++) {
    			Component c = container.getComponent(i);
    			if (c instanceof JButton) {
    				((JButton)c).setDefaultCapable(defaultCapable);
    			} else if (c instanceof Container) {
				setChildButtonsDefaultCapable((Container)c, defaultCapable);
    			} 
    	    }
    }
}
