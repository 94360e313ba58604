/*
 * Works out how the release being installed relates to the copies of the product already
 * registered, and stores the answer in `installedStatus` as "notinstalled", "installed",
 * "installedolder" or "installednewer". `execute` reads the product UID and release through `$P`
 * property expressions and asks the registry service for the matching software objects. For each
 * registered copy with the same release, it shows a repair entry on the setup-type panel and
 * passes the locations to the save/restore action. It then compares releases as a number plus an
 * optional trailing capital letter. An older installed copy gets an uninstall key set on the
 * delete action, and a newer one sets the product's `installLocation`. The other beans are found
 * by bean id and are optional.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.IOException;

public class IsAlreadyInstalled extends WizardAction {

    /**
     * Starts as "notinstalled" and stays so when no registered copy exists or the registry lookup
     * throws `ServiceException`.
     */
    private String installedStatus = "notinstalled";
    /**
     * Built up by `ReadChildren` and searched by `getBeanId`; `ReadChildren` only appends, so each
     * call adds another copy of every pair.
     */
    private String stringIdsUids = "";

    public void execute(WizardBeanEvent event) {
		// GSLogAll
		GSLogAll gsLogAll = null;
		// The logging bean is optional, so every log call below checks for null first.
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll) wizardBean;
		}

        if (gsLogAll != null) gsLogAll.log("IsAlreadyInstalled");

		try	{
            String productID = GetProductID();
            // Resolves the product bean's key UID property so the registry can be queried for
            // every registered copy of this product.
            String productUID = resolveString("$P("+productID+".key.UID)");
            RegistryService regService = (RegistryService)getService("registryService");
            SoftwareObject[] softObj = regService.getSoftwareObjects(productUID);
            if (softObj.length > 0)	{
				// current product release
				String releaseNumber = resolveString("$P("+productID+".key.version.update)");
				// For example, "12B" splits into 12 and "B", while "12" splits into 12 and " ".
				int releaseNumberPartNumber = getReleaseNumberPartNumber(releaseNumber);
				String releaseNumberPartLetter = getReleaseNumberPartLetter(releaseNumber);
				
				// highest installed release
				int indexhighest = -1;
				String highestinstalledReleaseNumber = "";
				int highestinstalledReleaseNumberPartNumber = 0;
				// A single space is the letter part of an unlettered release, and it sorts before
				// 'A'–'Z'; so "12" ranks below "12A".
				String highestinstalledReleaseNumberPartLetter = " ";
				
				SetupTypeBellano[] setupTypes;
				
				// read the fresh repair bean instance
				wizardBean = getWizardTree().findWizardBean("repairorfreshinstall");
				if (wizardBean != null) {

					SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano)wizardBean;
					setupTypes = setupTypePanelBellano.getSetupTypes();
					// Entry 0 stays as it is. Every later entry is hidden and is shown again only
					// when a registered copy fills that slot.
					for (int i = 1; i < setupTypes.length; i++) {
						setupTypes[i].setVisible(false);
					}

					int foundInstances = 1;
					
					String installLocationInstancesChain = "";

					for(int i = 0; i < softObj.length; i++) {
						// Only copies whose update string equals the current release exactly get a
						// repair entry.
						if (releaseNumber.compareTo(softObj[i].getKey().getVersion().getUpdate()) == 0) {
							String instanceInstallLocation = softObj[i].getInstallLocation();
							
							if (installLocationInstancesChain.equals("")) {
								installLocationInstancesChain = instanceInstallLocation;
							} else {
								installLocationInstancesChain = installLocationInstancesChain + "|" + instanceInstallLocation;	
							}
														
							if (OS.isMacOSX()) {
								// Only the description gets the HFS-style path. The chained
								// location keeps the registry form, and so does the description
								// when the Mac service is unavailable.
								String hfsStyleLocation = toHfsStylePath(instanceInstallLocation);
								if (hfsStyleLocation != null) {
									instanceInstallLocation = hfsStyleLocation;
								}
							}

							// `foundInstances` starts at 1, so the first matching copy fills panel
							// entry 1; the panel needs one more entry than the number of matches
							// it shows.
							setupTypes[foundInstances].setVisible(true);
							
							String displayName = setupTypes[foundInstances].getDisplayName();
							
							// The display name is compared as its unresolved `$L` expression. The
							// chosen description key gets the install location appended as a
							// message argument.
							if (displayName.equals("$L(GR_Strings, FreshRepairPanel.RepairUpdate.displayName)")) {
								setupTypes[foundInstances].setDescription("$L(GR_Strings, FreshRepairPanel.RepairUpdate.description, " + instanceInstallLocation + ")");
							} else {
								setupTypes[foundInstances].setDescription("$L(GR_Strings, FreshRepairPanel.Repair.description, " + instanceInstallLocation + ")");
							}

							foundInstances++;
							// Stopping at 6 allows at most five repair entries, in panel slots 1
							// to 5.
							if (foundInstances == 6) break; // Maximum supported instances
						}
					}
					
					
					// Five registered objects of the product, whatever their release, are the most
					// it allows, so no fresh install is offered then, unless no repair entry is shown.
					if (softObj.length == 5 && foundInstances > 1) {
						setupTypes[0].setVisible(false);	
					}
					
										
					// Entry 0 is kept along with the filled repair slots. For example, two matches
					// give `foundInstances` 3, so entries 0, 1 and 2 are kept.
					SetupTypeBellano[] setupTypesNew = new SetupTypeBellano[foundInstances];
					
					for (int i = 0; i < foundInstances; i++) {
						setupTypesNew[i] = setupTypes[i];
					}

					
					setupTypePanelBellano.setSetupTypes(setupTypesNew);
					
					// With no matching copy the chain stays empty, and the split yields a
					// one-element array holding an empty string.
					String[] installLocationInstances = installLocationInstancesChain.split("\\|");
					
					wizardBean = getWizardTree().findWizardBean("saverestoreinstalledstatuswizardaction");
					if (wizardBean != null) {
						SaveRestoreInstalledStatusWizardAction saveRestoreInstalledStatusWizardAction = ((SaveRestoreInstalledStatusWizardAction)wizardBean);
						saveRestoreInstalledStatusWizardAction.setInstallLocationInstances(installLocationInstances);
					}
				}


				// find the highest installed release of the product
				for(int i = 0; i < softObj.length; i++) {
					// This loop tracks the highest registered release and its index, and returns
					// at the first copy whose release exactly equals the current one.
					String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
					int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
					String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
					
					if (highestinstalledReleaseNumber.compareTo("") == 0) {
						highestinstalledReleaseNumber = installedReleaseNumber;
						highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
						highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
						indexhighest = i;
					} else {
						// Comparing numbers rather than strings ranks "10" above "9". With equal
						// numbers, the letter decides: "12A" ranks above "12" because 'A' sorts
						// after the space.
						if ((installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber) ||
						    (installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber &&
							 installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0)) {
							highestinstalledReleaseNumber = installedReleaseNumber;
							highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
							highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
							indexhighest = i;
						}
					}
					
					
					// check if a concrete number is installed
					if (releaseNumber.compareTo(installedReleaseNumber) == 0) {
						
						// An exact match records that copy's location as the product's
						// `installLocation` and skips the comparison below.
						setInstalledStatus("installed");
						SetInstallLocation(softObj[i].getInstallLocation());

                        if (gsLogAll != null) gsLogAll.log("IsAlreadyInstalled: installed: "+softObj[i].getInstallLocation());
						
						return;
					}
				}


				// `softObj` is non-empty here, and the first iteration always sets `indexhighest`,
				// so the index is valid.
				String installedReleaseNumber = softObj[indexhighest].getKey().getVersion().getUpdate();
				int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
				String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);

				// compare product version with highest installed version 
				int compare = releaseNumber.compareTo(installedReleaseNumber);
				
				if (compare != 0) {
					if (releaseNumberPartNumber > installedReleaseNumberPartNumber) {
						compare = 1;
					} else if (releaseNumberPartNumber == installedReleaseNumberPartNumber) {
						if (releaseNumberPartLetter.compareTo(installedReleaseNumberPartLetter) > 0) {
							compare = 1;
						} else if (releaseNumberPartLetter.compareTo(installedReleaseNumberPartLetter) == 0) {
							compare = 0;
						} else {
							compare = -1;
						}
					} else {
						compare = -1;
					}
				}
				
				if (compare == 0) {
					// if product version was found installed
					setInstalledStatus("installed");

                    if (gsLogAll != null) gsLogAll.log("IsAlreadyInstalled: installed: "+softObj[indexhighest].getInstallLocation());
					
				} else if (compare > 0) {
					// product version newer than highest installed version
					setInstalledStatus("installedolder");

					// set should uninstall parameters
					wizardBean = getWizardTree().findWizardBean("setdeleteaddremovewizardaction");
					if (wizardBean != null) {
						DeleteAddRemoveWizardAction setDeleteAddRemoveWizardAction = ((DeleteAddRemoveWizardAction)wizardBean);

						// The key is the UID, a hyphen, then the maintenance and update values
						// joined with no separator between them.
						setDeleteAddRemoveWizardAction.setKey(productUID + "-" + 
							softObj[indexhighest].getKey().getVersion().getMaintenance() +
							softObj[indexhighest].getKey().getVersion().getUpdate());
					}

                    if (gsLogAll != null) gsLogAll.log("IsAlreadyInstalled: installed older: "+softObj[indexhighest].getInstallLocation());

				} else {
					// product version older than highest installed version
					setInstalledStatus("installednewer");

					// When a newer copy is installed, the product's `installLocation` is pointed
					// at that copy.
					SetInstallLocation(softObj[indexhighest].getInstallLocation());

                    if (gsLogAll != null) gsLogAll.log("IsAlreadyInstalled: installed newer: "+softObj[indexhighest].getInstallLocation());

				}

            }
        } catch(ServiceException se) {
        }
    }

	/**
	 * Expects a non-empty string of digits with an optional trailing 'A'–'Z'. An empty string
	 * throws `StringIndexOutOfBoundsException`, and other text throws `NumberFormatException`;
	 * `execute` catches neither.
	 */
	private int getReleaseNumberPartNumber(String releaseNumber) {
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if (lastChar >= 'A' && lastChar <= 'Z') {
			releaseNumber = releaseNumber.substring(0, releaseNumber.length() - 1);
		}
		
		return Integer.parseInt(releaseNumber);
	}
	
	private String getReleaseNumberPartLetter(String releaseNumber) {
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		
		if (lastChar >= 'A' && lastChar <= 'Z') {
			return String.valueOf(lastChar);
		} else {
			return " ";			
		}
	}

    /**
     * Recursively walks registry keys below the given key and shows each child whose UID differs
     * from its parent, with the bean id found by `getBeanId`.
     */
    private void ReadInstalledChildren(SoftwareObjectKey softobjkey, RegistryService regService)	{
        getWizard().getUI().displayUserMessage("", softobjkey.getUID() + " " + softobjkey.getInstance(), 3);
        try	{
            SoftwareObjectKey softObjKeys[] = regService.getSoftwareObjectKeysWithParent(softobjkey);
            for (int i = 0; i < softObjKeys.length; i++) {
                if (softObjKeys[i].getUID().compareTo(softobjkey.getUID()) != 0) {
                    String beanId = getBeanId(softObjKeys[i].getUID());
                    getWizard().getUI().displayUserMessage("", softObjKeys[i].getUID() + " " + softObjKeys[i].getInstance() + " " + beanId, 3);
                    ReadInstalledChildren(softObjKeys[i], regService);
                }
            }
        } catch(ServiceException se) {
        }
    }

    /**
     * First fills `stringIdsUids` from the product tree, so that `getBeanId` can map UIDs. It then
     * shows the direct registry children of the given object and returns early if the product tree
     * cannot be read.
     */
    private void DisplayItsChildren(SoftwareObject softobj, RegistryService regService)	{
		ProductTree t = null;
		try	{
			ProductService ps = (ProductService)getService("productService");
			t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
            ReadChildren(ps, t, root);
		} catch (ServiceException e) {
            return;
        }

        getWizard().getUI().displayUserMessage("", softobj.getKey().getUID() + " " + softobj.getKey().getInstance(), 3);
        try	{
            SoftwareObjectKey softObjKeys[] = regService.getSoftwareObjectKeysWithParent(softobj.getKey());
            for (int i = 0; i < softObjKeys.length; i++)	{
                String beanId = getBeanId(softObjKeys[i].getUID());
                getWizard().getUI().displayUserMessage("", softObjKeys[i].getUID() + " " + softObjKeys[i].getInstance() + " " + beanId, 3);
            }
        } catch(ServiceException se) {
        }
    }

    // stringIdsUids holds "uid|beanId|" pairs; the UID part is 32 characters long
    private String getBeanId(String uid) {
        // Given "<uid>|<beanId>|…", skipping 33 characters passes the UID and its separator, and
        // the next '|' ends the bean id. An unknown UID gives "".
        int pos = stringIdsUids.indexOf(uid + "|");
        if (pos != -1)
        {
            int pos2 = stringIdsUids.indexOf("|",pos+33);
            return (stringIdsUids.substring(pos+33,pos2));
        }
        return ("");
    }
    /**
     * Walks the tree depth-first, recursing into every bean but recording UID and bean-id pairs
     * only for features and components.
     */
    private void ReadChildren(ProductService ps, ProductTree t, ProductBean root)	{
        int c = t.getChildCount(root);
        for (int i = 0; i < c; i++) {
            ProductBean b = t.getChild(root, i);
            if ((b instanceof ProductFeature) || (b instanceof ProductComponent)) {
                    String beanId = b.getBeanId();
                    String beanUID = resolveString("$P("+beanId+".key.UID)");
                    stringIdsUids = stringIdsUids + beanUID + "|";
                    stringIdsUids = stringIdsUids + beanId + "|";
            }
            ReadChildren(ps, t, b);
        }
    }

    /**
     * The root of the product tree is cast to `Product`. If the service fails, "" is returned and
     * the `$P` expressions in `execute` then name no bean.
     */
    private String GetProductID() {
		try	{
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID = product.getBeanId();
            return productID;
		} catch (ServiceException e) {
        }
        return "";
    }

	/**
	 * Writes the `installLocation` property on the root product bean; service failures are
	 * ignored.
	 */
	private void SetInstallLocation(String installLocation) {
		try	{
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID = product.getBeanId();
            ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
		} catch (ServiceException e) {
        }
	}
	
	/**
	 * Returns null when the Mac file utilities service cannot be obtained, and the caller then
	 * keeps the registry form of the path.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try	{
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
		} catch(GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		
		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		} else {
			return null;
		}
	}

    /**
     * Declares the registry and product services that `execute` looks up, and packages this class.
     * On Mac OS X it also packages the Mac services, including the file utilities service that
     * `toHfsStylePath` needs.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("registryService");
        support.putRequiredService("productService");
        try {
            support.putClass("com.bellano.ishield.IsAlreadyInstalled");
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
        try {
            if (OS.isMacOSX()) {
                try {
                    GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                } catch(GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }

    public void setInstalledStatus(String installedStatus) {
        this.installedStatus = installedStatus;
    }

    public String getInstalledStatus() {
        return installedStatus;
    }
}
