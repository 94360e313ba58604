package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;

/**
 * Encapsulates a shortcut.
 */
public class ShortcutBellano implements PropertyAccessible {

    /**
     * Intended values for propertyType. setPropertyType accepts any int and does not check against
     * these.
     */
    public static final int DESKTOP = 1;
    public static final int QUICKLAUNCH = 2;


    /**
     * Constructor for a ShortcutBellano.  This assigns a unique ID to the
     * shortcut.
     */
    public ShortcutBellano() {
        // Goes through setId so the generated id gets the same non-empty check. displayName keeps
        // its "" initializer here, so toString returns "" until setDisplayName is called.
        setId(nextId());
        iconSource = "";
        iconTarget = "";
        visible = true;
        selected = true;
        command = "";
        parameters = "";
        condition = "";
        propertyType = DESKTOP;
    }


    /**
     * Constructor for a ShortcutBellano.  This assigns a unique ID to the
     * shortcut.
     * @param displayName the shortcut display name.
     * @param description the shortcut description.
     * @param iconSource the shortcut icon source.
     * @param iconTarget the shortcut icon target.
     */
    public ShortcutBellano(String displayName, String description, String iconSource,
                    String iconTarget, String command, String parameters, String condition) {
        // nextId() is evaluated before the delegated constructor runs. If setDisplayName then
        // throws, that counter value is still used up.
        this(nextId(), displayName, description, iconSource, iconTarget,
                command, parameters, condition);
    }


    /**
     * Constructor for a ShortcutBellano.
     * @param id a specific ID for the shortcut.
     * @param displayName the shortcut display name.
     * @param description the shortcut description.
     * @param iconSource the shortcut icon source.
     * @param iconTarget the shortcut icon target.
    */
    public ShortcutBellano(String id, String displayName, String description, String iconSource,
            String iconTarget, String command, String parameters, String condition) {
        // Only id and displayName are validated; an IllegalArgumentException is thrown for null or
        // empty. The other strings are stored as given, null included.
        setId(id);
        setDisplayName(displayName);
        setDescription(description);
        setIconSource(iconSource);
        setIconTarget(iconTarget);
        setVisible(true);
        setSelected(true);
        setCommand(command);
        setParameters(parameters);
        setCondition(condition);
        propertyType = DESKTOP;
    }


    /**
     * Compares the shortcut ID to determine equality.
     */
    public boolean equals(Object obj) {
        // Equality uses only the id, so two shortcuts with the same id but different names are
        // equal. Keep this in step with hashCode.
        if (obj instanceof ShortcutBellano) {
            return (((ShortcutBellano)obj).getId().equals(getId()));
        }
        else {
            return false;
        }
    }


    /**
     * Returns the shortcut description.
     * @return the shortcut description.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Returns the shortcut display name.
     * @return the shortcut display name.
     */
    public String getDisplayName() {
        return displayName;
    }


    /**
     * Returns the unique shortcut ID.
     * @return the unique shortcut ID.
     */
    public String getId() {
        return id;
    }


    /**
     * Returns the hashcode, which is calculated using the shortcut ID.
     * @return the hashcode for the shortcut.
     */
    public int hashCode() {
        // Hashes the same field equals compares, so equal shortcuts share a hash code.
        return (id != null ? id.hashCode() : 0);
    }


    /**
     * The first call returns "shortcut_Bellano1" and leaves the counter at 2. Ids are unique
     * only among generated ones; an id passed explicitly can still collide.
     */
    private static String nextId() {
        return ("shortcut_Bellano" + nextId++);
    }


    /**
     * Sets the shortcut description.
     * @param s the shortcut description.
     */
    public void setDescription(String s) {
        description = s;
    }


    /**
     * Sets the shortcut display name.
     * @param s the shortcut display name.
     */
    public void setDisplayName(String s) {
        if (s == null || s.length() <= 0) {
            throw new IllegalArgumentException("displayName can not be null or empty");
        }
        displayName = s;
    }


    public void setId(String s) {
        if (s == null || s.length() <= 0) {
            throw new IllegalArgumentException("id can not be null or empty");
        }
        id = s;
    }


    /**
     * Sets the shortcut icon source.
     * @param s the shortcut icon source.
     */
    public void setIconSource(String s) {
        iconSource = s;
    }


    /**
     * Returns the shortcut icon source.
     * @return the shortcut icon source.
     */
    public String getIconSource() {
        return iconSource;
    }


    /**
     * Sets the shortcut icon target.
     * @param s the shortcut icon target.
     */
    public void setIconTarget(String s) {
        iconTarget = s;
    }


    /**
     * Returns the shortcut icon target.
     * @return the shortcut icon target.
     */
    public String getIconTarget() {
        return iconTarget;
    }


    /**
     * The display name for the shortcut.
     * @return the display name for the shortcut.
     */
    public String toString() {
        // Shows the raw display name. The panel resolves it through resolveString before
        // displaying it.
        return getDisplayName();
    }


    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParameters() {
        return parameters;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setPropertyType(int propertyType) {
        this.propertyType = propertyType;
    }

    public int getPropertyType() {
        return propertyType;
    }


    /**
     * Shared by every instance and starting at 1, so generated ids number from 1 upward.
     */
    private static int nextId = 1;

    private String id = "";
    private String displayName = "";
    private String description = "";
    private String iconSource = "";
    private String iconTarget = "";
    private boolean visible;
    private boolean selected;
    private String command = "";
    private String parameters = "";
    private String condition = "";
    private int propertyType;
}
