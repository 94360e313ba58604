/*
 * Decides whether the product described by /product.xml is already registered on the machine and,
 * if so, whether the registered release is the same as, older than or newer than the one being
 * installed. execute reads the product's UID and update string and asks the registry service for
 * every software object under that UID. It picks the highest registered release, by number and
 * then by trailing letter, and stores a status string that is read back through
 * getInstalledStatus. For an older install it passes a product key to the bean with id
 * setdeleteaddremovewizardaction. On an exact string match or a newer install it copies that
 * install's location onto the product's installLocation property. The remaining private helpers
 * walk the product tree and the registry children to print UIDs and bean ids.
 */
package com.bellano.ishield;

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
     * Starts as "not installed" and keeps that value when no registry entry exists or a service
     * call fails; execute replaces it with "installed", "installedolder" or "installednewer".
     */
    private String installedStatus = "not installed";
    /**
     * Holds UID|beanId| pairs appended by ReadChildren and searched by getBeanId; it only grows,
     * so repeated walks append duplicate entries and the first match wins.
     */
    private String stringIdsUids = "";

    /**
     * @desc Determines whether the product is already installed and sets the installed status.
     * The wizard user interface invokes this method.
     * @param event  The <code>WizardBeanEvent</code>.
     */
    public void execute(WizardBeanEvent event) {

        // Only ServiceException is caught here, and it leaves the status unchanged; a release
        // string that is empty, or is not digits plus an optional capital letter, makes the parse
        // helpers throw past this handler.
        try {
            String productID = GetProductID();
            // The registry query on the next lines returns all software objects registered under
            // this product key UID.
            String productUID = resolveString("$P(" + productID + ".key.UID)");

            RegistryService regService = (RegistryService)getService("registryService");
            SoftwareObject[] softObj = regService.getSoftwareObjects(productUID);

            // With no registered objects the status stays as it was, so a machine without the
            // product keeps "not installed".
            if (softObj.length > 0) 
            {
                String releaseNumber = resolveString("$P(" + productID + ".key.version.update)");
                // The release being installed is split into its numeric part and optional trailing
                // capital letter, e.g. "12B" gives 12 and "B", while "12" gives 12 and a space.
                int releaseNumberPartNumber=getReleaseNumberPartNumber(releaseNumber);
                String releaseNumberPartLetter=getReleaseNumberPartLetter(releaseNumber);

                int indexhighest = -1;
                String highestinstalledReleaseNumber = "";
                // Placeholders only; the first loop pass overwrites them because
                // highestinstalledReleaseNumber is still empty at that point.
                int highestinstalledReleaseNumberPartNumber,installedReleaseNumberPartNumber=0;
                String highestinstalledReleaseNumberPartLetter,installedReleaseNumberPartLetter=" ";

                highestinstalledReleaseNumberPartNumber=installedReleaseNumberPartNumber;
                highestinstalledReleaseNumberPartLetter=installedReleaseNumberPartLetter;
               
                for (int i = 0; i < softObj.length; i++)
                {
                    String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
                    installedReleaseNumberPartNumber=getReleaseNumberPartNumber(installedReleaseNumber);
                    installedReleaseNumberPartLetter=getReleaseNumberPartLetter(installedReleaseNumber);
                    // An empty highest string marks the first pass, so the first registered object
                    // seeds the maximum; later objects replace it only with a larger number, or an
                    // equal number and a larger letter.
                    if (highestinstalledReleaseNumber.compareTo("")==0)
                    {
                        highestinstalledReleaseNumber=installedReleaseNumber;
                        highestinstalledReleaseNumberPartNumber=getReleaseNumberPartNumber(highestinstalledReleaseNumber);
                        highestinstalledReleaseNumberPartLetter=getReleaseNumberPartLetter(highestinstalledReleaseNumber);
                        indexhighest = i;
                    }
                    else
                        if (installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber)
                        {
                            highestinstalledReleaseNumber=installedReleaseNumber;
                            highestinstalledReleaseNumberPartNumber=getReleaseNumberPartNumber(highestinstalledReleaseNumber);
                            highestinstalledReleaseNumberPartLetter=getReleaseNumberPartLetter(highestinstalledReleaseNumber);
                            indexhighest = i;
                        }
                        else
                            if ((installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber) && (installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0))
                            {
                                // A missing letter is a space, which sorts before "A", so "12"
                                // ranks below "12A".
                                highestinstalledReleaseNumber=installedReleaseNumber;
                                highestinstalledReleaseNumberPartNumber=getReleaseNumberPartNumber(highestinstalledReleaseNumber);
                                highestinstalledReleaseNumberPartLetter=getReleaseNumberPartLetter(highestinstalledReleaseNumber);
                                indexhighest = i;
                            }

                    // An exact string match ends the search at once with that object's location,
                    // even if a higher release appears later in the array; the maximum has already
                    // been updated above before this check.
                    if (releaseNumber.compareTo(installedReleaseNumber) == 0) {
                        setInstalledStatus("installed");
                        SetInstallLocation(softObj[i].getInstallLocation());
                        return;
                    }
                }
                // The loop ran at least once, so indexhighest points at the highest registered
                // release here.
                String installedReleaseNumber = softObj[indexhighest].getKey().getVersion().getUpdate();
                installedReleaseNumberPartNumber=getReleaseNumberPartNumber(installedReleaseNumber);
                installedReleaseNumberPartLetter=getReleaseNumberPartLetter(installedReleaseNumber);
                
                // Plain string order is unreliable for releases, e.g. "9" sorts after "10", so any
                // non-zero result is recomputed from the parsed parts.
                int versionCompareResult = releaseNumber.compareTo(installedReleaseNumber);
                if (versionCompareResult!=0)
                {
                    if (releaseNumberPartNumber > installedReleaseNumberPartNumber)
                        versionCompareResult=1;
                    else
                        if (releaseNumberPartNumber==installedReleaseNumberPartNumber)
                        {
                            // Worked case: installing "12B" over a highest release of "12A" gives
                            // 12 == 12 and "B" > "A", so the result is 1 and the status becomes
                            // installedolder.
                            if (releaseNumberPartLetter.compareTo(installedReleaseNumberPartLetter) > 0)
                                versionCompareResult=1;
                            else if (releaseNumberPartLetter.compareTo(installedReleaseNumberPartLetter) == 0)
                                versionCompareResult=0;
                            else versionCompareResult=-1;
                        }
                        else versionCompareResult=-1;
                }
                // Identical strings already returned inside the loop, so a zero result here means
                // the strings differ but parse to the same parts, e.g. "012" against "12"; the
                // status is set but no install location is copied.
                if (versionCompareResult == 0) {
                    setInstalledStatus("installed");
                }
                else if (versionCompareResult > 0)
                {
                    setInstalledStatus("installedolder");
                    // The lookup returns null when no bean with this id is in the wizard tree, and
                    // then only the status changes.
                    WizardBean mywizard = getWizardTree().findWizardBean("setdeleteaddremovewizardaction");
                    if (mywizard != null)
                    {
                        // The cast assumes that bean is a SetDeleteAddRemoveWizardAction; its key
                        // is built from the highest registered release, e.g. UID U, maintenance
                        // "1" and update "5" give "U-15".
                        SetDeleteAddRemoveWizardAction setDeleteAddRemoveWizardAction = (SetDeleteAddRemoveWizardAction)mywizard;
                        //product key format: {UID}-{maintenance}{update}

                        setDeleteAddRemoveWizardAction.setKey(productUID +"-" + softObj[indexhighest].getKey().getVersion().getMaintenance() + softObj[indexhighest].getKey().getVersion().getUpdate());
                    }
                }
                else
                {
                    // The registered release is newer, so its location becomes the product's
                    // install location.
                    setInstalledStatus("installednewer");
                    SetInstallLocation(softObj[indexhighest].getInstallLocation());
                }
            }
        } catch(ServiceException se){
        }
    }

    //---------------------------------------------------------------------------
    private int getReleaseNumberPartNumber(String releaseNumber)
    {
        // Strips one trailing A–Z letter and parses the rest as a decimal int, so "7C" gives 7; an
        // empty string throws StringIndexOutOfBoundsException, and lowercase or inner letters
        // throw NumberFormatException.
        char lastChar=releaseNumber.charAt(releaseNumber.length()-1);
        if ((lastChar>='A') && (lastChar<='Z'))
            releaseNumber=releaseNumber.substring(0,releaseNumber.length()-1);
        return Integer.parseInt(releaseNumber);
    }
    //---------------------------------------------------------------------------
    private String getReleaseNumberPartLetter(String releaseNumber)
    {
        // Returns the trailing capital letter, or a single space when there is none, so letterless
        // releases compare lower than lettered ones with the same number.
        char lastChar=releaseNumber.charAt(releaseNumber.length()-1);
        if ((lastChar>='A') && (lastChar<='Z'))
            return String.valueOf(lastChar);
        return " ";
    }
    //--------------------------------------------------------------------------
    private void ReadInstalledChildren(SoftwareObjectKey softobjkey, RegistryService regService)
    {
        // Prints the key's UID and instance, then recurses depth-first into every registry child
        // whose UID differs from its parent's; skipping same-UID children keeps the walk from
        // revisiting the same object. Bean ids are found only if ReadChildren has filled
        // stringIdsUids first.
        getWizard().getUI().displayUserMessage("",softobjkey.getUID() + " " + softobjkey.getInstance(),3);
        try {
            SoftwareObjectKey[] softObjKeys = regService.getSoftwareObjectKeysWithParent(softobjkey);
            for (int i = 0; i < softObjKeys.length; i++)
                if (softObjKeys[i].getUID().compareTo(softobjkey.getUID())!=0)
                {
                    String beanId=getBeanId(softObjKeys[i].getUID());
                    getWizard().getUI().displayUserMessage("",softObjKeys[i].getUID() + " " + softObjKeys[i].getInstance() + " " + beanId,3);
                    ReadInstalledChildren(softObjKeys[i],regService);
                }
        } catch(ServiceException se){
        }
    }
    //--------------------------------------------------------------------------
    private void DisplayItsChildren(SoftwareObject softobj, RegistryService regService)
    {
        try {
            // The product tree is walked first so that stringIdsUids holds UID and bean id pairs
            // before the children are printed; if the product service fails, nothing is printed.
            ProductService ps = (ProductService)getService( "productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
            ReadChildren(ps,t,root);
        } catch(ServiceException e){
            return;
        }
        getWizard().getUI().displayUserMessage("",softobj.getKey().getUID() + " " + softobj.getKey().getInstance(),3);
        try {
            // Unlike ReadInstalledChildren, this lists only the direct children, with no recursion
            // and no UID filtering.
            SoftwareObjectKey[] softObjKeys = regService.getSoftwareObjectKeysWithParent(softobj.getKey());
            for (int i = 0; i < softObjKeys.length; i++)
            {
                String beanId=getBeanId(softObjKeys[i].getUID());
                getWizard().getUI().displayUserMessage("",softObjKeys[i].getUID() + " " + softObjKeys[i].getInstance() + " " + beanId,3);
            }
        } catch(ServiceException se){
        }
    }
    //--------------------------------------------------------------------------
    private String getBeanId(String uid)
    {
        // entries are stored as "UID|beanId|", the bean id starts after the 32 character UID and its separator
        int pos=stringIdsUids.indexOf(uid + "|");
        // With stringIdsUids "U|feat1|" and uid U, pos is 0 and the bean id runs from index 33 up
        // to the next '|', giving "feat1"; an unknown uid gives an empty string.
        if (pos!=-1)
        {
            int pos2=stringIdsUids.indexOf("|",pos + 33);
            return stringIdsUids.substring(pos+33,pos2);
        } else
            return "";
    }
    //---------------------------------------------------------------------------   
    private void ReadChildren(ProductService ps, ProductTree t, ProductBean root)
    {
        // iterate over all children
        int c = t.getChildCount( root );
        // Depth-first: every child is descended into, but only features and components add
        // entries, each as its resolved UID followed by its bean id.
        for (int i = 0; i < c; i++ )
        {
            ProductBean b = t.getChild(root, i);
            if (b instanceof ProductFeature || b instanceof ProductComponent)
            {
                String beanId=b.getBeanId();
                String beanUID=resolveString("$P(" + beanId + ".key.UID)");
                stringIdsUids=stringIdsUids + beanUID + "|";
                stringIdsUids=stringIdsUids + beanId + "|";
            }
            ReadChildren(ps,t,b);
        }

    }
    //---------------------------------------------------------------------------
    private String GetProductID()
    {
        // The root of /product.xml is cast to Product and its bean id is returned; a service
        // failure yields an empty string.
        try {
            ProductService ps = (ProductService)getService( "productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID=product.getBeanId();           
            return productID;
        } catch(ServiceException e){
            return "";
        }
    }
    //---------------------------------------------------------------------------
    private void SetInstallLocation(String installLocation)
    {
        // Writes installLocation on the root product bean of /product.xml; a service failure
        // leaves the property untouched and reports nothing.
        try {
            ProductService ps = (ProductService)getService( "productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID=product.getBeanId();
            ps.setProductBeanProperty("/product.xml",productID,"installLocation",installLocation);
            
        } catch(ServiceException e){
            return;
        }        
    }
    //---------------------------------------------------------------------------
    public void build(WizardBuilderSupport support) {
        // Declares the two services that execute and its helpers fetch by name, and packs this
        // class; an IOException while packing is only logged.
        support.putRequiredService("registryService");
        support.putRequiredService("productService");
        try
        {
            support.putClass("com.bellano.ishield.IsAlreadyInstalled");
        }
        catch(IOException ioex)
        {
            logEvent(this,"err", ioex);
        }
    }
    //---------------------------------------------------------------------------
    /**
     * Set the installed status.
     * @param installedStatus  The installed status.
     **/
    public void setInstalledStatus(String installedStatus) {
        this.installedStatus = installedStatus;
    }
    /**
     * Get the installed status.
     * @return The installed status.
     **/
    public String getInstalledStatus() {
        return this.installedStatus;
    }
}
