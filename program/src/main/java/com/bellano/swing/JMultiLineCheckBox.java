/*
 * Combines a JCheckBox with a JMultiLineLabel in a panel that is its own layout manager and
 * listens for mouse clicks on the label, so clicking the text toggles the box. Selection,
 * listeners, model and mnemonic are forwarded to the check box, while the text goes to the label.
 * The layout puts the box at the left edge, gives the label the remaining width and centers both
 * vertically.
 */
package com.bellano.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class JMultiLineCheckBox extends JPanel implements LayoutManager2, MouseListener
{
    JMultiLineLabel m_jLabel;
    JCheckBox       m_jCheckBox;

    public JMultiLineCheckBox()
    {
        this(null);
    }

    public JMultiLineCheckBox(String text)
    {
        // initComponents must run before setText because it creates the label that setText writes
        // to; the no-argument constructor passes a null text to the label unchanged.
        super();
        initComponents();
        setText(text);
    }

    public void addActionListener(ActionListener actionListener)
    {
        m_jCheckBox.addActionListener(actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
        m_jCheckBox.removeActionListener(actionListener);
    }

    public void addItemListener(ItemListener itemListener)
    {
        m_jCheckBox.addItemListener(itemListener);
    }

    public void removeItemListener(ItemListener itemListener)
    {
        m_jCheckBox.removeItemListener(itemListener);
    }

    public void setMnemonic(char mnemonic)
    {
        m_jCheckBox.setMnemonic(mnemonic);
    }

    public ButtonModel getModel()
    {
        return m_jCheckBox.getModel();
    }

    public boolean isSelected()
    {
        return m_jCheckBox.isSelected();
    }

    public void setSelected(boolean state)
    {
        m_jCheckBox.setSelected(state);
    }

    public String getText()
    {
        return m_jLabel.getText();
    }

    public void setText(String text)
    {
        m_jLabel.setText(text);
    }

    // LayoutManager2

    public void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     * No component tracking is needed, since the layout methods read m_jCheckBox and m_jLabel
     * directly.
     */
    public void addLayoutComponent(Component comp, Object constraints)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public float getLayoutAlignmentX(Container target)
    {
        return 0.0f;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0.5f;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        // Widths add because the two sit side by side, and the height is the taller of the two; a
        // 20x20 box beside a 100x40 label needs 120x40.
        Dimension c = m_jCheckBox.getMinimumSize();
        Dimension l = m_jLabel.getMinimumSize();
        return new Dimension(c.width + l.width, Math.max(c.height, l.height));
    }

    public Dimension maximumLayoutSize(Container target)
    {
        return preferredLayoutSize(target);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Dimension c = m_jCheckBox.getPreferredSize();
        Dimension l = m_jLabel.getPreferredSize();
        return new Dimension(c.width + l.width, Math.max(c.height, l.height));
    }

    public void layoutContainer(Container target)
    {
        Dimension c = m_jCheckBox.getPreferredSize();
        Dimension l = m_jLabel.getPreferredSize();
        Dimension size = getSize();
        Insets insets = getInsets();
        // Centers the box within the height inside the insets; a 50-pixel panel with zero insets
        // and a 20-pixel box places the box at y = 15.
        m_jCheckBox.setLocation(insets.left, insets.top + ((size.height - insets.top - insets.bottom - c.height) / 2));
        m_jCheckBox.setSize(c);
        m_jLabel.setLocation(insets.left + c.width, insets.top + ((size.height - insets.top - insets.bottom - l.height) / 2));
        // The label is stretched to all the remaining width rather than kept at its preferred
        // width; a 200-pixel panel with a 20-pixel box and zero insets gives it 180.
        m_jLabel.setSize(size.width - c.width - insets.left - insets.right, l.height);
    }

    public void invalidateLayout(Container target)
    {
    }

    // MouseListener

    public void mouseClicked(MouseEvent e)
    {
        // doClick toggles the box and fires its action and item listeners, as a real click would.
        m_jCheckBox.doClick();
    }

    public void mouseEntered(MouseEvent e)
    {
        // not used
    }

    public void mouseExited(MouseEvent e)
    {
        // not used
    }

    public void mousePressed(MouseEvent e)
    {
        // not used
    }

    public void mouseReleased(MouseEvent e)
    {
        // not used
    }

    private void initComponents()
    {
        m_jCheckBox = new JCheckBox();
        m_jLabel = new JMultiLineLabel();
        // The label takes the check box's colors so that the pair looks like one control.
        m_jLabel.setBackground(m_jCheckBox.getBackground());
        m_jLabel.setForeground(m_jCheckBox.getForeground());
        m_jLabel.addMouseListener(this);
        setLayout(this);
        add(m_jCheckBox);
        add(m_jLabel);
    }
}
