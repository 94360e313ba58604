/*
 * Builds the HTML text shown on the uninstall preview panel: a localized line naming the product,
 * the install location, and the list of installed features. execute resets the shared text and
 * featureListed fields. getFeatures then walks the product tree from /product.xml, and
 * ReadChildren appends each visible, installed feature, indented by depth. On Mac OS X the
 * location is turned into an HFS style path through a file utilities service, falling back to the
 * plain path. build registers the services, resource bundles and classes these steps need at run
 * time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
    Sets the uninstall preview text
 */
public class SetUninstallPreviewTextWizardAction extends WizardAction
{
	/**
	 * HTML under construction. execute and ReadChildren both append to it, so it is only
	 * meaningful during one execute call.
	 */
	private String text;

	private boolean featureListed = false;

	public void execute(WizardBeanEvent event)
	{
		WizardBean mywizard = getWizardTree().findWizardBean("uninstallpreviewtextdisplaypanelgraphisoft");
		TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano)mywizard;

		text = "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.beUninstalledFromDir, $P(displayName))";

		if (OS.isMacOSX())
		{
			// Resolved here rather than left as a placeholder, because the HFS conversion needs
			// the real path string.
			String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			text += "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";
		}
		else
			text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";
		text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";

		text += "<blockquote>";
		// Reset before each walk, so a second execute starts the list again without a leading
		// <br>.
		featureListed = false;
		getFeatures();
		text += "</blockquote>";

		textDisplayPanelBellano.setText(text);
	}

	/**
	 * Errors getting the service or the tree are logged and leave the feature block empty or
	 * partly filled; the panel still shows the product and location.
	 */
	public void getFeatures()
	{
		try
		{
			ProductService productService = (ProductService)getService("productService");
			ProductTree tree = productService.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = tree.getRoot();
			ReadChildren(productService, tree, root, "");
		}
		catch(ServiceException ex) { logEvent(this, "err", ex); }
	}

	/**
	 * Works depth-first: each child is checked, then its own children are visited with three more
	 * &nbsp; of indent, so a feature two levels down gets six. Non-feature beans are not listed,
	 * but their subtree is still searched.
	 */
	public void ReadChildren(ProductService productService, ProductTree tree, ProductBean root, String indent)
	{
		int count = tree.getChildCount(root);
		for (int i = 0; i < count; i++)
		{
			ProductBean bean = tree.getChild( root, i );
			if (bean instanceof ProductFeature)
			{
				String beanId = bean.getBeanId(); 
				if (bean instanceof ProductFeature)
				{
					// A ServiceException skips this feature and its children; later siblings are
					// still listed.
					try
					{
						Boolean visible = (Boolean)productService.getProductBeanProperty("/product.xml", beanId, "visible");
						if (visible.booleanValue())
						{
							Boolean installed = (Boolean)productService.getProductBeanProperty("/product.xml", beanId, "installed");
							if (installed.booleanValue())
							{
								String featureLocalizedName = (String)productService.getProductBeanProperty("/product.xml", beanId, "localizedDisplayName");

								// featureListed puts a <br> between entries but none before the first one.
								if (!featureListed)
								{
									featureListed = true;
								}
								else
									text += "<br>";
									
								text += indent + featureLocalizedName;
							}
						}
					}
					catch(ServiceException ex) { logEvent(this, "err", ex); continue; }
					
				}
			}
			
			ReadChildren(productService, tree, bean, indent + "&nbsp;&nbsp;&nbsp;");
		}
	}

	/**
	 * Asks the file service which of its partitions holds absoluteInstallLocation. Returns an
	 * empty string on any ServiceException.
	 */
	public String getPartitionName()
	{
		try
		{
			FileService fileservice = (FileService)getService("fileService");
			String[] partitionNames = fileservice.getPartitionNames();

			ProductService productservice = (ProductService)getService("productService");
			String absoluteInstallLocation = (String)productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");

			return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
		}
		catch(ServiceException ex) { return ""; }
	}

	public String getPartitionName2()
	{
		String partitionName = getPartitionName();
		
		// When the match is the root partition, the install location itself is returned instead.
		if (partitionName.equals(resolveString("/")))
			partitionName = resolveString("$P(absoluteInstallLocation)");
		
		return partitionName;
	}

	/**
	 * Without the service (the lookup failed and was logged), the path is returned unchanged.
	 */
	private String toHfsStylePath(String path)
	{
		GSMacFileUtilsService mfService = null;
		
		try {
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
		} catch (GSServiceException gssex) { logEvent(this, "err", gssex); }
	
		if (mfService != null)
			return mfService.toHfsStylePath(path);
		else	
			return path;
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService("productService");
		support.putRequiredService("fileService");
		try {
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(support);
			support.putClass(com.bellano.util.OS.class.getName());
			// The Mac service is bundled only when the build itself runs on Mac OS X.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), this, support);
				} catch (GSServiceException gssex) { logEvent(this, "err", gssex); }
			}
		} catch (IOException ioex) { logEvent(this, "err", ioex); }
	}
}
