/*
 * Adjusts the installer's destination when the user picked a folder inside an ArchiCAD install
 * instead of the ArchiCAD folder itself. If the destination already holds ArchiCAD, nothing
 * changes; otherwise it looks for XReadCfg.txt in the destination or its parent and moves the
 * destination to the parent of whichever folder holds it. The new path goes to the destination
 * panel and to the product's installLocation.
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
	 * Forms the Mac bundle name "ArchiCAD <version>.app"; left empty, the name becomes "ArchiCAD
	 * .app".
	 */
	private String shortVersionString = "";

	public void execute(WizardBeanEvent event) {
		WizardBean destinationPanel = getWizardTree().findWizardBean("destination");
		if (destinationPanel == null)
			return;

		GSDestinationPanel panel = (GSDestinationPanel) destinationPanel;

		String destination = panel.getDestination();
		if (!OS.isMacOSX()) {
			// The folder already holds ArchiCAD, so the user's choice is kept.
			if (new File(destination, "ArchiCAD.exe").exists())
				return;
		} else {
			if (new File(destination, "ArchiCAD " + shortVersionString + ".app").exists()
					&& new File(destination + "/ArchiCAD " + shortVersionString + ".app/Contents/MacOS/ArchiCAD").exists()
					&& new File(destination + "/ArchiCAD " + shortVersionString + ".app/Contents/Resources/ArchiCAD.rsrc").exists())
				return;
		}

		String modifiedDestination = "";
		File dstFile = new File(destination);
		if (new File(dstFile, "XReadCfg.txt").exists()) {
			// Example: destination /A/B containing XReadCfg.txt becomes /A.
			modifiedDestination = dstFile.getParentFile().getAbsolutePath();
		} else {
			File dstFileParent = dstFile.getParentFile();
			if (dstFileParent == null)
				return;
			if (!new File(dstFileParent, "XReadCfg.txt").exists())
				return;

			// Example: destination /A/B/C with /A/B/XReadCfg.txt becomes /A.
			modifiedDestination = dstFileParent.getParentFile().getAbsolutePath();
		}
		// The panel is set first so the catch block can restore the user's original destination.
		panel.setDestination(modifiedDestination);

		try {
			ProductService productService = (ProductService) super.getService("productService");
			ProductTree pt = productService.getSoftwareObjectTree("/product.xml", null);
			ProductBean bean = pt.getRoot();

			Product root = (Product) bean;
			String beanId = root.getBeanId();
			productService.setProductBeanProperty("/product.xml", beanId, "installLocation", modifiedDestination);
		} catch (ServiceException e) {
			logEvent(this, "err", e);
			panel.setDestination(destination);
			return;
		}
	}

	/*
	 * Getter/Setter part
	 */
	public void setShortVersionString(String shortVersionString) {
		this.shortVersionString = shortVersionString;
	}
	public String getShortVersionString() {
		return this.shortVersionString;
	}
}
