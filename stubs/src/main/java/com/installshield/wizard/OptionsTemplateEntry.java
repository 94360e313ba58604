package com.installshield.wizard;

/**
 * Stand-in for the installer framework's options file entry: a title, its documentation and the
 * option line a bean offers for an options (response) file.
 */
public class OptionsTemplateEntry {

    private final String title;
    private final String documentation;
    private final String value;

    public OptionsTemplateEntry(String title, String documentation, String value) {
        this.title = title;
        this.documentation = documentation;
        this.value = value;
    }

    public String toString() {
        return "### " + title + "\n# " + documentation + "\n" + value;
    }
}
