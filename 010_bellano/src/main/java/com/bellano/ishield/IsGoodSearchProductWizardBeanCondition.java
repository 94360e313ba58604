/*
 * Wizard condition that checks whether the folder at absoluteInstallLocation holds a usable
 * existing installation of the product being searched for. It requires the platform's executable
 * or app bundle plus ProductVersion.xml there, builds a GSInstalledProduct from the folder, skips
 * product types switched off on the searchsubtype bean, and compares the found version with the
 * configured minimum. It is true only for an allowed product at or above that minimum. Every false
 * result first writes an explanatory localized message into the first field of the
 * searchproductwarninguserinputpanel bean. The minimum version and the name used in the messages
 * come from the setters.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;

public class IsGoodSearchProductWizardBeanCondition extends WizardBeanCondition
{
    /**
     * Lower bound for the found version; an equal version passes, since only a comparator result
     * below zero fails.
     */
    private GSProductVersion m_minimumProductVersion;
    /**
     * Name and version text inserted several times into the warning messages; empty unless set.
     */
    private String searchProductNameAndVersion="";
    public boolean evaluateTrueCondition()
    {
        boolean productNotFound=false;
        boolean badProductFound=false;
        String destination=getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");
        // On Mac OS X the program is expected as an .app bundle, on other platforms as an .exe, in
        // both cases directly inside the destination folder.
        if (!OS.isMacOSX())
        {
            File productFile = new File(destination,"ArchiCAD.exe");
            if(!productFile.exists())
                productNotFound=true;
        }
        else
        {
            File productFile = new File(destination,"ArchiCAD.app");
            if(!productFile.exists())
                productNotFound=true;
        }
        if (!productNotFound)
        {
            // The version file is checked only after the program itself is found, and its absence
            // counts the same as a missing product.
            File productVersionXmlFile = new File(destination,"ProductVersion.xml");
            if(!productVersionXmlFile.exists())
                productNotFound=true;
        }
        if (!productNotFound)
        {
            GSInstalledProduct foundProduct;
            foundProduct = GSInstalledProductFinder.createInstalledProduct(new File(destination));

            // Both types are searched by default; a searchsubtype bean can switch either one off,
            // and without that bean no type is filtered.
            boolean fullToSearch=true,startToSearch=true;
            WizardBean wizardBean=getWizardBean().getWizardTree().findWizardBean("searchsubtype");
            if (wizardBean!=null)
            {
                SearchSubTypeWizardAction searchSubTypeWizardAction=(SearchSubTypeWizardAction)wizardBean;
                if (!searchSubTypeWizardAction.isFull())
                    fullToSearch=false;
                if (!searchSubTypeWizardAction.isStart())
                    startToSearch=false;
            }

            boolean thisIsToSearch=true;
            // A filtered type leaves thisIsToSearch false, so the not-found message is shown
            // rather than the too-old one.
            if (foundProduct!=null)
            {
                if (!fullToSearch)
                    if (foundProduct.getProductVersion().getProductType().equals("FULL"))
                        thisIsToSearch=false;
                if (!startToSearch)
                    if (foundProduct.getProductVersion().getProductType().equals("START"))
                        thisIsToSearch=false;
            }

            if ((foundProduct != null) && thisIsToSearch)
            {
                 GSProductVersion versionFound = foundProduct.getProductVersion();

                 GSProductVersionComparator comparator = new GSProductVersionComparator();
                 // A negative result means the found version is below the minimum; zero or
                 // positive makes the condition true.
                 int cmpResult = comparator.compare(versionFound, m_minimumProductVersion);
                 if (cmpResult < 0)
                 {
                     // The cast assumes the panel bean exists and is a GSUserInputPanel; the
                     // message goes into its first field.
                     wizardBean=getWizardBean().getWizardTree().findWizardBean("searchproductwarninguserinputpanel");
                     GSUserInputPanel gsUserInputPanel=(GSUserInputPanel)wizardBean;
                     int fieldNum = gsUserInputPanel.getFields().length;
                     UserInputField[] userInputField;
                     userInputField=  new UserInputField[fieldNum];
                     userInputField = gsUserInputPanel.getFields();
                     // Other platforms show the path through the $P(absoluteInstallLocation)
                     // variable, while Mac OS X shows the destination converted by toHfsStylePath.
                     if (!OS.isMacOSX())
                        userInputField[0].setValue(getWizardBean().getServices().resolveString("$L(GR_Strings, SearchProductFoundButOlder.txt, "+ searchProductNameAndVersion +", $P(absoluteInstallLocation), $P(displayName), " + searchProductNameAndVersion+", "+ searchProductNameAndVersion+")"));
                     else
                         userInputField[0].setValue(getWizardBean().getServices().resolveString("$L(GR_Strings, SearchProductFoundButOlder.txt, "+ searchProductNameAndVersion +", "+toHfsStylePath(destination)+", $P(displayName), " + searchProductNameAndVersion+", "+ searchProductNameAndVersion+")"));

                     return false;
                 }
                 else
                 {
                     return true;
                 }
            }
            else
            {
                wizardBean=getWizardBean().getWizardTree().findWizardBean("searchproductwarninguserinputpanel");
                GSUserInputPanel gsUserInputPanel=(GSUserInputPanel)wizardBean;
                int fieldNum = gsUserInputPanel.getFields().length;
                UserInputField[] userInputField;
                userInputField=  new UserInputField[fieldNum];
                userInputField = gsUserInputPanel.getFields();
                // The not-found text is resolved twice, so any variables produced by the first
                // resolution are expanded by the second.
                if (!OS.isMacOSX())
                    userInputField[0].setValue(getWizardBean().getServices().resolveString(getWizardBean().getServices().resolveString("$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion +", $P(absoluteInstallLocation), " + searchProductNameAndVersion+", " +  searchProductNameAndVersion+")")));
                else
                    userInputField[0].setValue(getWizardBean().getServices().resolveString(getWizardBean().getServices().resolveString("$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion +", "+ toHfsStylePath(destination)+", " + searchProductNameAndVersion+", "+  searchProductNameAndVersion+")")));
                return false;
            }
        }
        else
        {
                // Reached when the program or ProductVersion.xml is missing; the same not-found
                // message is written.
                WizardBean wizardBean=getWizardBean().getWizardTree().findWizardBean("searchproductwarninguserinputpanel");
                GSUserInputPanel gsUserInputPanel=(GSUserInputPanel)wizardBean;
                int fieldNum = gsUserInputPanel.getFields().length;
                UserInputField[] userInputField;
                userInputField=  new UserInputField[fieldNum];
                userInputField = gsUserInputPanel.getFields();
                if (!OS.isMacOSX())
                    userInputField[0].setValue(getWizardBean().getServices().resolveString(getWizardBean().getServices().resolveString("$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion +", $P(absoluteInstallLocation), " + searchProductNameAndVersion+", " +  searchProductNameAndVersion+")")));
                else
                    userInputField[0].setValue(getWizardBean().getServices().resolveString(getWizardBean().getServices().resolveString("$L(GR_Strings, SearchProductNotFound.text, " + searchProductNameAndVersion +", "+ toHfsStylePath(destination)+", " + searchProductNameAndVersion+", "+  searchProductNameAndVersion+")")));
                return false;
        }
    }

    /**
     * Returns the path unconverted when the service cannot be obtained, after logging.
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;

        try
        {
            // Looks up the Mac file utilities service for this condition's bean; a
            // GSServiceException leaves mfService null.
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getWizardBean());
        }
        catch(GSServiceException gssex)
        {
            logEvent(this, "err", gssex);
        }

        if(mfService != null)
        {
            return mfService.toHfsStylePath(path);
        }
        else return path;
    }

    public String defaultName()
    {
        return "Is Good Search Product Wizard Bean Condition";
    }

    public String describe()
    {
        String msg = "Standard Wizard must ";

        // The text gains "not " when getEvaluate() returns 2.
        if(getEvaluate() == 2)
        {
            msg += "not ";
        }

        msg += "be true.";

        return msg;
    }

    public void build(WizardBuilderSupport support)
    {
        // Packs the helper classes that evaluateTrueCondition uses at run time. An IOException is
        // logged as a build error.
        super.build(support);
        try
        {
            support.putClass("com.bellano.ishield.GSProductVersion");
            support.putClass("com.bellano.ishield.GSProductVersionComparator");
            support.putClass("com.bellano.ishield.GSInstalledProduct");
            support.putClass("com.bellano.ishield.GSInstalledProductFinder");
        }
        catch (IOException ex)
        {
            support.logEvent(this, "err", ex);
        }
    }
    public GSProductVersion getMinimumProductVersion()
    {
        return m_minimumProductVersion;
    }
    public void setMinimumProductVersion(GSProductVersion minimumProductVersion)
    {
        m_minimumProductVersion = minimumProductVersion;
    }
    public void setSearchProductNameAndVersion(String searchProductNameAndVersion)
    {
        this.searchProductNameAndVersion = searchProductNameAndVersion;
    }
    public String getSearchProductNameAndVersion()
    {
        return this.searchProductNameAndVersion;
    }
}
