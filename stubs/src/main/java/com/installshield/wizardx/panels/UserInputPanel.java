package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import javax.swing.JComponent;

/**
 * Stand-in for the installer framework's user input panel: a list of fields (labels, text, file
 * and folder paths, choices) the user fills in. Leaving it forward runs the fields' validators.
 */
public class UserInputPanel extends WizardPanel {

    private UserInputField[] fields = new UserInputField[0];

    public UserInputField[] getFields() {
        return fields;
    }

    public void setFields(UserInputField[] fields) {
        this.fields = fields == null ? new UserInputField[0] : fields;
        propertyChanged("fields");
    }

    public boolean queryExit(WizardBeanEvent event) {
        DefaultSwingWizardPanelImpl view = getSwingImpl();
        for (int i = 0; i < fields.length; i++) {
            UserInputFieldValidator validator = fields[i].getValidator();
            if (validator != null) {
                JComponent component = view instanceof UserInputPanelSwingImpl ? ((UserInputPanelSwingImpl) view).getComponentForField(fields[i]) : null;
                validator.setContext(fields[i], this, event.getUserInterface(), component);
                if (!validator.validate()) {
                    return false;
                }
            }
        }
        return super.queryExit(event);
    }
}
