package com.installshield.wizardx.panels;

/**
 * Stand-in for the installer framework's choice of a user input field (check box, radio button,
 * list or combo box entry): the text shown, the value it stands for, and whether it is selected.
 */
public class UserInputFieldChoice {

    private String displayName = "";
    private String value = "";
    private boolean selected;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
