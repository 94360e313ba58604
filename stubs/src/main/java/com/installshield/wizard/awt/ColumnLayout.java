package com.installshield.wizard.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the installer framework's column layout: the components one below the other, each
 * in its own row, placed as its ColumnConstraints say (left aligned when it has none).
 */
public class ColumnLayout implements LayoutManager2 {

    private final int gap;
    private final Map<Component, ColumnConstraints> constraints = new IdentityHashMap<Component, ColumnConstraints>();

    public ColumnLayout() {
        this(0);
    }

    public ColumnLayout(int gap) {
        this.gap = gap;
    }

    public void addLayoutComponent(Component comp, Object c) {
        if (c instanceof ColumnConstraints) {
            constraints.put(comp, (ColumnConstraints) c);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private int kind(Component comp) {
        ColumnConstraints c = constraints.get(comp);
        return c == null ? ColumnConstraints.LEFT : c.kind;
    }

    private Dimension size(Container parent, boolean preferred) {
        Insets in = parent.getInsets();
        int width = 0;
        int height = 0;
        int visible = 0;
        for (Component comp : parent.getComponents()) {
            if (comp.isVisible()) {
                Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
                width = Math.max(width, d.width);
                height += d.height;
                visible++;
            }
        }
        return new Dimension(width + in.left + in.right, height + Math.max(0, visible - 1) * gap + in.top + in.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right;
        int extra = parent.getHeight() - preferredLayoutSize(parent).height;
        int y = in.top;
        for (Component comp : parent.getComponents()) {
            if (!comp.isVisible()) {
                continue;
            }
            Dimension d = comp.getPreferredSize();
            int kind = kind(comp);
            int w = kind == ColumnConstraints.HORIZONTAL_FILL || kind == ColumnConstraints.BOTH_FILL ? width : Math.min(d.width, width);
            int h = kind == ColumnConstraints.BOTH_FILL && extra > 0 ? d.height + extra : d.height;
            int x = kind == ColumnConstraints.RIGHT ? in.left + width - w : in.left;
            comp.setBounds(x, y, w, h);
            y += h + gap;
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0f;
    }

    public void invalidateLayout(Container target) {
    }
}
