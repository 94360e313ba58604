/*
 * Wizard panel that, on entry, takes the installed product found by a separately configured finder
 * action bean, and on exit can check that product's install directory before the wizard moves on.
 * queryEnter looks up the finder by the id in m_finderBeanId and copies its product into
 * m_product. getProductLocation derives a path from that product. queryExit passes the path to
 * validateDestination only when the status is the found-but-older value and the selected action is
 * applying the hotfix. Validation converts Mac HFS-style paths, rejects blank paths and paths
 * containing '!', and tests writability by creating and then deleting any missing directories.
 * Each failed check shows a message and keeps the wizard on the panel.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.StringUtils;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GSInstalledProductCheckPanel extends WizardPanel {

	private static final int PRODUCTSTATUS_NOTFOUND = 1;
	private static final int PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE = 2;
	private static final int PRODUCTSTATUS_FOUNDBUTOLDER = 3;
	private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXED = 4;
	private static final int PRODUCTSTATUS_FOUNDBUTNEWER = 5;
	private static final int PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND = 6;
	private static final int PRODUCTSTATUS_FOUNDPRODUCTNOTFOUND = 7;
	
	private static final int ACTION_FINISH = 1;
	private static final int ACTION_APPLY_HOTFIX = 2;
	private static final int ACTION_CHOOSE_ANOTHER = 3;

	/**
	 * Id of the wizard bean, expected to be a GSInstalledProductFinderAction, whose product
	 * queryEnter reads; a null or blank id makes queryEnter refuse entry.
	 */
	private String				m_finderBeanId;

	private	GSProductVersion	m_minimumProductVersion;
	private	GSProductVersion	m_hotfixProductVersion;

	private GSInstalledProduct	m_product;
	private String				m_searchProduct;
	/**
	 * Only set from outside through setProductStatus and never computed here; queryExit compares
	 * it with PRODUCTSTATUS_FOUNDBUTOLDER.
	 */
	private int					m_productStatus;
	
	/**
	 * Stays 0 until setSelectedAction is called, and 0 matches none of the ACTION_ values, so
	 * queryExit skips validation by default.
	 */
	private int					m_selectedAction;
	public GSInstalledProductCheckPanel()
	{
	}

	public	String	getFinderBeanId()
	{
		return m_finderBeanId;
	}

	public	void	setFinderBeanId( String finderBeanId )
	{
		m_finderBeanId = finderBeanId;
	}

	public	GSProductVersion	getMinimumProductVersion()
	{
		return m_minimumProductVersion;
	}

	public	void			setMinimumProductVersion( GSProductVersion minimumProductVersion )
	{
		m_minimumProductVersion = minimumProductVersion;
	}

	public	GSProductVersion	getHotfixProductVersion()
	{
		return m_hotfixProductVersion;
	}

	public	void	setHotfixProductVersion( GSProductVersion hotfixProductVersion )
	{
		m_hotfixProductVersion = hotfixProductVersion;
	}

	public	GSInstalledProduct	getProduct()
	{
		return m_product;
	}

	public void setProduct( GSInstalledProduct product )
	{
		m_product = product;
	}

	public	String	getSearchProduct()
	{
		return m_searchProduct;
	}

	public	void	setSearchProduct( String searchProduct )
	{
		m_searchProduct = searchProduct;
	}

	public	void	setProductStatus( int productStatus )
	{
		m_productStatus = productStatus;
	}

	public	int		getProductStatus()
	{
		return m_productStatus;
	}

	public	void	setSelectedAction( int selectedAction )
	{
		m_selectedAction = selectedAction;
	}

	public	int		getSelectedAction()
	{
		return m_selectedAction;
	}

	public	void	build( WizardBuilderSupport support )
	{
		super.build( support );
	}

	/**
	 * Returning false keeps the wizard from entering the panel, and both failures are logged.
	 * m_product is overwritten on every entry, so a product set earlier through setProduct is
	 * replaced by the finder's.
	 */
	public boolean	queryEnter( WizardBeanEvent event )
	{
		if( m_finderBeanId == null || m_finderBeanId.trim().length() == 0 )
		{
			logEvent( this, "err", "The finder bean id property is not specified." );
			return false;
		}

		WizardBean finder = getWizardTree().findWizardBean( m_finderBeanId );

		if( finder == null || ((Object) finder instanceof GSInstalledProductFinderAction) == false )
		{
			logEvent( this, "err", "The specified finder bean is not found." );
			return false;
		}

		m_product = ((GSInstalledProductFinderAction) (Object) finder).getProduct();

		return true;
	}

	/**
	 * Only the one status and action pair is validated; every other combination lets the wizard
	 * leave unchecked.
	 */
	public boolean	queryExit( WizardBeanEvent event )
	{
		if ((getProductStatus() == GSInstalledProductCheckPanel.PRODUCTSTATUS_FOUNDBUTOLDER) && (m_selectedAction == ACTION_APPLY_HOTFIX))
		{
			if (validateDestination() == false)
				return false;
		}
				
		return true;
	}


	/**
	 * Returns true only when the product location passes every check; each false return has
	 * already shown the user a message.
	 */
	private boolean validateDestination() {
		String productLocation = getProductLocation();
		String destination = productLocation;

		// on Mac the location may be an HFS style path that has to be converted
		if (OS.isMacOSX() && productLocation.indexOf(':') != -1)
		{
			GSMacFileUtilsService mfService = null;
			try {
				mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager()
					.getService(GSMacFileUtilsService.NAME, this);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}

			// If the Mac service can't be obtained, the HFS path goes on to the remaining checks
			// unconverted.
			if (mfService != null) {
				String volume = mfService.getVolumeFromHfsPath(productLocation);
				String[] volumes = mfService.listVolumes();
				boolean found = false;
				if (volumes != null && volumes.length > 0) {
					for (int i = 0; i < volumes.length; i++) {
						if (volumes[i].equalsIgnoreCase(volume)) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					try {
						getWizard().getServices().displayUserMessage(
								LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
								"DestinationPanel.destinationDirectory"),
								LocalizedStringResolver.resolve("GR_Strings",
								"GSDestinationPanel.invalidVolume"),
								4);
					} catch (ServiceException sex) {
						throw new Error("Failed to show error message.");
					}

					return false;
				}

				destination = mfService.toUnxStylePath(productLocation);
			}
		} else {
			destination = productLocation;
		}

		if (StringUtils.isWhitespace(destination)) {
			showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources",
					"DestinationPanel.destinationDirectory", "DestinationPanel.specifyDirectory");
			return false;
		}

		// '!' is refused with its own message before the file service is consulted.
		if (destination.indexOf('!') != -1) {
			String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
            String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.invalidCharacter");
			showErrorMessage(title, message);
			return false;
		}

		// validateFileName reports a bad name by throwing ServiceException, whose message is shown
		// under the destination title.
		try {
			FileService fileService = (FileService) getService("fileService");
			fileService.validateFileName(destination);

			if (isDirectoryWritable(fileService, destination)) {
				return true;
			} else {
				showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory",
						"notWritable", new String[] { destination });
				return false;
			}
		} catch (ServiceException sex) {
			showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage());
			return false;
		}
	}

	// checks writability by creating the missing directories and removing them again
	private boolean isDirectoryWritable(FileService fileService, String directory) {
		try {
			// An existing directory is checked directly; for an existing path the loop below
			// collects nothing, so the create-and-delete probe only touches missing directories.
			if (fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory)) {
				throw new IOException("Directory exists and its read-only");
			}

			ArrayList create = new ArrayList();
			ArrayList delete = new ArrayList();

			String dir;
			// Walks up from the target until it reaches an existing ancestor or a null parent.
			// Example: for /a/b/c with only /a present, create holds /a/b/c then /a/b, and
			// reversing it creates the parents first.
			for (dir = directory; dir != null && !fileService.fileExists(dir); dir = fileService.getParent(dir))
				create.add(dir);

			Collections.reverse(create);
			try {
				Iterator ci = create.iterator();
				while(ci.hasNext()) {
					dir = (String) ci.next();
					fileService.createDirectory(dir);
					delete.add(dir);
				}
			} finally {
				Collections.reverse(delete);
				Iterator di = delete.iterator();
				while(di.hasNext())
					fileService.deleteDirectory((String) di.next());
			}
		} catch (ServiceException sex) {
			logEvent(this, "wrn", sex.getMessage());
			return false;
		} catch (IOException ioex) {
			logEvent(this, "wrn", ioex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * All the message helpers pass the same 4 to displayUserMessage and turn a failure to display
	 * into an Error instead of a false return.
	 */
	private void showErrorMessage(String title, String message) {
		try {
			getWizard().getServices().displayUserMessage(title, message, 4);
		} catch (ServiceException sex) {
			throw new Error("Failed to show error message.");
		}
	}

	private void showLocalizedErrorMessage(String bundle, String title, String message) {
		try {
			getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title),
					LocalizedStringResolver.resolve(bundle, message), 4);
		} catch (ServiceException sex) {
			throw new Error("Failed to show error message.");
		}
	}

	private void showLocalizedErrorMessage(String bundle, String title, String message, String[] messageArguments) {
		try {
			getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title),
					LocalizedStringResolver.resolve(bundle, message, messageArguments), 4);
		} catch (ServiceException sex) {
			throw new Error("Failed to show error message.");
		}
	}

	/**
	 * On Mac the path comes back in HFS form when the Mac file service is available, which
	 * validateDestination converts back. Without a product it returns null on Mac and an empty
	 * string elsewhere.
	 */
	public String getProductLocation() {
		if (OS.isMacOSX())
			return getProductLocationImplMac();
		else
			return getProductLocationImpl();
	}

	private String getProductLocationImplMac() {
		GSInstalledProduct product = getProduct();

		if (product != null) {
			GSMacFileUtilsService mfService = null;
			try {
				mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager()
					.getService(GSMacFileUtilsService.NAME, this);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}

			if (mfService != null) {
				return mfService.toHfsStylePath(product.getProductInstallLocation().getAbsolutePath());
			} else {
				return getProductLocationImpl();
			}
		}

		return null;
	}

	private String getProductLocationImpl() {
		GSInstalledProduct product = getProduct();

		if (product != null)
			return product.getProductInstallLocation().getAbsolutePath();

		return "";
	}

}
