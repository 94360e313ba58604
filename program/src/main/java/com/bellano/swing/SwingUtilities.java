package com.bellano.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class SwingUtilities {

	// Tries to fill 'rect' with the inner bounds of the given component. 'rect' should not be null.
	// But if it is, the method works fine and returns a new Rectangle instance filled out with the bounds.
	// This method doesn't modify anything that 'c' points to.
	// parameters: 'c', the component whose bounds is used. Must not be null.
	//             'rect', a Rectangle instance to be filled out with the bounds.
	// returns: the inner bounds described above.
	public static Rectangle getInnerBounds(JComponent c, Rectangle rect) {
		if(c == null)
			throw new IllegalArgumentException("Invalid component.");

		Rectangle r;

		// creates a new instance if necessary.
		if(rect != null)
			r = rect;
		else
			r = new Rectangle();

		Insets insets;

		insets = c.getInsets();
		r.x = insets.left;
		r.y = insets.top;
		// Nothing clamps the result, so width or height is negative when the insets exceed the
		// component size. Example: 100 wide with left 5 and right 5 gives x=5, width=90.
		r.width = c.getWidth() - (insets.left + insets.right);
		r.height = c.getHeight() - (insets.top + insets.bottom);

		return r;
	}

	// Method to simplify the setting of fonts for all components in the given component
	// hierarchy.
	// parameters: 'c', the topmost component in the hierarchy. Must not be null.
	//             'font', the font to be set.
	public static void setComponentFonts(Component c, Font font) {
		if(c == null)
			throw new IllegalArgumentException("Invalid component.");

		// if it is a container, starts the job with the container's content pane.
		if(c instanceof JApplet)
			c = ((JApplet) c).getContentPane();
		else if(c instanceof JFrame)
			c = ((JFrame) c).getContentPane();
		else if(c instanceof JDialog)
			c = ((JDialog) c).getContentPane();

		setComponentFontsImpl(c, font);
	}

	// Method to simplify the enabling or disabling of all components and composite components in the given component
	// hierarchy.
	// parameters: 'c', the topmost component in the hierarchy. Must not be null.
	//             'enabled', <code>true</code> if all the components are to be enabled, <code>false</code> otherwise.
	public static void setComponentsEnabled(Component c, boolean enabled) {
		if(c == null)
			throw new IllegalArgumentException("Invalid component");

		setComponentsEnabledImpl(c, enabled);
	}

	// Method to simplify the enabling or disabling of all child components and composite components in the given container
	// hierarchy. The container itself is left unchanged.
	// parameters: 'c', the top container in the hierarchy. Must not be null.
	//             'enabled', <code>true</code> if all the components are to be enabled, <code>false</code> otherwise.
	public static void setChildComponentsEnabled(Container c, boolean enabled) {
		if(c == null)
			throw new IllegalArgumentException("Invalid container");

		int i, l;
		l = c.getComponentCount();
		for(i = 0; i < l; i++) {
			setComponentsEnabledImpl(c.getComponent(i), enabled);
		}
	}

	// Method to center a window. The parent of the window must be set to the window which to be centered at.
	// In case the parent is null, the window is displayed in the center of the screen.
	// parameters: 'w', the window to be centered. Must not be null.
	public static void center(Window w) {
		// The window's current size is kept and only its position changes, so size it (for example
		// with pack) first. Integer division is used. Example: parent at (100,100) sized 400x300
		// and window 200x100 gives centre (300,250) and location (200,200). Nothing keeps the
		// window on screen.
		Dimension size;

		size = w.getSize();

		Point center;
		if(w.getParent() == null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			center = new Point(screenSize.width / 2, screenSize.height / 2);
		}
		else {
			Rectangle rect = w.getParent().getBounds();
			center = new Point(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
		}
		w.setBounds(center.x - (size.width / 2), center.y - (size.height / 2), size.width, size.height);
	}

	private static void setComponentFontsImpl(Component c, Font font) {
		c.setFont(font);

		// Only JComponent children are descended into. A plain AWT container gets the font, but
		// its children are not visited.
		if(c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			int i, l;

			l = jc.getComponentCount();
			for(i = 0; i < l; i++) {
				setComponentFontsImpl(jc.getComponent(i), font);
			}
		}
	}

	private static void setComponentsEnabledImpl(Component c, boolean enabled) {
		c.setEnabled(enabled);

		// Unlike the font walk, this recurses into any Container, including windows and AWT
		// panels.
		if(c instanceof Container) {
			Container co = (Container) c;
			int i, l;

			l = co.getComponentCount();
			for(i = 0; i < l; i++)
				setComponentsEnabledImpl(co.getComponent(i), enabled);
		}
	}
}
