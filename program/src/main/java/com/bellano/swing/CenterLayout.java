package com.bellano.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a container at their preferred size, centred in the container's
 * inner bounds. Used with a single child, e.g. a button row centred in a dialog.
 */
public class CenterLayout implements LayoutManager {

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	// A child larger than the inner bounds is shrunk to them, so it never spills over the insets.
	public void layoutContainer(Container parent) {
		synchronized(parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - (insets.left + insets.right);
			int height = parent.getHeight() - (insets.top + insets.bottom);

			int i, l;
			l = parent.getComponentCount();
			for(i = 0; i < l; i++) {
				Component c = parent.getComponent(i);
				Dimension size = c.getPreferredSize();
				int w = Math.min(size.width, width);
				int h = Math.min(size.height, height);
				c.setBounds(insets.left + (width - w) / 2, insets.top + (height - h) / 2, w, h);
			}
		}
	}

	// The largest child's preferred (or minimum) size plus the container's insets.
	private static Dimension layoutSize(Container parent, boolean preferred) {
		synchronized(parent.getTreeLock()) {
			Dimension result = new Dimension(0, 0);

			int i, l;
			l = parent.getComponentCount();
			for(i = 0; i < l; i++) {
				Component c = parent.getComponent(i);
				Dimension size = preferred ? c.getPreferredSize() : c.getMinimumSize();
				result.width = Math.max(result.width, size.width);
				result.height = Math.max(result.height, size.height);
			}

			Insets insets = parent.getInsets();
			result.width += insets.left + insets.right;
			result.height += insets.top + insets.bottom;
			return result;
		}
	}
}
