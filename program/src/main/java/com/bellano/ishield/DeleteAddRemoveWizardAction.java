/*
 * Wizard action that removes this product's uninstall entry from the registry's Uninstall key. It
 * searches for a subkey whose name starts with the configured key and whose UninstallString starts
 * with the install location joined with the uninstaller folder. If none matches, it uses the
 * configured key itself, then deletes the chosen subkey in the selected registry view. When the
 * 64-bit view is selected, it also deletes it in the default view. build registers the product and
 * registry services that execute needs at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.IOException;

public class DeleteAddRemoveWizardAction extends WizardAction
{
	public void execute(WizardBeanEvent event)
	{

		GSLogAll gsLogAll = null;
	
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) gsLogAll = (GSLogAll) wizardBean;

		if (gsLogAll != null) gsLogAll.log("DeleteAddRemoveWizardAction");
		if (gsLogAll != null) gsLogAll.log("DeleteAddRemoveWizardAction: installLocation: " + resolveString("$P(absoluteInstallLocation)"));
		if (gsLogAll != null) gsLogAll.log("DeleteAddRemoveWizardAction: uninstallerFolderName: " + getUninstallerFolderName());

		// An empty key ends the action here, after the diagnostic logging above.
		if (key.length() == 0) return;
		
		String parentKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
		// 1: default registry view, 2: 64-bit registry view
		int wow64Mode = 1;
		// The 64-bit view is chosen only because a bean with this id exists in the wizard tree;
		// the bean itself is not used.
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
		{
			wow64Mode = 2;
		}

		try
		{
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
			// Starting from the configured key means that, when no subkey matches, the exact
			// configured name is deleted.
			String tempKey = key;
			String uninstallFolderPath = resolveString("$P(absoluteInstallLocation)") + "\\" + getUninstallerFolderName();

			String[] keys = gswrs.getSubKeyNames(3, wow64Mode, parentKey);
			for (int i = 0; i < keys.length; i++)
			{
				// The first match wins because of the break. For example, with key "App" and
				// subkeys "App" and "App_2", "App_2" is chosen only if its UninstallString begins
				// with this installation's uninstaller folder.
				if (keys[i].startsWith(key))
				{
					String uninstallString = gswrs.getRegistryValue(3, wow64Mode, parentKey + "\\" + keys[i], "UninstallString", false);
					if (uninstallString.startsWith(uninstallFolderPath))
					{
						tempKey = keys[i];
						break;
					}
				}
			}

			gswrs.deleteKey(3, wow64Mode, parentKey + "\\" + tempKey);
			// In the 64-bit case, the delete is repeated in the default view so an entry written
			// to either view is removed.
			if (wow64Mode == 2)
			{
				wow64Mode = 1;
				gswrs.deleteKey(3, wow64Mode, parentKey + "\\" + tempKey);
			}

			if (gsLogAll != null) gsLogAll.log("DeleteAddRemoveWizardAction (" + getBeanId() + "): " + parentKey + "\\" + tempKey);

		}
		catch (GSServiceException gssex)
		{
			// Service failures are only logged; a delete done before the failure stays done.
			logEvent( this, "err", gssex );
		}	
	}

	/**
	 * Returns the uninstaller archive's install location from the product tree, or "" if the
	 * product service fails, in which case the matched prefix becomes the install location plus a
	 * backslash.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService) getService("productService");
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation();
		}
		catch (ServiceException se) {}
		return "";
	}

	public String getKey()
	{
		return (key);
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService( "productService" );

		// for the Windows Registry Library
		try
		{
			// If putClasses throws IOException, the registry service is never registered and the
			// action cannot obtain it at run time.
			GSServiceManager.putClasses(support);
			try
			{
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			}
			catch (GSServiceException gssex)
			{
				logEvent( this, "err", gssex );
			}	
		}
		catch(IOException ioex)
		{
			logEvent( this, "err", ioex );
		}
	}

	private String key;
}
