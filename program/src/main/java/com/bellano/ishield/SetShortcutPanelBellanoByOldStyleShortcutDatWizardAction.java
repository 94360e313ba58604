/*
 * Preselects shortcuts on the shortcut panel bean from the list that an old-style install saved in
 * Uninstall.BS/Shortcut.dat. If that file is missing, nothing changes. Otherwise each shortcut is
 * selected exactly when its ID appears in the file wrapped in angle brackets, and every other
 * shortcut is deselected.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetShortcutPanelBellanoByOldStyleShortcutDatWizardAction extends WizardAction
	{

	
	public void execute (WizardBeanEvent event)
		{
		// Uninstall.BS/Shortcut.dat
		String path = resolveString("$P(absoluteInstallLocation)");
		path += "/Uninstall.BS/Shortcut.dat";
		if (new File(path).exists() == false) return;
		String createdShortcuts = "";
		try
			{
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(path);
			// The file is read with the platform default charset; a read error leaves the text
			// empty, so every shortcut is deselected.
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
				}
			in.close();
			createdShortcuts = buffer.toString();
			}
		catch (IOException ex)
			{
			}
		
		// shortcutpanelgraphisoft
		WizardBean mywizard = this.getWizardTree().findWizardBean("shortcutpanelgraphisoft");
		ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)mywizard;
		ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();
		// product service
		try
			{
			// If the product service can't be obtained, the selections are left unchanged.
			ProductService ps = (ProductService)getService("productService");
			// select the shortcuts listed in the file
			int length = shortcuts.length;
			for (int i = 0; i < length; i++) 
				{
				String ID = shortcuts[i].getId();
				// For ID "desk" the text must contain "<desk>"; a bare "desk" does not match.
				if (createdShortcuts.indexOf("<" + ID + ">") != -1) shortcuts[i].setSelected(true);
				else shortcuts[i].setSelected(false);
				}
			}
		catch (ServiceException e)
			{
			return;
			}
		}

	
	public void build (WizardBuilderSupport support)
		{
		// product service
		support.putRequiredService( "productService" );
		}

	
	}
