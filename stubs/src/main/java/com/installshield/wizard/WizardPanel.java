package com.installshield.wizard;

import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

/**
 * Stand-in for the installer framework's wizard panel: a bean the wizard shows. Its Swing view is
 * the class named like the panel's class (or the nearest parent class that has one) with
 * "SwingImpl" appended. Navigation options are flags of the buttons turned off: 1 Next, 2 Cancel,
 * 4 Back.
 */
public class WizardPanel extends WizardBean {

    private String description = "";
    private int navigationOptions;
    private boolean entered;
    private DefaultSwingWizardPanelImpl swingImpl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        propertyChanged("description");
    }

    public int getNavigationOptions() {
        return navigationOptions;
    }

    public void setNavigationOptions(int navigationOptions) {
        this.navigationOptions = navigationOptions;
    }

    /**
     * True while the panel is shown: from its view's entered until its view's exited.
     */
    public boolean isEntered() {
        return entered;
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    public boolean queryEnter(WizardBeanEvent event) {
        return true;
    }

    public boolean queryExit(WizardBeanEvent event) {
        return true;
    }

    public void exited(WizardBeanEvent event) {
    }

    /**
     * Runs when the panel is left forward.
     */
    public void execute(WizardBeanEvent event) {
    }

    /**
     * Tells the Swing view (if there is one and it was initialized) that a property changed; a
     * view not shown yet reads the properties when it is initialized.
     */
    public void propertyChanged(String propertyName) {
        if (swingImpl != null && swingImpl.isInitialized()) {
            swingImpl.propertyChanged(propertyName);
        }
    }

    /**
     * The panel's Swing view, created on first use; null when the panel has none.
     */
    public DefaultSwingWizardPanelImpl getSwingImpl() {
        if (swingImpl == null) {
            for (Class<?> c = getClass(); c != WizardBean.class; c = c.getSuperclass()) {
                try {
                    Class<?> impl = Class.forName(c.getName() + "SwingImpl", true, c.getClassLoader());
                    DefaultSwingWizardPanelImpl created = (DefaultSwingWizardPanelImpl) impl.newInstance();
                    created.setPanel(this);
                    swingImpl = created;
                    break;
                } catch (ClassNotFoundException e) {
                    // no view for this class: try its parent
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create the view of " + getBeanId() + ": " + e, e);
                }
            }
        }
        return swingImpl;
    }
}
