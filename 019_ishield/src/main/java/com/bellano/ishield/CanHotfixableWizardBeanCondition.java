/*
 * Decides whether an installed product can take a hotfix by finding beans in the wizard tree. Two
 * beans are found by configured ids: a product check panel, and a package finder action that
 * supplies the installed product. An optional hotfix library action, found by a fixed id, adds a
 * file-system check on its library folders under the product's install location. The result is
 * true only when the installed version is at least the panel's minimum and strictly below its
 * hotfix version.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

public class CanHotfixableWizardBeanCondition
    extends WizardBeanCondition
{
    /**
     * Both ids must be set before evaluation; evaluateTrueCondition returns false when either id
     * finds no bean.
     */
    private String GSInstalledProductCheckPanelId = "";
    private String BellanoInstalledArchiCADPackageFinderActionId = "";

    public boolean evaluateTrueCondition()
    {
	WizardBean wizardBeanPanel = getWizardBean().getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
	if (wizardBeanPanel == null)
	    return false;
	GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;

	WizardBean wizardBeanFinder = getWizardBean().getWizardTree().findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);
	if (wizardBeanFinder == null)
	    return false;
	GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)wizardBeanFinder;

	GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
	if (product == null)
	    return false;

	// The library check below is skipped when no bean has this id, so only the version rules then
	// decide.
	WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("hotfixlibrarywizardaction");
	if (wizardBean != null)
	{
	    HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;

	    int acLibFolderNamesNum = 0;
	    String acLibFolderNames[] = hotfixLibraryWizardAction.getAcLibFolderNames();
	    acLibFolderNamesNum =  acLibFolderNames.length;

	    boolean archiCADLibraryVersionFileFound = false;
	    for (int i = 0; i < acLibFolderNamesNum; i++)
	    {
		// Each library folder name is resolved under the product's install location; the first
		// folder holding a regular version file ends the search.
		String libraryLocation = product.getProductInstallLocation().getAbsolutePath()+File.separator+acLibFolderNames[i];
		File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
		if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
		{
		    archiCADLibraryVersionFileFound = true;
		    break;
		}
	    }

	    // If no version file is found, the condition can still pass, but only when a bean with
	    // this fixed id exists and at least one library folder is an existing directory.
	    if (archiCADLibraryVersionFileFound == false)
	    {
		wizardBean = getWizardBean().getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
		if (wizardBean == null)
		    return false;

		boolean archiCADLibraryFolderFound = false;
		for (int i = 0; i < acLibFolderNamesNum; i++)
		{
		    String libraryLocation = product.getProductInstallLocation().getAbsolutePath()+File.separator+acLibFolderNames[i];
		    File libraryLocationFile = new File(libraryLocation);
		    if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
		    {
			archiCADLibraryFolderFound = true;
			break;
		    }
		}

		if (archiCADLibraryFolderFound == false)
		    return false;
	    }
        }

	GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
	GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
	GSProductVersion verFound = product.getProductVersion();

	com.bellano.ishield.GSProductVersionComparator comparator = new com.bellano.ishield.GSProductVersionComparator();
	int cmpResultMinimum = comparator.compare(verFound, verMinimum);
	int cmpResultHotfix = comparator.compare(verFound, verHotfix);

	// Example with versions ordered 1 < 2 < 3, minimum 1 and hotfix 3: found 2 returns true; found
	// 3 or 4 returns false; found 0 returns false.
	if (cmpResultMinimum < 0)
	    return false;
	else
	if (cmpResultHotfix == 0)
	    return false; // Same as Hotfix
	else
	if (cmpResultHotfix > 0)
	    return false; // Newer than Hotfix
	else
	    return true; // Between Minimum and Hotfix
    }

    public String defaultName()
    {
	return "Can Hotfixable Wizard Bean Condition";
    }

    public String describe()
    {
	String msg = "Standard Wizard must ";
	// An evaluate setting of 2 adds "not" to the description.
	if(getEvaluate() == 2)
	    msg = msg + "not ";
	msg = msg + "be enabled.";
	return msg;
    }

    public void build(WizardBuilderSupport wizardbuildersupport)
    {
        super.build(wizardbuildersupport);
        // Declares the product service as required in the built wizard, after the base class has
        // done its own build work.
        wizardbuildersupport.putRequiredService("productService");
    }

    public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId)
    {
	this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }

    public String getGSInstalledProductCheckPanelId()
    {
	return GSInstalledProductCheckPanelId;
    }

    public void setBellanoInstalledArchiCADPackageFinderActionId(String BellanoInstalledArchiCADPackageFinderActionId)
    {
	this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
    }

    public String getBellanoInstalledArchiCADPackageFinderActionId()
    {
	return BellanoInstalledArchiCADPackageFinderActionId;
    }
}
