/*
 * Runs a feature-selection wizard panel over the product tree in "/product.xml", read through the
 * product service. The product tree, the current install sequence and each bean's installed flag
 * are fetched lazily and cached. All three caches are cleared each time the panel is entered and
 * after every change to a bean's active state, so the panel's queries always reflect the latest
 * selection. Required space is the product service's byte total for the whole tree. Available
 * space comes from the file service for the partition that holds the install location. The default
 * space texts call getPartitionName2, which on Mac OS X takes the volume name from an HFS-style
 * path.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.ProductTreeIterator;
import com.installshield.product.ProductTreeIteratorFactory;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class FeaturePanelBellano extends WizardPanel {
	private String rootDisplayName;
	private String consoleSelectDifferentItem;
	private String busyMessage;
	/**
	 * Caches below are filled on demand and emptied by resetCachedValues.
	 */
	private ProductTree cachedProductTree;
	private SoftwareObject[] cachedInstallSequence;
	/**
	 * Maps a bean id to a Boolean installed flag.
	 */
	private Hashtable cachedInstalled;
	private int initialExpandLevel;
	private String requiredSpaceText;
	private String descriptionCaption;
	private boolean rememberExpandLevel;
	private String availableSpaceText;
	/**
	 * Compared against MB and GB; the constructor sets 1, which is MB.
	 */
	private int spaceMeasurementUnit;
	public static final int MB = 1;
	public static final int GB = 2;

	static Class osClass;
	static Class macFileUtilsServiceClass;

	public FeaturePanelBellano() {
		this.rootDisplayName = "";
		this.consoleSelectDifferentItem = "";
		this.busyMessage = "";
		this.cachedProductTree = null;
		this.cachedInstallSequence = null;
		this.cachedInstalled = new Hashtable();
		this.setDescription("$L(com.installshield.product.i18n.ProductResources, FeaturePanel.description, $P(displayName))");
		this.setRootDisplayName("$L(com.installshield.product.i18n.ProductResources, FeaturePanel.rootNodeName)");
		this.initialExpandLevel = 1;
		this.setRequiredSpaceText("Required space on $WM(beanId.getPartitionName2)");
		this.setAvailableSpaceText("Available space on $WM(beanId.getPartitionName2)");
		this.setDescriptionCaption("Description");
		this.setSpaceMeasurementUnit(1);
		this.setRememberExpandLevel(true);
	}

	public void build(WizardBuilderSupport builder) {
		super.build(builder);
		builder.putRequiredService("productService");
		builder.putRequiredService("fileService");

		try {
			builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
		} catch (IOException e) {
			builder.logEvent(this, "err", e);
		}

		// ProductResources is registered again here after the block above. An IOException in this
		// block skips the remaining registrations.
		try {
			builder.putResourceBundles("GR_Strings");
			builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(builder);
			builder.putClass(((osClass != null) ? osClass : (osClass = loadClass("com.bellano.util.OS"))).getName());
			// Decided on the build machine: the Mac file-utilities service is bundled only when
			// the build runs on Mac OS X.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(((macFileUtilsServiceClass != null) ? macFileUtilsServiceClass : (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService"))).getName(), this, builder);
				} catch (GSServiceException e) {
					logEvent(this, "err", e);
				}
			}
		} catch (IOException e) {
			logEvent(this, "err", e);
		}
	}

	public String getBusyMessage() {
		return this.busyMessage;
	}

	SoftwareObject[] getInstallSequence() throws ServiceException {
		if (this.cachedInstallSequence == null) {
			ProductService svc = (ProductService) this.getService("productService");
			this.cachedInstallSequence = svc.getCurrentSoftwareObjectInstallSequence("/product.xml");
		}

		return this.cachedInstallSequence;
	}

	/**
	 * Fetches its own tree rather than using the cache. Each feature yields "-P <beanId>.active="
	 * followed by a placeholder value when type is 1, or otherwise by the feature's current state.
	 * Example: an active feature "f1" with type 2 gives "-P f1.active=true". A service failure
	 * gives an empty array.
	 */
	public OptionsTemplateEntry[] getOptionsTemplateEntries(int type) {
		ProductTree tree;
		try {
			ProductService svc = (ProductService) this.getService("productService");
			tree = svc.getSoftwareObjectTree("/product.xml", new String[] { "active", "displayName", "visible", "description" });
		} catch (ServiceException e) {
			this.logEvent(this, "err", e);
			return new OptionsTemplateEntry[0];
		}

		Vector options = new Vector();
		ProductTreeIterator itor = ProductTreeIteratorFactory.createFeatureIterator(tree.getRoot());

		// The first bean visited is getNext(begin()), and the loop stops when it reaches end().
		for (ProductBean bean = itor.getNext(itor.begin()); bean != itor.end(); bean = itor.getNext(bean)) {
			ProductFeature feature = (ProductFeature) bean;
			String displayName = this.resolveString("$P(" + feature.getBeanId() + ".displayName)");
			String description = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "FeaturePanel.oteTitle", new String[] { displayName });
			String doc = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "FeaturePanel.oteDoc", new String[] { displayName, feature.getBeanId() });
			String templateEntry = "-P " + feature.getBeanId() + ".active=";
			if (type == 1) {
				templateEntry = templateEntry + this.getOptionsFileTemplateValueStr();
			} else {
				templateEntry = templateEntry + feature.isActive();
			}

			options.addElement(new OptionsTemplateEntry(description, doc, templateEntry));
		}

		OptionsTemplateEntry[] anOptionsTemplateEntries = new OptionsTemplateEntry[options.size()];
		options.copyInto(anOptionsTemplateEntries);
		return anOptionsTemplateEntries;
	}

	protected ProductTree getProductTree() throws ServiceException {
		if (this.cachedProductTree == null) {
			ProductService svc = (ProductService) this.getService("productService");
			this.cachedProductTree = svc.getSoftwareObjectTree("/product.xml", this.getRequiredFeatureProperties());
		}

		return this.cachedProductTree;
	}

	protected String[] getRequiredFeatureProperties() {
		return new String[] { "active", "displayName", "visible", "description" };
	}

	public String getRootDisplayName() {
		return this.rootDisplayName;
	}

	protected boolean isBeanActive(String beanId) {
		try {
			ProductTree tree = this.getProductTree();
			ProductBean bean = tree.getBean(beanId);
			// An unknown bean id or a service failure both count as inactive.
			return bean == null ? false : bean.isActive();
		} catch (ServiceException e) {
			return false;
		}
	}

	protected boolean isBeanInstalled(String beanId) {
		Boolean installed = (Boolean) this.cachedInstalled.get(beanId);
		// A failed lookup is logged and cached as FALSE, so it is not retried until the caches are
		// reset.
		if (installed == null) {
			try {
				ProductService svc = (ProductService) this.getService("productService");
				installed = (Boolean) svc.getProductBeanProperty("/product.xml", beanId, "installed");
			} catch (ServiceException e) {
				this.logEvent(this, "err", e);
				this.logEvent(this, "wrn", "could not determine installed state for bean " + beanId + " - assuming not installed");
				installed = Boolean.FALSE;
			}

			this.cachedInstalled.put(beanId, installed);
		}

		return installed.booleanValue();
	}

	/**
	 * True only when the bean exists, is not active, and still appears in the current install
	 * sequence, matched by bean id. An unknown bean or a service failure gives false.
	 */
	boolean isBeanRequired(String beanId) {
		try {
			ProductTree tree = this.getProductTree();
			ProductBean bean = tree.getBean(beanId);
			if (bean == null || bean.isActive()) {
				return false;
			}

			SoftwareObject[] sequence = this.getInstallSequence();

			for (int i = 0; i < sequence.length; ++i) {
				if (((ProductBean) sequence[i]).getBeanId().equals(beanId)) {
					return true;
				}
			}

			return false;
		} catch (ServiceException e) {
			this.logEvent(this, "err", e);
			return false;
		}
	}

	protected boolean isBeanVisible(String beanId) {
		try {
			ProductTree tree = this.getProductTree();
			ProductBean bean = tree.getBean(beanId);
			// The tree's root product is never visible. Other products and features report their
			// own flag, and beans of any other type, or a missing bean, count as hidden.
			if (bean instanceof Product) {
				return bean == this.getProductTree().getRoot() ? false : ((Product) bean).isVisible();
			} else if (!(bean instanceof ProductFeature)) {
				return false;
			} else {
				return ((ProductFeature) bean).isVisible();
			}
		} catch (ServiceException e) {
			return false;
		}
	}

	public boolean queryEnter(WizardBeanEvent e) {
		// The message is resolved once to test for emptiness, then resolved again before it is
		// shown.
		String msg = this.resolveString(this.busyMessage);
		if (msg != null && msg.length() > 0) {
			String resolved = this.resolveString(msg);
			e.getUserInterface().setBusy(resolved);
		}

		// Clearing the caches here makes every entry to the panel re-read the tree, the install
		// sequence and the installed flags.
		this.resetCachedValues();
		return super.queryEnter(e);
	}

	protected void resetCachedValues() {
		this.cachedProductTree = null;
		this.cachedInstallSequence = null;
		this.cachedInstalled.clear();
	}

	protected void setBeanActive(String beanId, boolean active) {
		try {
			ProductService svc = (ProductService) this.getService("productService");
			svc.setProductBeanProperty("/product.xml", beanId, "active", new Boolean(active));
			// A change to one bean can alter the tree and the install sequence, so every cache is
			// dropped.
			this.resetCachedValues();
		} catch (ServiceException e) {
			this.logEvent(this, "err", e);
		}
	}

	public void setBusyMessage(String busyMessage) {
		this.busyMessage = busyMessage;
	}

	public void setRootDisplayName(String rootDisplayName) {
		this.rootDisplayName = rootDisplayName;
	}

	public void setInitialExpandLevel(int initialExpandLevel) {
		this.initialExpandLevel = initialExpandLevel;
	}

	public int getInitialExpandLevel() {
		return this.initialExpandLevel;
	}

	public void setRequiredSpaceText(String requiredSpaceText) {
		this.requiredSpaceText = requiredSpaceText;
	}

	public String getRequiredSpaceText() {
		return this.requiredSpaceText;
	}

	public void setDescriptionCaption(String descriptionCaption) {
		this.descriptionCaption = descriptionCaption;
	}

	public String getDescriptionCaption() {
		return this.descriptionCaption;
	}

	public void setRememberExpandLevel(boolean rememberExpandLevel) {
		this.rememberExpandLevel = rememberExpandLevel;
	}

	public boolean getRememberExpandLevel() {
		return this.rememberExpandLevel;
	}

	public void setAvailableSpaceText(String availableSpaceText) {
		this.availableSpaceText = availableSpaceText;
	}

	public String getAvailableSpaceText() {
		return this.availableSpaceText;
	}

	public void setSpaceMeasurementUnit(int spaceMeasurementUnit) {
		this.spaceMeasurementUnit = spaceMeasurementUnit;
	}

	public int getSpaceMeasurementUnit() {
		return this.spaceMeasurementUnit;
	}

	public long getRequiredSpace() {
		try {
			ProductService svc = (ProductService) this.getService("productService");
			// Totals bytes from the product root, so this covers the whole tree. A service failure
			// gives 0, the same value as a truly empty total.
			return svc.getRequiredBytes("/product.xml", svc.getProductTreeRoot("/product.xml")).getTotalBytes();
		} catch (ServiceException e) {
			return 0L;
		}
	}

	public long getAvailableSpace() {
		try {
			FileService fileService = (FileService) this.getService("fileService");
			// A failure gives 0, which looks the same as a full partition.
			return fileService.getPartitionFreeSpace(this.getPartitionName());
		} catch (ServiceException e) {
			return 0L;
		}
	}

	public String getPartitionName() {
		try {
			FileService fileService = (FileService) this.getService("fileService");
			String[] names = fileService.getPartitionNames();
			ProductService svc = (ProductService) this.getService("productService");
			// A null bean id asks for the install location, which is then matched against the
			// known partition names. Any service failure gives an empty string.
			String spec = (String) svc.getProductBeanProperty("/product.xml", (String) null, "absoluteInstallLocation");
			return fileService.getPartitionName(spec, names);
		} catch (ServiceException e) {
			return "";
		}
	}

	public String getPartitionName2() {
		if (OS.isMacOSX()) {
			String hfsPath = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
			if (hfsPath != null) {
				// The volume is the text before the first colon. Example: "Disk:Applications:App"
				// gives "Disk", and a path with no colon is returned whole. If the conversion
				// yields null, the unconverted install location is returned.
				int posi = hfsPath.indexOf(':');
				if (posi != -1) {
					return hfsPath.substring(0, posi);
				} else {
					return hfsPath;
				}
			} else {
				return resolveString("$P(absoluteInstallLocation)");
			}
		} else {
			return getPartitionName();
		}
	}

	private String toHfsStylePath(String winStylePath) {
		GSMacFileUtilsService mfService = null;
		try {
			// Unlike the run-time lookup in the desktop-shortcuts action, this uses getService. A
			// failure is logged, and toHfsStylePath then returns null.
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(((macFileUtilsServiceClass != null) ? macFileUtilsServiceClass : (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService"))).getName(), this);
		} catch (GSServiceException e) {
			logEvent(this, "err", e);
		}

		return (mfService != null) ? mfService.toHfsStylePath(winStylePath) : null;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
