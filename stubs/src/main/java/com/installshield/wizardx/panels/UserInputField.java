package com.installshield.wizardx.panels;

import java.util.StringTokenizer;

/**
 * Stand-in for the installer framework's field of a user input panel. Its type is one of the
 * constants below (the numbers the project's panels test); its value is the text entered, or for
 * a field with choices the values of the selected choices joined with ", ".
 */
public class UserInputField {

    public static final int LABEL = 1;
    public static final int TEXT = 2;
    public static final int PASSWORD = 3;
    public static final int FILE = 4;
    public static final int DIRECTORY = 5;
    public static final int RADIO_BUTTONS = 6;
    public static final int CHECK_BOXES = 7;
    public static final int MULTI_LINE_TEXT = 8;
    public static final int LIST = 9;
    public static final int COMBO_BOX = 10;

    private String name = "";
    private String caption = "";
    private int type = TEXT;
    private String value = "";
    private String insets = "";
    private UserInputFieldChoice[] choices = new UserInputFieldChoice[0];
    private UserInputFieldValidator validator;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Sets the value; for a field with choices it also selects the choices whose values it lists.
     */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
        if (hasChoices()) {
            for (int i = 0; i < choices.length; i++) {
                choices[i].setSelected(false);
            }
            for (StringTokenizer t = new StringTokenizer(this.value, ","); t.hasMoreTokens();) {
                String v = t.nextToken().trim();
                for (int i = 0; i < choices.length; i++) {
                    if (choices[i].getValue().equals(v)) {
                        choices[i].setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Insets of the field on the panel: "top, left, bottom, right" in pixels.
     */
    public String getInsets() {
        return insets;
    }

    public void setInsets(String insets) {
        this.insets = insets;
    }

    public UserInputFieldChoice[] getChoices() {
        return choices;
    }

    public void setChoices(UserInputFieldChoice[] choices) {
        this.choices = choices == null ? new UserInputFieldChoice[0] : choices;
    }

    /**
     * Selects or clears the choice at index (every choice when index is -1; a radio button, list
     * or combo box keeps one selected choice) and updates the value.
     */
    public void setChoiceSelected(int index, boolean selected) {
        for (int i = 0; i < choices.length; i++) {
            if (i == index || index == -1) {
                choices[i].setSelected(selected);
            } else if (selected && type != CHECK_BOXES) {
                choices[i].setSelected(false);
            }
        }
        StringBuffer selectedValues = new StringBuffer();
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].isSelected()) {
                selectedValues.append(selectedValues.length() > 0 ? ", " : "").append(choices[i].getValue());
            }
        }
        value = selectedValues.toString();
    }

    public boolean hasChoices() {
        return type == RADIO_BUTTONS || type == CHECK_BOXES || type == LIST || type == COMBO_BOX;
    }

    public UserInputFieldValidator getValidator() {
        return validator;
    }

    public void setValidator(UserInputFieldValidator validator) {
        this.validator = validator;
    }
}
