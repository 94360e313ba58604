package com.bellano.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A radio button with a wrapping multi-line label, built like JMultiLineCheckBox: the panel lays
 * out the button and the label side by side, and a click on the label clicks the button. Put it
 * into a MultiLineRadioButtonGroup, which groups the wrapped button.
 */
public class JMultiLineRadioButton extends JPanel implements LayoutManager
{
    JMultiLineLabel m_jLabel;
    JRadioButton    m_jRadioButton;

    public JMultiLineRadioButton()
    {
        super();
        m_jRadioButton = new JRadioButton();
        m_jLabel = new JMultiLineLabel();
        // The label copies the button colours so the pair looks like one control.
        m_jLabel.setBackground(m_jRadioButton.getBackground());
        m_jLabel.setForeground(m_jRadioButton.getForeground());
        m_jLabel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // doClick drives the button's own listeners and its group, as a direct click would.
                m_jRadioButton.doClick();
            }
        });
        setLayout(this);
        add(m_jRadioButton);
        add(m_jLabel);
    }

    public void addActionListener(ActionListener actionListener)
    {
        m_jRadioButton.addActionListener(actionListener);
    }

    public boolean isSelected()
    {
        return m_jRadioButton.isSelected();
    }

    public void setSelected(boolean state)
    {
        m_jRadioButton.setSelected(state);
    }

    public void setText(String text)
    {
        m_jLabel.setText(text);
    }

    // LayoutManager

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        Dimension b = m_jRadioButton.getMinimumSize();
        Dimension l = m_jLabel.getMinimumSize();
        return new Dimension(b.width + l.width, Math.max(b.height, l.height));
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Dimension b = m_jRadioButton.getPreferredSize();
        Dimension l = m_jLabel.getPreferredSize();
        return new Dimension(b.width + l.width, Math.max(b.height, l.height));
    }

    public void layoutContainer(Container target)
    {
        Dimension b = m_jRadioButton.getPreferredSize();
        Dimension l = m_jLabel.getPreferredSize();
        Dimension size = getSize();
        Insets insets = getInsets();
        int innerHeight = size.height - insets.top - insets.bottom;
        // Both are centred vertically; the label takes all the width the button leaves.
        m_jRadioButton.setBounds(insets.left, insets.top + (innerHeight - b.height) / 2, b.width, b.height);
        m_jLabel.setBounds(insets.left + b.width, insets.top + (innerHeight - l.height) / 2,
                           size.width - b.width - insets.left - insets.right, l.height);
    }
}
