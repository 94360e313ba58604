/*
 * Reads absoluteInstallLocation from the recorded .play file and writes it as installLocation of
 * the root product bean in /product.xml. The .play path comes from the
 * advancedlogcreatewizardaction bean, and build declares the product service that
 * SetInstallLocation uses.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

// Sets the installation destination directory from the recorded .play file.
public class SetDestinationWizardAction extends WizardAction {
	public void execute(WizardBeanEvent event)
	{
		String installLocation = getRecordedValue("absoluteInstallLocation");
		// Only a read failure gives null and skips the update; a missing key gives "", which is
		// still written.
		if (installLocation != null)
			SetInstallLocation(installLocation);
	}
	
	/**
	 * Returns the rest of the line after the first occurrence of Key and one separator character.
	 * For example, "absoluteInstallLocation=C:\App" yields "C:\App". A missing key returns "",
	 * an IOException returns null.
	 */
	private String getRecordedValue(String Key)
	{
		try
		{	
	    	StringBuffer buffer = new StringBuffer();
	    	WizardBean wizardBean;
				
			wizardBean = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction)wizardBean;
	    	String Path = logWizardAction.getPlay();
			
			FileInputStream fis = new FileInputStream(Path);
			// The inner finally closes the file stream even when decoding fails.
			try
			{
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
	          
	    	int ch;
	    	while ((ch = in.read()) > -1)
	    	{
	    	buffer.append((char)ch);
	    	}
			
			in.close();
			}
			finally
			{
				fis.close();
			}
			
			String logFileBuffer;
			logFileBuffer = buffer.toString();
			
			// The first match anywhere in the text counts, even when it sits inside a longer key.
			int pos = logFileBuffer.indexOf(Key);
			if (pos == -1)
				return "";
			pos += Key.length();
			pos++;
			
			int posend = pos;
			
			// Stopping at either '\r' or '\n' keeps CRLF line endings out of the returned path.
			while (posend < logFileBuffer.length() && logFileBuffer.charAt(posend) != '\n' && logFileBuffer.charAt(posend) != '\r')
				posend++;
			
			return logFileBuffer.substring(pos, posend);
		}
		catch (java.io.IOException ex)
		{
			return null;
		}
	}
	
	/**
	 * Casts the tree root to Product and uses its bean id to address the property. A
	 * ServiceException is ignored, which leaves the install location unchanged.
	 */
	private void SetInstallLocation (String installLocation) {
		try
		{
			ProductService	ps = (ProductService)getService( "productService" );

			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product)root; 
			String productID = product.getBeanId();
			
			ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
		}
		catch (com.installshield.wizard.service.ServiceException e) {}
	}
	
	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		support.putRequiredService("productService"); 
	}
}
