package com.installshield.wizard.awt;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Stand-in for the installer framework's spacing: an empty component of a fixed height.
 */
public class Spacing extends Component {

    private final Dimension size;

    private Spacing(int width, int height) {
        size = new Dimension(width, height);
    }

    public static Spacing createVerticalSpacing(int height) {
        return new Spacing(0, height);
    }

    public Dimension getPreferredSize() {
        return size;
    }

    public Dimension getMinimumSize() {
        return size;
    }
}
