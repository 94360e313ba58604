/*
 * Bean metadata for GSInstalledProductCheckPanel, giving it a descriptor with category and details
 * text, plus five property descriptors. Both are built on their first request and cached in
 * fields, so later calls return the same instances.
 */
package com.bellano.ishield;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class GSInstalledProductCheckPanelBeanInfo extends SimpleBeanInfo {

	private BeanDescriptor			m_beanDescriptor;
	private	PropertyDescriptor[]	m_propertyDescriptors;

    public BeanDescriptor getBeanDescriptor()
	{
		if( m_beanDescriptor == null )
		{
			m_beanDescriptor = new BeanDescriptor( GSInstalledProductCheckPanel.class );
			m_beanDescriptor.setValue("categories", "'/Bellano/Panels'");
			m_beanDescriptor.setValue("details", "Displays the information about the installed product selected for hotfixing. Besides it allow canceling/customizing the installed product to be hotfixed.");
		}

		return m_beanDescriptor;
	}

    /**
     * The two version properties use GSProductVersionEditor, and product is marked hidden. If a
     * PropertyDescriptor constructor throws, the exception is dropped, and the cached array is
     * returned with null slots from that index on.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
	{
		if( m_propertyDescriptors == null )
		{
			m_propertyDescriptors = new PropertyDescriptor[5];

			try
			{
				m_propertyDescriptors[0] = new PropertyDescriptor( "finderBeanId", GSInstalledProductCheckPanel.class );
				m_propertyDescriptors[1] = new PropertyDescriptor( "searchProduct", GSInstalledProductCheckPanel.class );
				m_propertyDescriptors[2] = new PropertyDescriptor( "minimumProductVersion", GSInstalledProductCheckPanel.class );
				m_propertyDescriptors[2].setPropertyEditorClass( GSProductVersionEditor.class );
				m_propertyDescriptors[3] = new PropertyDescriptor( "hotfixProductVersion", GSInstalledProductCheckPanel.class );
				m_propertyDescriptors[3].setPropertyEditorClass( GSProductVersionEditor.class );
				m_propertyDescriptors[4] = new PropertyDescriptor( "product", GSInstalledProductCheckPanel.class );
				m_propertyDescriptors[4].setHidden( true );
			}
			catch( IntrospectionException iex )
			{
			}
		}

		return m_propertyDescriptors;
	}

}
