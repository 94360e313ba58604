/*
 * A wizard panel that lets the user pick product features, reading and writing feature state
 * through the product service for "/product.xml" and reporting the space required and free on the
 * install location's partition. The product tree, the install sequence and the per-bean installed
 * flags are loaded lazily and cached. resetCachedValues drops these caches; it runs on each panel
 * entry and after each setBeanActive write, so later queries fetch state again. Space and
 * partition lookups branch on OS.isMacOSX: macOS uses a Mac file-utility service and the output of
 * "diskutil list", and other systems use the wizard file service.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;


public class FeaturePanelBellano extends WizardPanel {

    private String rootDisplayName = "";
    private String consoleSelectDifferentItem = ""; // not used
    private String busyMessage = "";

    private ProductTree cachedProductTree = null;
    private SoftwareObject[] cachedInstallSequence = null;
    /**
     * Maps a bean id to its Boolean installed flag. isBeanInstalled fills it and resetCachedValues
     * clears it.
     */
    private Hashtable cachedInstalled = new Hashtable();

    private int initialExpandLevel;
    private String requiredSpaceText;
    private String descriptionCaption;
    private boolean rememberExpandLevel;
    private String availableSpaceText;
    private int spaceMeasurementUnit;

    /**
     * Codes for spaceMeasurementUnit; the constructor picks MB.
     */
    public final static int MB = 1;
    public final static int GB = 2;


public FeaturePanelBellano() {
	super();
	setDescription("$L(com.installshield.product.i18n.ProductResources, FeaturePanel.description, $P(displayName))");
	setRootDisplayName("$L(com.installshield.product.i18n.ProductResources, FeaturePanel.rootNodeName)");
	initialExpandLevel = 1;
	setRequiredSpaceText("Required space on $WM(beanId.getPartitionName2)");
	setAvailableSpaceText("Available space on $WM(beanId.getPartitionName2)");
	setDescriptionCaption("Description");
	setSpaceMeasurementUnit(MB);
	setRememberExpandLevel(true);
}


/**
 * Registers the product and file services, the resource bundles and the helper classes the panel
 * needs when the installer runs.
 */
public void build(WizardBuilderSupport builder) {
	super.build(builder);

	builder.putRequiredService("productService");
    builder.putRequiredService("fileService");

    try {
	    builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
	} catch( IOException e ) {
	    builder.logEvent( this, "err", e );
	}
    
    // An IOException here skips the remaining puts in this block and is logged. The Mac
    // file-utility service is added only when the build itself runs on macOS; a failure there is
    // logged and the build goes on.
    try {
        builder.putResourceBundles( "GR_Strings" );
        builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
        GSServiceManager.putClasses(builder);
        builder.putClass(OS.class.getName());
        if (OS.isMacOSX()) {
            try {
                GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), builder);
            } catch (GSServiceException e) {
                logEvent( this, "err", e );
            }
        }
    } catch( IOException e ) {
        logEvent( this, "err", e );
    }


}


/**
 * Return the message to display in the wizard gui while determining the enabled and installed states of 
 * the features in the product tree.
 *
 * @return	String		The message to display or an empty string if no message should be displayed.
 */
public String getBusyMessage() {
    return busyMessage;
}


	/**
	 * Loaded once per cache period; null means the sequence has not been loaded yet or was reset.
	 */
	SoftwareObject[] getInstallSequence() throws ServiceException {
        if (cachedInstallSequence == null) {
            ProductService ps = (ProductService) getService("productService");
            cachedInstallSequence = ps.getCurrentSoftwareObjectInstallSequence("/product.xml");
        }

        return cachedInstallSequence;
    }


/**
 * Builds one options-template entry per feature, each carrying a "-P <beanId>.active=" line.
 * Template type 1 appends the value from getOptionsFileTemplateValueStr, and any other type
 * appends the feature's current active flag. For example, an active feature with id f1 yields "-P
 * f1.active=true". A service failure logs the error and returns an empty array.
 */
public OptionsTemplateEntry[] getOptionsTemplateEntries(int templateType) {
	ProductTree tree;
	try {
		ProductService ps = (ProductService) getService("productService");
		// Fetches a fresh tree here rather than using the cached one.
		tree = ps.getSoftwareObjectTree("/product.xml", new String[] { "active", "displayName", "visible", "description" });
	}
	catch (ServiceException se) {
		logEvent(this, "err", se);
		return new OptionsTemplateEntry[0];
	}

	Vector options = new Vector();
	ProductTreeIterator iterator = ProductTreeIteratorFactory.createFeatureIterator(tree.getRoot());
	// The iteration starts after begin() and stops when getNext returns end().
	for (ProductBean bean = iterator.getNext(iterator.begin()); bean != iterator.end(); bean = iterator.getNext(bean)) {
		ProductFeature feature = (ProductFeature) bean;
		// Resolves the feature's displayName property through a $P placeholder so that the title
		// and doc texts show the resolved name.
		String displayName = resolveString("$P(" + feature.getBeanId() + ".displayName)");
		String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "FeaturePanel.oteTitle", new String[] { displayName });
		String doc = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "FeaturePanel.oteDoc", new String[] { displayName, feature.getBeanId() });
		String line = "-P " + feature.getBeanId() + ".active=";
		// template type 1: options file template
		if (templateType == 1) {
			line += getOptionsFileTemplateValueStr();
		}
		else {
			line += feature.isActive();
		}

		options.addElement(new OptionsTemplateEntry(title, doc, line));
	}

	OptionsTemplateEntry[] entries = new OptionsTemplateEntry[options.size()];
	options.copyInto(entries);

	return entries;
}

/**
 * Loaded lazily with the properties from getRequiredFeatureProperties, so a subclass can override
 * that method to fetch more properties.
 */
protected ProductTree getProductTree() throws ServiceException {
	if (cachedProductTree == null) {
		ProductService ps = (ProductService) getService("productService");
		cachedProductTree = ps.getSoftwareObjectTree("/product.xml", getRequiredFeatureProperties());
	}

	return cachedProductTree;
}

protected String[] getRequiredFeatureProperties() {
	return new String[] { "active", "displayName", "visible", "description" };
}

/**
 * return the text for the root browser node.
 *
 * @return		the text for the root node
 */
public String getRootDisplayName() { return rootDisplayName; }


	/**
	 * A missing bean or a service failure counts as inactive.
	 */
	protected boolean isBeanActive(String beanId) {
		try {
			ProductBean pb = getProductTree().getBean(beanId);
			return (pb == null) ? false : pb.isActive();
		}
		catch (ServiceException se) {
			return false;
		}
	}

	/**
	 * The first query for a bean goes to the service. The result is cached, including the FALSE
	 * fallback after a failure, so a failed lookup is not retried until resetCachedValues runs.
	 */
	protected boolean isBeanInstalled(String beanId) {
        Boolean b = (Boolean) cachedInstalled.get(beanId);
        if (b == null) {
            try {
                ProductService ps = (ProductService) getService("productService");
                b = (Boolean) ps.getProductBeanProperty("/product.xml", beanId, "installed");
            } catch (ServiceException se) {
                logEvent(this, "err", se);
                logEvent( this, "wrn", "could not determine installed state for bean " + beanId + " - assuming not installed" );
                b = Boolean.FALSE;
            }

            cachedInstalled.put(beanId, b);
        }

        return b.booleanValue();
    }


	/**
	 * Returns true only when the bean exists, is not active, and its id appears in the current
	 * install sequence. A missing or active bean gives false, and any service failure is logged
	 * and gives false.
	 */
	boolean isBeanRequired(String beanId) {
		try {
			ProductBean bean = getProductTree().getBean(beanId);
			if (bean == null || (bean != null && bean.isActive())) {
				return false;
			}
			else {
				SoftwareObject[] beans = getInstallSequence();
				for (int i = 0; i < beans.length; i++) {
					if (((ProductBean) beans[i]).getBeanId().equals(beanId)) {
						return true;
					}
				}

				return false;
			}
		}
		catch (ServiceException se) {
			logEvent(this, "err", se);
			return false;
		}
	}

	/**
	 * A Product counts as visible only if it is not the tree root and its visible flag is set. A
	 * ProductFeature uses its own flag. Any other bean, a missing bean or a service failure gives
	 * false.
	 */
	protected boolean isBeanVisible(String beanId) {
		try {
			ProductBean pb = getProductTree().getBean(beanId);
            if ( pb instanceof Product ) {
                return ( ( pb != getProductTree().getRoot() ) && ((Product)pb).isVisible() );
            }
			else if ( pb instanceof ProductFeature ) {
                return ((ProductFeature)pb).isVisible();
            }
			else
				return false;
		}
		catch (ServiceException se) {
			return false;
		}
	}


/**
 * The local busyMessage shadows the field. The busy indicator is shown only when the resolved text
 * is non-empty. Caches are then cleared so the panel reads the current product state on entry.
 */
public boolean queryEnter(WizardBeanEvent evt) {
    String busyMessage = resolveString(this.busyMessage);
    if ((busyMessage != null) && (busyMessage.length() > 0)) {
        evt.getUserInterface().setBusy(resolveString(busyMessage));
    }

    resetCachedValues();
    return super.queryEnter(evt);
}


	/**
	 * Reset all cached values.
	 */
	protected void resetCachedValues() {
		cachedProductTree = null;
		cachedInstallSequence = null;
        cachedInstalled.clear();
	}


	/**
	 * Writes the active flag through the service and then drops every cache so later reads fetch
	 * the state after the write. On failure the error is logged and the caches are kept.
	 */
	protected void setBeanActive(String beanId, boolean selected) {
		try {
			ProductService ps = (ProductService) getService("productService");
			ps.setProductBeanProperty("/product.xml", beanId, "active", new Boolean(selected));
			resetCachedValues();
		}
		catch (ServiceException se) {
			logEvent(this, "err", se);
		}
	}


/**
 * set the busy message that should be displayed in the wizard gui while determining the enabled and installed states of 
 * features in the product tree.
 *
 * @param msg   String 	The message to display or an empty string if no message should be displayed.
 */
public void setBusyMessage(String msg) {
    busyMessage = msg;
}


/**
 * Set the text to display for the top browser node.
 *
 * @param str  String   The text to display.
 */
public void setRootDisplayName(String str) { rootDisplayName = str; }



public void setInitialExpandLevel(int level) {
	initialExpandLevel = level;
}


public int getInitialExpandLevel() {
	return initialExpandLevel;
}


public void setRequiredSpaceText(String text) {
	requiredSpaceText = text;
}


public String getRequiredSpaceText() {
	return requiredSpaceText;
}


public void setDescriptionCaption(String caption) {
	descriptionCaption = caption;
}


public String getDescriptionCaption() {
	return descriptionCaption;
}


public void setRememberExpandLevel(boolean value) {
	rememberExpandLevel = value;
}


public boolean getRememberExpandLevel() {
	return rememberExpandLevel;
}


public void setAvailableSpaceText(String text) {
	availableSpaceText = text;
}


public String getAvailableSpaceText() {
	return availableSpaceText;
}


public void setSpaceMeasurementUnit(int unit) {
	spaceMeasurementUnit = unit;
}

public int getSpaceMeasurementUnit() {
	return spaceMeasurementUnit;
}


/**
 * Total bytes required for the product tree's root as reported by the service; a service failure
 * gives 0.
 */
public long getRequiredSpace() {
	try {
		ProductService ps = (ProductService) getService("productService");
		return ps.getRequiredBytes("/product.xml", ps.getProductTreeRoot("/product.xml")).getTotalBytes();
	}
	catch (ServiceException se) {
		return 0;
	}
}


public long getAvailableSpace() {
    if (OS.isMacOSX()) {
        return getAvailableSpaceImplMac();
    }
    return getAvailableSpaceImpl();
}


/**
 * Reads the install location and looks for the first volume whose normalized name appears as
 * "/name/" inside it. It returns the free bytes of the entry at the same index in the volumes
 * list. For example, a location "/Volumes/Data/App" and a normalized name "Data" match on
 * "/Data/". If no volume matches, the root volume's free bytes are returned. An empty location or
 * an unavailable service gives 0.
 */
private long getAvailableSpaceImplMac() {

    String absoluteInstallLocation = "";
    try {
        ProductService ps = (ProductService)getService("productService");
        absoluteInstallLocation = (String)ps.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
    }
    catch (ServiceException e) {
    }
    // A service failure leaves the location empty, so it also ends here with 0.
    if (absoluteInstallLocation.equals("")) {
        return 0;
    }
    
    GSMacFileUtilsService mfService = null;
    try {
        mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().
                getService(GSMacFileUtilsService.NAME, this);
    } catch (GSServiceException e) {
        logEvent(FeaturePanelBellano.this, "err", e);
    }

    if (mfService != null) {
        String volumes[] = mfService.listVolumes();
        String volumesNormalized[] = mfService.listVolumesNormalized();
        // The loop bounds come from volumes but index volumesNormalized too, so the two lists are
        // read in parallel and must line up entry for entry.
        for (int i=0; i<volumes.length; i++) {
            if (absoluteInstallLocation.indexOf("/" + volumesNormalized[i] + "/") != -1 ) {
                return mfService.getVolumeFreeBytes(volumes[i]);
            }
        }
        // no matching volume: fall back to the root volume
        return mfService.getVolumeFreeBytes(mfService.getVolumeFromHfsPath(mfService.toHfsStylePath("/")));
    }
    // service is not available or error occured
    return 0;
}


/**
 * Free space on the partition chosen by getPartitionName; a service failure gives 0.
 */
private long getAvailableSpaceImpl() {
	try {
		FileService fs = (FileService) getService("fileService");
		return fs.getPartitionFreeSpace(getPartitionName());
	}
	catch (ServiceException se) {
		return 0;
	}
}


/**
 * Parses the output of "diskutil list". The first line containing both "NAME" and "SIZE" fixes the
 * column positions. Each later line longer than the SIZE column yields the text from the NAME
 * column up to the character before SIZE, trimmed, and non-blank results are appended. For
 * example, with NAME at 5 and SIZE at 30 this is substring(5, 29). An IOException keeps the names
 * collected so far.
 */
private String[] getPartitionNames() {
    String names[]  = new String[0];
    int posName = -1;
    int posSize = -1;
    
    Process p = null;
    try {
        p = Runtime.getRuntime().exec("diskutil list");
        BufferedReader br = new BufferedReader( new InputStreamReader(p.getInputStream()) );
        String l;
        while ((l = br.readLine()) != null) {
            // Until a header is found, both positions stay -1, so lines before the header are
            // skipped.
            if ((posName == -1) && (posSize == -1)) {
                posName = l.indexOf("NAME");
                posSize = l.indexOf("SIZE");
                if ((posName == -1) || (posSize == -1)) {
                    posName = -1;
                    posSize = -1;
                }
            }
            else {
                if (l.length() > posSize) {
                    String n = l.substring(posName, posSize-1);
                    n = n.trim();
                    if (n.length() > 0) {
                        names = addItemToArray(names, n);
                    }
                }
            }
        }
        
    } catch (IOException e) {
    }
    // Waits for the process to end and closes its three streams; errors from each step are ignored
    // so the names are still returned.
    if (p != null) {
        try {
            p.waitFor();
        } catch (InterruptedException e) {
        }
        try {
            p.getInputStream().close();
        } catch (IOException e) {
        }
        try {
            p.getErrorStream().close();
        } catch (IOException e) {
        }
        try {
            p.getOutputStream().close();
        } catch (IOException e) {
        }
    }
    return names;
}


/**
 * Returns a new array one longer with the item at the end, so each append copies the whole list.
 */
private String[] addItemToArray(String[] oldArray, String newString) {
    String ret[] = new String[oldArray.length + 1];
    System.arraycopy(oldArray, 0, ret, 0, oldArray.length);
    ret[oldArray.length] = newString;
    return ret;
}


public String getPartitionName() {
    if (OS.isMacOSX()) {
        return getPartitionNameImplMac();
    }
    return getPartitionNameImpl();
}


/**
 * Returns the first diskutil name that appears as "/name/" inside the install location. It returns
 * "/" when none matches and "" when a service cannot be obtained.
 */
private String getPartitionNameImplMac() {
	try {
        String names[];
	    names = getPartitionNames();
        ProductService ps;
        ps = (ProductService) getService("productService");
        String absoluteInstallLocation = (String)ps.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
        for (int i=0; i<names.length; i++) {
            if (absoluteInstallLocation.indexOf("/" + names[i] + "/") != -1) {
                return names[i];
            }
        }
        return "/";
	}
	catch (ServiceException se) {
		return "";
	}
}


/**
 * The file service chooses the partition for the install location from its own list of partition
 * names; a service failure gives "".
 */
private String getPartitionNameImpl() {
	try {
		FileService fs = (FileService) getService("fileService");
		String names[] = fs.getPartitionNames();
	    ProductService ps;
		ps = (ProductService) getService("productService");
	    String absoluteInstallLocation = (String)ps.getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
        return fs.getPartitionName(absoluteInstallLocation, names);
	}
	catch (ServiceException se) {
		return "";
	}
}


/**
 * On macOS the install location is converted to an HFS-style path, and the text before the first
 * ':' is returned. For example, "Disk:Apps:X" gives "Disk", and a path without a colon is returned
 * whole. If the conversion gives null, the unconverted location is returned. Other systems use
 * getPartitionName.
 */
public String getPartitionName2() {
    if (OS.isMacOSX()) {
        String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
        if (HfsStyleAbsoluteInstallLocation != null) {
            int pos = HfsStyleAbsoluteInstallLocation.indexOf(':');
            if (pos != -1) {
                return HfsStyleAbsoluteInstallLocation.substring(0, pos);
            }
            else {
                return HfsStyleAbsoluteInstallLocation;
            }
        }
        else {
            return resolveString("$P(absoluteInstallLocation)");
        }
    }
    else {
        return getPartitionName();
    }
}


/**
 * Returns null when the Mac file-utility service cannot be obtained; the failure is logged.
 */
private String toHfsStylePath(String path) {
    GSMacFileUtilsService mfService = null;
    try {
        mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().
                getService(GSMacFileUtilsService.class.getName(), this);
    } catch (GSServiceException e) {
        logEvent(FeaturePanelBellano.this, "err", e);
    }

    if (mfService != null) {
        return mfService.toHfsStylePath(path);
    }
	return null;
}


}
