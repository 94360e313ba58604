/*
 * Builds the text for the uninstall preview panel: a localized "uninstalled from" line with the
 * install location, then a localized "with features" heading and the list of installed, visible
 * features. execute assembles the string in the text field, and getFeatures and ReadChildren
 * append to that same field while walking the product tree. They depend on execute having set text
 * and reset featureListed first. On Mac OS X the location is converted to an HFS-style path
 * through the Mac file utilities service, which build registers together with the product and file
 * services and the resource bundles.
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

public class SetUninstallPreviewTextWizardAction extends WizardAction {

	/**
	 * Shared by execute and ReadChildren and rebuilt on each execute, so it is only meaningful
	 * once execute has finished.
	 */
	private String   text;
	// true once the first feature has been listed
	private boolean featureListed = false;

	/** Sets the text of uninstallpreviewtextdisplaypanelgraphisoft */
	public void execute(WizardBeanEvent event) {

		// The bean must exist and be a TextDisplayPanelBellano, since the text is handed to it at
		// the end through setText.
		WizardBean mywizard = getWizardTree().findWizardBean("uninstallpreviewtextdisplaypanelgraphisoft");
		TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano)mywizard;
		// The string keeps $L and $P placeholders instead of resolved values; only the Mac branch
		// resolves the location now, because the conversion needs a real path.
		text = "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.beUninstalledFromDir, $P(displayName))";
		
		if (OS.isMacOSX()) {
			
			String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			text += "<blockquote>"+HfsStyleAbsoluteInstallLocation+"</blockquote>";
			
		} else {
  		text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";
		}
		
		text += "$L(com.installshield.product.i18n.ProductResources, PureJavaProductServiceImpl.withFeatures)";
		text += "<blockquote>";
		
		// Without this reset, a second run of execute on the same action would put a stray "<br>"
		// before the first feature.
		featureListed = false;
		getFeatures();
		
		text += "</blockquote>";
		textDisplayPanelBellano.setText(text);
	}

	
	
	/**
	 * Reads the tree of /product.xml and lists its features into text. If the service fails, the
	 * error is logged and the blockquote that execute closes stays empty.
	 */
	public void getFeatures() {

		try {
			ProductService ps = (ProductService) getService("productService");

			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			
			ReadChildren(ps, t, root, "");
			
		} catch (ServiceException e) {
			logEvent(this, "err", e);
		}
	}
	
	
/**
 * Depth-first walk. Each feature that is both visible and installed is appended, with "<br>"
 * between entries but not before the first. Every tree level adds three &nbsp; to the indent, even
 * when the parent itself was not listed. Beans that are not features are never listed, but their
 * children are still visited. Example: a root feature A gets indent "", and its child B gets
 * "&nbsp;&nbsp;&nbsp;B".
 */
public void ReadChildren(ProductService ps, ProductTree t, ProductBean root, String indent ) {

	int c = t.getChildCount(root);

	for (int i = 0; i < c; i++) {
		ProductBean b = t.getChild(root, i);

		if ( b instanceof ProductFeature ) {
			String beanId = b.getBeanId();
		
			if ( b instanceof ProductFeature ) {
				try {
					Boolean Visible = (Boolean)ps.getProductBeanProperty("/product.xml", beanId, "visible");
					if ( Visible ) {
				
						Boolean Installed = (Boolean)ps.getProductBeanProperty("/product.xml", beanId, "installed");
						if ( Installed ) {
							
							String featureLocalizedName = (String)ps.getProductBeanProperty("/product.xml", beanId, "localizedDisplayName");

							if ( !featureListed )
								featureListed = true;
							else
								text += "<br>";

							text += indent + featureLocalizedName;
						}
					}
				} catch (ServiceException e) {
					// A service failure skips this feature and its children; the remaining
					// siblings are still listed.
					logEvent(this, "err", e);
					continue;
				}
			}
		}
		
		ReadChildren(ps,t,b,indent + "&nbsp;&nbsp;&nbsp;");
	}
}
	
	/**
	 * Asks the file service which of the known partitions holds absoluteInstallLocation, and
	 * returns "" if either service call fails.
	 */
	public String getPartitionName() {
		try {
			FileService fileservice = (FileService) this.getService("fileService");
			String[] partitionNames = fileservice.getPartitionNames();

			ProductService productservice = (ProductService) this.getService("productService");
			String absoluteInstallLocation = (String) productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");

			return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
		} catch (ServiceException e) {
			return "";
		}
	}
	
	/**
	 * When the partition equals the resolved "/", the full resolved install location is returned
	 * in its place.
	 */
	public String getPartitionName2() {
		
		String partitionName = getPartitionName();
		if ( partitionName.equals( resolveString("/") ) )
			partitionName = resolveString("$P(absoluteInstallLocation)");
		
		return partitionName;
	}
	
	/**
	 * Returns the path unchanged, after logging, when the Mac file utilities service cannot be
	 * obtained.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}

		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		}
		return path;
	}
	
	/**
	 * Declares the services, resource bundles and classes this action needs. The Mac file
	 * utilities service is added only when OS.isMacOSX() is true during build. An IOException from
	 * the bundles or classes is logged, and the remaining registrations are skipped.
	 */
	@Override
	public void build(WizardBuilderSupport support) {
		support.putRequiredService( "productService" );
		support.putRequiredService( "fileService" );

		try {
			support.putResourceBundles( "GR_Strings" );
			support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );

			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());
			
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), this, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
			
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}
}
