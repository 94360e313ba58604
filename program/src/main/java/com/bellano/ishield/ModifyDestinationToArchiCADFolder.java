/*
 * Moves the wizard's destination up to the folder above an ArchiCAD installation when the chosen
 * folder does not itself hold the program. execute reads the path from the 'destination' panel and
 * keeps it when ArchiCAD is found there. On Windows that means ArchiCAD.exe; on Mac it means a
 * bundle with its binary. Otherwise it looks for XReadCfg.txt in the folder or its parent, and the
 * folder above the one holding the file becomes the new destination. The new path is written to
 * the panel and to product.xml's installLocation.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

public class ModifyDestinationToArchiCADFolder extends WizardAction {
	
	/**
	 * Short version used on Mac to pick the bundle name. It is empty by default, which fails the
	 * number test and selects 'ArchiCAD.app'.
	 */
	private String shortVersionString = "";
    
	public void execute( WizardBeanEvent ev ) {
		WizardBean wizardBean = getWizardTree().findWizardBean( "destination" );
		// Without a 'destination' bean nothing changes.
		if ( wizardBean == null )
			return;
		GSDestinationPanel gsDestinationPanel = (GSDestinationPanel)wizardBean;
		String destination = gsDestinationPanel.getDestination();
		if (!OS.isMacOSX())
		{
			if ( (new File( destination, "ArchiCAD.exe" )).exists() )
				return;	
		}
		else
		{
			// Compared as a number: versions above 13, such as "14", use the bundle name
			// "ArchiCAD 14.app".
			if(shortVersionString.matches("\\d+(\\.\\d+)?") && Double.parseDouble(shortVersionString) > 13)
			{
				if ( (new File( destination, "ArchiCAD " + shortVersionString + ".app" )).exists()
					 && ( new File( destination +  "/ArchiCAD " + shortVersionString + ".app/Contents/MacOS/ArchiCAD" )).exists() )
				{
					return;
				}
			}
			else
			{
				if ( (new File( destination, "ArchiCAD.app" )).exists()
					 && ( new File( destination + "/ArchiCAD.app/Contents/MacOS/ArchiCAD")).exists() )
				{
					return;
				}
			}
		
			// look for an 'ArchiCAD SE <year>.app' bundle
			if(new File(destination).exists())
			{
				File[] files = new File(destination).listFiles();
				for (int i = 0; i < files.length; i++)
				{
					String name = files[i].getName();
					if(name.startsWith("ArchiCAD SE ") && name.endsWith(".app"))
					{
						String yearString = name.substring(12, (name.length()-4));
						if(yearString.length() == 4)
						{
							int year = 0;
							try
							{
								year = Integer.parseInt(yearString);
							}
							catch(NumberFormatException e)
							{
								year = 0; // or some other indication of an error
							}
							if(year >= 2010)
							{
								if(new File(destination + "/" + name + "/Contents/MacOS/ArchiCAD").exists())
								{
									return;
								}
							}
						}
					}
				}

			}
		}
		String modifiedDestination = "";
		File destinationFile = new File( destination );
		// XReadCfg.txt in /A/B/C gives /A/B, and found only in /A/B it gives /A. When neither
		// folder has it, the destination is left unchanged.
		if ( (new File( destinationFile, "XReadCfg.txt" ) ).exists() ) {
			modifiedDestination = destinationFile.getParentFile().getAbsolutePath();
		}
		else {
			destinationFile = destinationFile.getParentFile();
			if ( destinationFile == null )
				return;
			if ( !(new File( destinationFile, "XReadCfg.txt" ) ).exists() )
				return;
			modifiedDestination = destinationFile.getParentFile().getAbsolutePath();
		}
		// The panel is updated first. If the product service throws, the error is logged and the
		// panel goes back to the chosen path, as product.xml's installLocation is unchanged.
		gsDestinationPanel.setDestination( modifiedDestination );
		try {
			ProductService productService = (ProductService)getService( "productService" );
			// The root bean's id identifies which product bean receives the new installLocation.
			ProductTree productTree = productService.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = productTree.getRoot();
			Product product = (Product)root;
			String productID = product.getBeanId();
			productService.setProductBeanProperty( "/product.xml", productID, "installLocation", modifiedDestination );
		} catch (ServiceException ex) {
			logEvent( this, "err", ex );
			gsDestinationPanel.setDestination( destination );
		}
	}
	
	public void setShortVersionString(String shortVersionString) { this.shortVersionString = shortVersionString; }
	public String getShortVersionString() { return shortVersionString; }
	
}
