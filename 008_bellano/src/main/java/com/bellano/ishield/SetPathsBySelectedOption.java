/*
 * Applies the install location, start menu group and add/remove name tied to the setup type chosen
 * on the "options" panel. Each optionPaths entry is a semicolon-separated record. execute picks
 * the first entry whose leading field equals the selected setup type id. It writes that entry's
 * install directory into the product tree through setInstallLocation, then passes the group and
 * add/remove name to other wizard beans found by id. build registers productService so that
 * setInstallLocation can obtain it at run time.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetPathsBySelectedOption extends WizardAction
{
    /**
     * Records of the form id;installDir;programGroup;addRemoveName, and each needs at least three
     * semicolons or the substring calls in execute throw. The array is empty by default, so
     * execute then changes nothing.
     */
    private String[]                optionPaths = new String[0];

    public void execute( WizardBeanEvent event )
    {
        WizardBean mywizard = getWizardTree().findWizardBean("options");
        SetupTypePanelBellano    setupTypePanelBellano = (SetupTypePanelBellano) mywizard;
        String                      selectedOption = setupTypePanelBellano.getSelectedSetupTypeId();

        int optionPathsNum = optionPaths.length;
        for (int i = 0; i < optionPathsNum; i++)
        {
            // Appending ";" makes the match exact on the first field, so id "A" does not match an
            // entry starting "AB;". The first matching entry wins and the return below ends the
            // loop. With no match nothing is set.
            if (optionPaths[i].startsWith(selectedOption + ";"))
            {
                // ha ez a mi bejegyzesunk

                // install location set
                int pos = optionPaths[i].indexOf(';');
                // For "A;Apps/Tool;Tools;Tool Suite" pos is 1, so this gives "Apps/Tool;Tools;Tool
                // Suite". The next line cuts it to "Apps/Tool", which is then resolved under
                // $D(install).
                String installLocation = optionPaths[i].substring(pos + 1);
                installLocation = installLocation.substring(0, installLocation.indexOf(';'));
                installLocation = resolveString("$D(install)/" + installLocation);
                setInstallLocation(installLocation);

                // start menu destination set
                pos = optionPaths[i].indexOf(';', pos + 1);
                String programGroupName = optionPaths[i].substring(pos + 1);
                pos = programGroupName.indexOf(';');
                String addRemoveString = programGroupName.substring(pos + 1);
                programGroupName = programGroupName.substring(0, pos);
                mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
                if (mywizard != null)
                {
                    StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) mywizard;
                    startMenuDestinationBellano.setStartMenuDestination(programGroupName);
                }

                // add-remove name set
                if (mywizard != null)
                {
                    mywizard = getWizardTree().findWizardBean("createaddremovewizardaction");
                    CreateAddRemoveWizardAction createAddRemoveWizardAction = (CreateAddRemoveWizardAction) mywizard;
                    createAddRemoveWizardAction.setAddRemoveString(addRemoveString);
                }
                return;
            }
        }
    }

    /**
     * Writes the path to the installLocation property of the root Product bean in /product.xml. A
     * ServiceException is swallowed, leaving the location as it was.
     */
    private void setInstallLocation(String installLocation)
    {
        try
        {
            ProductService ps = (ProductService)getService("productService");
            ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null);
            ProductBean root = t.getRoot();
            Product product = (Product) root;
            String productID = product.getBeanId();
            ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
        }
        catch (ServiceException e) {}
    }

    // build
    public void build( WizardBuilderSupport support )
    {
        // a szervizeket kersuen itt kell gyartani
        support.putRequiredService( "productService" );
    }

    public String[] getOptionPaths()
    {
        return optionPaths;
    }
    public void setOptionPaths(String[] optionPaths)
    {
        this.optionPaths = optionPaths;
    }
}
