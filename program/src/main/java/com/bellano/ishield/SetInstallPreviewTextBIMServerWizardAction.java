/*
 * Builds the preview text for the installpreviewtextdisplaypanelgraphisoft panel and relabels its
 * Next button. execute reads install state from the getmodulebimserverinformationwizardaction bean
 * and picks a localized heading for the new-install, module, master or repair case. It then
 * appends the install location, the required size and the start menu folder where they apply.
 * getTotalSize appends to the shared text field, so it belongs inside execute. build declares the
 * services and bundles, and on macOS packages the service used by toHfsStylePath.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;

public class SetInstallPreviewTextBIMServerWizardAction extends WizardAction
{

	/**
	 * Set by getTotalSize to the product's required bytes; it stays 0 until execute has run for a
	 * non-repair install.
	 */
	private long totalSizeBeforeInstall = 0;
	/**
	 * Holds the text as it is built. execute resets it to beInDir at the start and getTotalSize
	 * appends to it, so getTotalSize only makes sense while execute is assembling the text.
	 */
	private String text;
	/**
	 * Starting text placed before any heading. It remains the only heading text when the status is
	 * not installedRegistered and no other module was found.
	 */
	private String beInDir = "";

	public void execute(WizardBeanEvent event)
	{
		WizardBean mywizard = getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft");
		// Both beans are cast and used without null checks, so they must exist in the wizard tree.
		final TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano) mywizard;
		text = beInDir;

		mywizard = getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
		final GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction) mywizard;

		// In the non-repair case, a found other module changes the heading: textModule when a
		// newer other module exists, textMaster otherwise. Both headings carry the version.
		if (getModuleBIMServerInformationWizardAction.getInstalledStatus().equals("installedRegistered") == false) {
			if (getModuleBIMServerInformationWizardAction.getOtherModuleFound().equals("found")) {

				if (getModuleBIMServerInformationWizardAction.getOtherNewerModuleFound().equals("found")) {
					text = "$L(GR_Strings, InstallPreviewBIMServer.textModule, " + getModuleBIMServerInformationWizardAction.getVersion() + ")";
				} else {
					text = "$L(GR_Strings, InstallPreviewBIMServer.textMaster, " + getModuleBIMServerInformationWizardAction.getVersion() + ")";
				}

			}
		} else {

			// start Repair mode -----------------------
			final String[] installedBIMServerVersions = getModuleBIMServerInformationWizardAction.getInstalledBIMServerVersions();

			System.out.println("installedRegistered");

			// Repair heading textRepairModule is chosen only when several versions are installed
			// and one parses larger than the thousand form. For example, {"2000","2100"} against
			// "2000" gives textRepairModule, and against "2100" gives textRepair. Every entry must
			// parse as an int.
			if (installedBIMServerVersions.length > 1)
			{
				boolean newerFound = false;
				System.out.println("more than one installed version");
				for (int i = 0; i < installedBIMServerVersions.length; i++) {
					System.out.println(installedBIMServerVersions[i] + " " + getModuleBIMServerInformationWizardAction.getVersionThousandForm());
					if (Integer.parseInt(installedBIMServerVersions[i]) > Integer.parseInt(getModuleBIMServerInformationWizardAction.getVersionThousandForm())) {
						newerFound = true;
					}
				}
				if (newerFound) {
					text = "$L(GR_Strings, InstallPreviewBIMServer.textRepairModule, " + getModuleBIMServerInformationWizardAction.getVersion() + ")";
				} else {
					text = "$L(GR_Strings, InstallPreviewBIMServer.textRepair)";
				}

			} else {
				text = "$L(GR_Strings, InstallPreviewBIMServer.textRepair)";
			}

			// end of Repair mode
		}

		// On macOS the location is resolved here and converted to an HFS-style path. If the
		// service is unavailable, the path goes in unconverted. Elsewhere the $P(...)
		// placeholder itself goes into the text.
		if (OS.isMacOSX()) {
			final String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)")); 
			text = text + "<blockquote>" + HfsStyleAbsoluteInstallLocation + "</blockquote>";
		} else {
			text = text + "<blockquote>$P(absoluteInstallLocation)</blockquote>";
		}

		// The size paragraph is added only outside repair mode.
		if (getModuleBIMServerInformationWizardAction.getInstalledStatus().equals("installedRegistered") == false) {

			final String newParagraphText = "$L(GR_Strings, TotalSizeInformation.description)";
			text = text + newParagraphText;
			text = text + "<blockquote>";
			// getTotalSize appends the formatted size between the blockquote tags; on
			// ServiceException nothing is appended and the tags stay empty.
			getTotalSize();
			text = text + "</blockquote>";
		}

		// The start menu paragraph needs three things: no other module found, no repair mode, and
		// an existing start menu bean.
		if (getModuleBIMServerInformationWizardAction.getOtherModuleFound().equals("")) {
            if (getModuleBIMServerInformationWizardAction.getInstalledStatus().equals("installedRegistered") == false) {
    			mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
    			if (mywizard != null) {
    				final StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) mywizard;
    				final String SelectedStartMenuFolder = startMenuDestinationBellano.getStartMenuDestination();
    	            final String newParagraphText2 = "$L(GR_Strings, StartMenuDestinationInformation.description)";
    				text = text + newParagraphText2;
    				text = text + "<blockquote>";
    				text = text + SelectedStartMenuFolder;
    				text = text + "</blockquote>";
    			}
            }
		}

		textDisplayPanelBellano.setText(text);

		// The Next button reads as Upgrade when another module was found that is not newer. The
		// Repair label wins when the status is installedRegistered, because that check runs last.
		if (getModuleBIMServerInformationWizardAction.getOtherModuleFound().equals("found")) {
			if (getModuleBIMServerInformationWizardAction.getOtherNewerModuleFound().equals("") ) {
				textDisplayPanelBellano.setNextButtonText("$L(GR_Strings, NextButtonAsUpgradeButton.text)");
			}
		}
		
		if (getModuleBIMServerInformationWizardAction.getInstalledStatus().equals("installedRegistered")) {
			textDisplayPanelBellano.setNextButtonText("$L(GR_Strings, NextButtonAsRepairButton.text)");
		}

	}

	/**
	 * Appends the product's required size, formatted from the long total, to text, and stores the
	 * total.
	 */
	public void getTotalSize()
	{
		try {
			final ProductService productservice = (ProductService) getService("productService");
			// Both size queries use the /product.xml tree root: the stored value is the raw byte
			// total and the appended string is its formatted form.
			setTotalSizeBeforeInstall(productservice.getRequiredBytes("/product.xml", productservice.getProductTreeRoot("/product.xml")).getTotalBytes());
			final String strSize = FileUtils.formatSizeAsBytes(productservice.getRequiredBytes("/product.xml", productservice.getProductTreeRoot("/product.xml")).getTotalBytes());
			text = text + strSize;
		} catch (final ServiceException serviceexception1) {
			return;
		}
	}

	/**
	 * Free space on the partition that getPartitionName reports; 0 when the file service cannot be
	 * obtained.
	 */
	public long getAvailableSpace()
	{
		try {
			final FileService fileservice = (FileService) getService("fileService");
			return fileservice.getPartitionFreeSpace(getPartitionName());
		} catch (final ServiceException serviceexception) {
			return 0L;
		}
	}

	/**
	 * Picks, from the file service's partition list, the one holding the absoluteInstallLocation
	 * property of /product.xml; "" on ServiceException.
	 */
	public String getPartitionName()
	{
		try {
			final FileService fileservice = (FileService) getService("fileService");
			final String partitionNames[] = fileservice.getPartitionNames();
			final ProductService productservice = (ProductService) getService("productService");
			final String absoluteInstallLocation = (String) productservice.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
			return fileservice.getPartitionName(absoluteInstallLocation, partitionNames);
		} catch (final ServiceException serviceexception) {
			return "";
		}
	}

	/**
	 * Same partition, except that a result equal to the resolved "/" is replaced by the install
	 * location itself.
	 */
	public String getPartitionName2()
	{

		String partition = getPartitionName();

		if (partition.equals(resolveString("/"))) {
			partition = resolveString("$P(absoluteInstallLocation)");
		}
		return partition;
	}

	/**
	 * Returns the path unconverted if the Mac file-utils service cannot be obtained; the failure
	 * is logged.
	 */
	private String toHfsStylePath(String path)
	{
		GSMacFileUtilsService mfService = null;
		try {
			// The service is looked up by class name through GSServiceManager; a
			// GSServiceException leaves mfService null.
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(getGSMacFileUtilsServiceClass().getName(), this);
		} catch (final GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}

		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		}
		return path;
	}

	public void build(WizardBuilderSupport support)
	{

		support.putRequiredService("productService");
		support.putRequiredService("fileService");

		try {
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");

			// The Mac file-utils service is put only when build itself runs on macOS, after
			// GSServiceManager's own classes and OS are registered.
			GSServiceManager.putClasses(support);
			support.putClass((osClass == null ? (osClass = classForName("com.bellano.util.OS")) : osClass).getName());
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(getGSMacFileUtilsServiceClass().getName(), support);
				} catch (final GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}

		} catch (final IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	public void setTotalSizeBeforeInstall(long totalSizeBeforeInstall)
	{
		this.totalSizeBeforeInstall = totalSizeBeforeInstall;
	}

	public long getTotalSizeBeforeInstall()
	{
		return this.totalSizeBeforeInstall;
	}

	public void setBeInDir(String beInDir)
	{
		this.beInDir = beInDir;
	}

	public String getBeInDir()
	{
		return this.beInDir;
	}

	// class references resolved lazily on first use and cached
	private static Class gsMacFileUtilsServiceClass;
	private static Class osClass;

	/**
	 * Loads the class on the first call and reuses the cached reference afterwards.
	 */
	private static Class getGSMacFileUtilsServiceClass()
	{
		if (gsMacFileUtilsServiceClass == null) {
			gsMacFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService");
		}
		return gsMacFileUtilsServiceClass;
	}

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need no checked handling
     * for it.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
