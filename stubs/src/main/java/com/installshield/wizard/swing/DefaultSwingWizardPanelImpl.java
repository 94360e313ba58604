package com.installshield.wizard.swing;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for the installer framework's Swing view of a panel: the panel's description on top
 * and a content pane the view fills. The user interface calls initialize once, then entering,
 * entered, exiting and exited each time the panel is shown and left.
 */
public class DefaultSwingWizardPanelImpl extends JPanel {

    private WizardPanel panel;
    private final JLabel title = new JLabel();
    private final JPanel contentPane = new JPanel();
    boolean initialized;

    public DefaultSwingWizardPanelImpl() {
        super(new BorderLayout());
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        add(title, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
    }

    DefaultSwingWizardPanelImpl(WizardPanel panel) {
        this();
        setPanel(panel);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public WizardPanel getPanel() {
        return panel;
    }

    public void setPanel(WizardPanel panel) {
        this.panel = panel;
    }

    public Wizard getWizard() {
        return panel.getWizard();
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    protected String resolveString(String s) {
        return panel.resolveString(s);
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }

    public void build(WizardBuilderSupport support) {
    }

    public void initialize(WizardBeanEvent event) {
        title.setText(resolveString(panel.getDescription()));
    }

    public void entering(WizardBeanEvent event) {
    }

    public void entered(WizardBeanEvent event) {
    }

    public void exiting(WizardBeanEvent event) {
    }

    public void exited(WizardBeanEvent event) {
    }

    /**
     * Makes text the panel's description, shown on top of the view.
     */
    public void setDescription(String description) {
        panel.setDescription(description);
    }

    public void propertyChanged(String propertyName) {
        if ("description".equals(propertyName)) {
            title.setText(resolveString(panel.getDescription()));
        }
    }

    /**
     * Shows what the wizard is busy with in place of the description.
     */
    void setBusy(String message) {
        title.setText(message);
    }
}
