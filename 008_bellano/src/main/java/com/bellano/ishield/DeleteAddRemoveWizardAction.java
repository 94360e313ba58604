/*
 * Removes one entry from the Windows Uninstall registry key by deleting the subkey named by key,
 * through the registry service that build registers; an empty key skips the call and a
 * ServiceException is ignored.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

public class DeleteAddRemoveWizardAction extends WizardAction {
	/**
	 * Subkey name; it must be set before execute runs.
	 */
	private String key;

	public void execute(WizardBeanEvent event) {
		if (key.length() != 0) {
			String parentKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
			try {
				Win32RegistryService wrs = (Win32RegistryService) getService("win32RegistryService");
				wrs.deleteKey(4, parentKey, key, false);
			}
			catch (ServiceException se) { }
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("win32RegistryService");
	}
}
