/*
 * Marks product beans as inactive during the wizard. execute logs its bean id through the gslogall
 * bean when one exists, then sets the "active" property of each configured bean id in /product.xml
 * to "False" through the product service, which build declares as required.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

/**
 * This class turns off the files with the given beanIDs.
 *
 */
public class TurnOffProductFiles extends WizardAction
{
	/**
	 * Bean ids to deactivate; the empty default makes execute change nothing until setFilesIDs is
	 * called.
	 */
	private String[] filesIDs = new String[0];
	
	public void execute(WizardBeanEvent event)
	{
		// Logging
		{
			GSLogAll logger			= null;
			WizardBean loggerBean	= getWizardTree().findWizardBean("gslogall");
			if (loggerBean != null)
				logger = (GSLogAll) loggerBean;

			if (logger != null)
				logger.log("TurnOffProductFiles (" + getBeanId() + ")");
		}
		
		try
		{
			ProductService ps = (ProductService) getService("productService");

			final int filesIDsNum = this.filesIDs.length;
			for (int i = 0; i < filesIDsNum; i ++)
				ps.setProductBeanProperty("/product.xml", this.filesIDs[i], "active", "False");
		} catch (ServiceException e)
		{
		}
	}
	
	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("productService");
	}
	
	public String[] getFilesIDs()
	{
		return this.filesIDs;
	}

	public void setFilesIDs(String[] filesIDs)
	{
		this.filesIDs = filesIDs;
	}
}
