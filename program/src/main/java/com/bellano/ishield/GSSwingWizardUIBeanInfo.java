/*
 * Publishes exactly three editable bean properties of the wizard UI: the font override flag, the
 * automatic override flag and the Japanese font name. The descriptor array is built on first
 * request and then reused.
 */
package com.bellano.ishield;

import com.installshield.wizard.swing.SwingWizardUIBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class GSSwingWizardUIBeanInfo extends SwingWizardUIBeanInfo
{
    
    /**
     * Cached after the first call; later calls return the same array.
     */
    private PropertyDescriptor[] m_propertyDescriptors;

    /**
	* Gets bean property descriptors.
	* @return the bean property descriptors
	*/
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // If a descriptor throws IntrospectionException, the exception is swallowed and that slot
        // and the ones after it stay null; the partial array is cached and never rebuilt.
        if ( m_propertyDescriptors == null )
        {
            m_propertyDescriptors = new PropertyDescriptor[ 3 ];
            try
            {
                m_propertyDescriptors[ 0 ] = new PropertyDescriptor("FontOverrideEnabled" , GSSwingWizardUI.class);
                m_propertyDescriptors[ 1 ] = new PropertyDescriptor("AutomaticFontOverride" , GSSwingWizardUI.class);
                // The returned array holds only these three descriptors and none from the
                // superclass.
                m_propertyDescriptors[ 2 ] = new PropertyDescriptor("JapaneseFont" , GSSwingWizardUI.class);
            }
            catch ( IntrospectionException iex )
            {
            }
        }
        return m_propertyDescriptors;
    }
}
