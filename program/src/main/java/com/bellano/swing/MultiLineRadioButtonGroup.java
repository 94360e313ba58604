/*
 * Lets multi-line radio buttons join a ButtonGroup by registering each wrapper's inner
 * m_jRadioButton, so exclusive selection acts on those inner buttons.
 */
package com.bellano.swing;

import javax.swing.ButtonGroup;

public class MultiLineRadioButtonGroup extends ButtonGroup
{
    private static final long serialVersionUID = 1L;

    public void add(JMultiLineRadioButton jMultiLineRadiobutton)
    {
        // Null wrappers are ignored.
        if (jMultiLineRadiobutton != null)
        {
            super.add(jMultiLineRadiobutton.m_jRadioButton);
        }
    }

    public void remove(JMultiLineRadioButton jMultiLineRadiobutton)
    {
        if (jMultiLineRadiobutton != null)
        {
            super.remove(jMultiLineRadiobutton.m_jRadioButton);
        }
    }
}
