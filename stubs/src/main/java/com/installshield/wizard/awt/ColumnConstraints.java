package com.installshield.wizard.awt;

/**
 * Stand-in for the installer framework's column layout constraints: how a component sits in its
 * row of a ColumnLayout.
 */
public class ColumnConstraints {

    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int HORIZONTAL_FILL = 2;
    static final int BOTH_FILL = 3;

    final int kind;

    private ColumnConstraints(int kind) {
        this.kind = kind;
    }

    public static ColumnConstraints createLeftAlign() {
        return new ColumnConstraints(LEFT);
    }

    public static ColumnConstraints createRightAlign() {
        return new ColumnConstraints(RIGHT);
    }

    public static ColumnConstraints createHorizontalFill() {
        return new ColumnConstraints(HORIZONTAL_FILL);
    }

    /**
     * Full width, and the height left over by the other rows.
     */
    public static ColumnConstraints createBothFill() {
        return new ColumnConstraints(BOTH_FILL);
    }
}
