package com.installshield.wizard.awt;

import com.installshield.util.FontDef;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardUI;

import java.awt.Component;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * Stand-in for the installer framework's windowed user interface: it belongs to a wizard and has
 * a navigation controller with the Back, Next and Cancel buttons.
 */
public abstract class AWTWizardUI implements WizardUI {

    /**
     * The navigation buttons. The cancel type is 1 for Cancel, 2 for Finish.
     */
    public interface NavigationController {

        Component back();

        Component next();

        Component cancel();

        int getCancelType();

        void setCancelType(int cancelType);
    }

    private Wizard wizard;
    private NavigationController navigationController;

    public Wizard getWizard() {
        return wizard;
    }

    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    public NavigationController getNavigationController() {
        if (navigationController == null) {
            navigationController = createNavigationController();
        }
        return navigationController;
    }

    protected abstract NavigationController createNavigationController();

    /**
     * The font of the wizard's texts: the setting wizard.font (as Font.decode reads it, e.g.
     * "Serif-BOLD-14") when given, else the look and feel's label font.
     */
    public FontDef getDefaultFont() {
        String setting = System.getProperty("wizard.font");
        Font font = setting != null ? Font.decode(setting) : UIManager.getFont("Label.font");
        return font == null ? new FontDef("Dialog", Font.PLAIN, 12) : new FontDef(font.getName(), font.getStyle(), font.getSize());
    }
}
