/*
 * Turns off product features and wizard actions that belong to countries other than the installed
 * one, but only when the hotfix being applied is the GEN one. execute finds the installed product
 * in the install folder (or a TeamworkServer subfolder for the bean with id
 * turnoffothercountryactionsbimserver) and reads its country from the product version. It reads
 * the hotfix country from a check panel and, only for GEN, runs six turn-off passes.
 * turnOffFeatures sets the active property of top-level features in product.xml through the
 * product service. The other five passes walk the children of named wizard sequences and call
 * setActive(false). multiHotfixProductExtension further limits which AC, BS or BM items stay on,
 * and each deactivation is logged to the optional gslogall bean.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Turns off the features and the remove, rename, start menu and icon actions
 * of all but the currently installed country, when the hotfix is a GEN one.
 */
@SuppressWarnings("serial")
public class TurnOffOtherCountryActions extends WizardAction {

    /**
     * Bean id of the GSInstalledProductCheckPanel that supplies the hotfix version. execute casts
     * the bean found under this id and uses it with no null check, so it must name an existing
     * panel of that type before execute runs.
     */
    private String  GSInstalledProductCheckPanelId = "";

    /**
     * Product code such as AC, BS or BM that decides which product-specific features and start
     * menu or icon actions stay active. When it is left empty, turnOffFeatures filters plain " NEW
     * SECTION" features by country alone.
     */
    private String  multiHotfixProductExtension = "";

    public TurnOffOtherCountryActions() {
    }

    public void execute(WizardBeanEvent event) {
        // Logging is optional: every log call below checks for null first, so the action also runs
        // when the wizard tree has no gslogall bean.
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = this.getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }

        // Installed products are looked up relative to this resolved absolute install location.
        String installLocation = this.resolveString("$P(absoluteInstallLocation)");

        String bimServerSubFolder = "";
        // Only the instance configured with this bean id looks in the TeamworkServer subfolder;
        // every other instance uses the install location itself.
        if (this.getBeanId().equals("turnoffothercountryactionsbimserver")) {
            bimServerSubFolder = "/TeamworkServer";
        }

        // The subfolder uses forward slashes, which java.io.File also accepts on Windows.
        File locationFolder = new File(installLocation + bimServerSubFolder);

        // A null result means no installed product was recognised in that folder.
        GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
        if (ip == null) {
            // maybe BIMSERVER, not installed in the common parent directory
            if (this.getBeanId().equals("turnoffothercountryactionsbimserver")) {
                // Second attempt, only for the server bean. The folder is rebuilt from the version
                // codes reported by the gsinstalledbimserverfinderaction bean. Because the
                // concatenation starts from a string, the codes are joined as text: major 21 and
                // minor 0 give "/Server Modules/210/TeamworkServer".
                wizardBean = this.getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
                if (wizardBean != null) {
                    GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
                    bimServerSubFolder = "/Server Modules/" + gsInstalledBIMServerFinderAction.getProductVersionMajorCode() + gsInstalledBIMServerFinderAction.getProductVersionMinorCode() + "/TeamworkServer";
                    locationFolder = new File(installLocation + bimServerSubFolder);
                    ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
                    if (ip == null) {
                        // Still nothing under the version-specific folder, so everything is left
                        // active and nothing is logged.
                        return;
                    }
                }
                else {
                    // Without the finder bean the fallback folder cannot be built, so the action
                    // ends here.
                    return;
                }
            }
            else {
                // Other bean ids have no fallback folder; with no installed product, no feature or
                // action is turned off.
                return;
            }
        }

        // The installed country is the language field of the installed product's version, for
        // example "GER". Every pass below compares its country prefixes against this value.
        String installedCountry = ip.getProductVersion().getLanguage();

        wizardBean = this.getWizardTree().findWizardBean(this.GSInstalledProductCheckPanelId);
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBean;
        // The hotfix version comes from the panel rather than from disk, so the panel must have
        // been filled before this action runs.
        GSProductVersion hotfixIp = gsInstalledProductCheckPanel.getHotfixProductVersion();
        String hotfixCountry = hotfixIp.getLanguage();
        // compareTo returning 0 means exact equality, so a differently cased "gen" takes the else
        // branch.
        if (hotfixCountry.compareTo("GEN") == 0) {
            // The feature pass edits product.xml through the product service, while the remaining
            // five passes deactivate beans in the wizard tree. All six receive the same installed
            // country.
            this.turnOffFeatures(installedCountry, gsLogAll);
            this.turnOffRemoveActions(installedCountry, gsLogAll);
            this.turnOffRenameActions(installedCountry, gsLogAll);
            this.turnOffRenameStartMenuActions(installedCountry, gsLogAll);
            this.turnOffRecreateStartMenuIconActions(installedCountry, gsLogAll);
            this.turnOffRecreateDesktopIconActions(installedCountry, gsLogAll);
        }
        else {
            if (gsLogAll != null) {
                // For a hotfix that is not GEN, every feature and action stays as it was and only
                // this line is logged.
                gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): not GEN country");
            }
        }
    }

    /**
     * Visits only the direct children of the product.xml root, and only ProductFeature beans among
     * them; nested features are never reached. A ServiceException on any property read or write
     * ends the whole pass at once, so later features keep their current active state while earlier
     * ones stay turned off.
     */
    private void turnOffFeatures(String installedCountry, GSLogAll gsLogAll) {
        ProductBean productBean;
        ProductBean b;
        String displayName;
        try {
            ProductService ps = (ProductService) this.getService("productService");
            // Uses the same "/product.xml" path as every property read and write below, so the
            // tree and the properties refer to one product definition.
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            productBean = t.getRoot();
            int c = t.getChildCount(productBean);
            for (int i = 0; i < c; i++) {
                b = t.getChild(productBean, i);
                if (b instanceof ProductFeature) {
                    String beanId = b.getBeanId();
                    displayName = "";
                    try {
                        // The display name is read through the service by bean id, not from the
                        // bean object.
                        displayName = (String) ps.getProductBeanProperty("/product.xml", beanId, "displayName");
                    }
                    catch (ServiceException se) {
                        return;
                    }
                    // Matches country-prefixed section names such as "GER CODE REPLACE SECTION".
                    // Bare names like "NEW SECTION" never match, because the suffixes require a
                    // leading space. The six Mac suffixes are matched without a leading space.
                    if ((displayName.compareTo("CODE REPLACE SECTION") != 0 && displayName.endsWith(" CODE REPLACE SECTION")) ||
                        (displayName.compareTo("NEW SECTION") != 0 && displayName.endsWith(" NEW SECTION")) ||
                        (displayName.endsWith("NEW SECTION IN QUICKLOOK MACOSX106")) ||
                        (displayName.endsWith("NEW SECTION IN SPOTLIGHT MACOSX106")) ||
                        (displayName.endsWith("NEW SECTION IN QUICKLOOK MACOSX107")) ||
                        (displayName.endsWith("NEW SECTION IN SPOTLIGHT MACOSX107")) ||
                        (displayName.endsWith("NEW SECTION IN QUICKLOOK MACOSX107ORHIGHER")) ||
                        (displayName.endsWith("NEW SECTION IN SPOTLIGHT MACOSX107ORHIGHER")) ||
                        (displayName.compareTo("FILE REPLACE SECTION") != 0 && displayName.endsWith(" FILE REPLACE SECTION")) ) {
                        // First branch: code and file replace sections, plus plain " NEW SECTION"
                        // names when no extension is set. These are filtered by country alone.
                        // Plain NEW SECTION names with an extension set, and all Mac NEW SECTION
                        // names, go to the product-code checks in the else branch.
                        if ((!displayName.endsWith(" NEW SECTION") &&
                            (!displayName.endsWith("NEW SECTION IN QUICKLOOK MACOSX106")) &&
                            (!displayName.endsWith("NEW SECTION IN SPOTLIGHT MACOSX106")) &&
                            (!displayName.endsWith("NEW SECTION IN QUICKLOOK MACOSX107")) &&
                            (!displayName.endsWith("NEW SECTION IN SPOTLIGHT MACOSX107")) &&
                            (!displayName.endsWith("NEW SECTION IN QUICKLOOK MACOSX107ORHIGHER")) &&
                            (!displayName.endsWith("NEW SECTION IN SPOTLIGHT MACOSX107ORHIGHER"))) ||
                            (displayName.endsWith(" NEW SECTION") && this.multiHotfixProductExtension.equals("")) ) {
                            // The country is the text before the first space. Every suffix that
                            // reaches this branch contains a space, so pos is never -1. Example:
                            // "USA FILE REPLACE SECTION" with installed "GER" gives "USA", which
                            // differs, so the feature is made inactive.
                            int pos = displayName.indexOf(' ');
                            String featureCountry = displayName.substring(0, pos);
                            if (featureCountry.compareTo(installedCountry) != 0) {
                                try {
                                    // Deactivation writes the string "False" to the feature's
                                    // active property in product.xml.
                                    ps.setProductBeanProperty("/product.xml", beanId, "active", "False");
                                    if (gsLogAll != null) {
                                        gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                    }
                                }
                                catch (ServiceException se) {
                                    return;
                                }
                            }
                        }
                        else {
                            // A name that starts with a product code is judged by that code only,
                            // not by country. With extension "BS", "BS NEW SECTION" stays active
                            // and "AC NEW SECTION" is turned off, whatever the installed country.
                            if (displayName.startsWith("AC ") || displayName.startsWith("BS ") || displayName.startsWith("BM ")) {
                                if (!displayName.startsWith(this.multiHotfixProductExtension)) {
                                    try {
                                        ps.setProductBeanProperty("/product.xml", beanId, "active", "False");
                                        if (gsLogAll != null) {
                                            gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                        }
                                    }
                                    catch (ServiceException se) {
                                        return;
                                    }
                                }
                            }
                            else {
                                // A product code after the country, as in "GER BS NEW SECTION",
                                // first has to match the configured extension; only then does the
                                // country decide.
                                if ((displayName.indexOf(" AC ") != -1) || (displayName.indexOf(" BS ") != -1) || (displayName.indexOf(" BM ") != -1) ) {
                                    // The extension is searched with a space on each side, so it
                                    // must appear as a whole word of the name.
                                    if (displayName.indexOf(" " + this.multiHotfixProductExtension + " ") == -1) {
                                        try {
                                            ps.setProductBeanProperty("/product.xml", beanId, "active", "False");
                                            if (gsLogAll != null) {
                                                gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                            }
                                        }
                                        catch (ServiceException se) {
                                            return;
                                        }
                                    }
                                    else {
                                        // Fixed-width country. With extension "BS" and installed
                                        // "USA", "GER BS NEW SECTION" gives "GER" and is turned
                                        // off, while "USA BS NEW SECTION" stays active. Matching "
                                        // AC ", " BS " or " BM " guarantees at least four
                                        // characters, so substring(0, 3) is in range.
                                        String featureCountry = displayName.substring(0, 3);
                                        if (featureCountry.compareTo(installedCountry) != 0) {
                                            try {
                                                ps.setProductBeanProperty("/product.xml", beanId, "active", "False");
                                                if (gsLogAll != null) {
                                                    gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                                }
                                            }
                                            catch (ServiceException se) {
                                                return;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // No product code in the name, for example "GER NEW SECTION IN
                                    // SPOTLIGHT MACOSX107". The country is the text before the
                                    // first space, compared as in the first branch.
                                    int pos = displayName.indexOf(' ');
                                    String featureCountry = displayName.substring(0, pos);
                                    if (featureCountry.compareTo(installedCountry) != 0) {
                                        try {
                                            ps.setProductBeanProperty("/product.xml", beanId, "active", "False");
                                            if (gsLogAll != null) {
                                                gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                            }
                                        }
                                        catch (ServiceException se) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ServiceException se) {
            // A ServiceException while reading the product tree ends the pass. Features already
            // turned off stay off.
            return;
        }
    }

    /**
     * Deactivates remove actions whose three-character bean id prefix names another country. It
     * checks the install sequence and, when present, the two update sequences, visiting only
     * direct children. Example: "USAREMOVESECTIONWizardAction" with installed "GER" gives "USA"
     * and is made inactive.
     */
    private void turnOffRemoveActions(String installedCountry, GSLogAll gsLogAll) {
        // Unlike the two update sequences below, the install sequence is used with no null check,
        // so it must exist in the wizard tree.
        WizardBean wizardBean = this.getWizardTree().findWizardBean("installwizardsequence");
        WizardBean wizardBeanChild;
        wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
        while (wizardBeanChild != null) {
            String beanId = wizardBeanChild.getBeanId();
            // The unprefixed id is excluded, so its first three letters are never compared as a
            // country. Every id that passes ends with a suffix of at least 25 characters, so
            // substring(0, 3) is in range.
            if ((beanId.compareTo("REMOVESECTIONWizardAction") != 0) &&
                (beanId.endsWith("REMOVESECTIONWizardAction") || beanId.endsWith("REMOVESECTIONWizardActionBS") || beanId.endsWith("REMOVESECTIONWizardActionBM"))) {
                String removeActionCountry = beanId.substring(0, 3);
                if (removeActionCountry.compareTo(installedCountry) != 0) {
                    // Only the wizard bean is deactivated here; product.xml features are handled
                    // separately by turnOffFeatures.
                    wizardBeanChild.setActive(false);
                    if (gsLogAll != null) {
                        gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                    }
                }
            }

            wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
        }

        // The server update sequence may be absent, in which case it is skipped. It excludes its
        // own unprefixed BS id rather than the plain one.
        wizardBean = this.getWizardTree().findWizardBean("bimserverupdatewizardsequence");
        if (wizardBean != null) {
            wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
            while (wizardBeanChild != null) {
                String beanId = wizardBeanChild.getBeanId();
                if ((beanId.compareTo("REMOVESECTIONWizardActionBS") != 0) &&
                    (beanId.endsWith("REMOVESECTIONWizardAction") || beanId.endsWith("REMOVESECTIONWizardActionBS") || beanId.endsWith("REMOVESECTIONWizardActionBM"))) {
                    String removeActionCountry = beanId.substring(0, 3);
                    if (removeActionCountry.compareTo(installedCountry) != 0) {
                        wizardBeanChild.setActive(false);
                        if (gsLogAll != null) {
                            gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                        }
                    }
                }

                wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
            }
        }

        // Same check for the manager update sequence, which excludes its own unprefixed BM id.
        wizardBean = this.getWizardTree().findWizardBean("bimservermanagerupdatewizardsequence");
        if (wizardBean != null) {
            wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
            while (wizardBeanChild != null) {
                String beanId = wizardBeanChild.getBeanId();
                if ((beanId.compareTo("REMOVESECTIONWizardActionBM") != 0) &&
                    (beanId.endsWith("REMOVESECTIONWizardAction") || beanId.endsWith("REMOVESECTIONWizardActionBS") || beanId.endsWith("REMOVESECTIONWizardActionBM"))) {
                    String removeActionCountry = beanId.substring(0, 3);
                    if (removeActionCountry.compareTo(installedCountry) != 0) {
                        wizardBeanChild.setActive(false);
                        if (gsLogAll != null) {
                            gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                        }
                    }
                }

                wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
            }
        }
    }

    /**
     * Applies the same country-prefix rule to rename actions, and it checks only the install
     * sequence.
     */
    private void turnOffRenameActions(String installedCountry, GSLogAll gsLogAll) {
        WizardBean wizardBean = this.getWizardTree().findWizardBean("installwizardsequence");
        WizardBean wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
        while (wizardBeanChild != null) {
            String beanId = wizardBeanChild.getBeanId();
            if ((beanId.compareTo("RENAMESECTIONWizardAction") != 0) &&
                (beanId.endsWith("RENAMESECTIONWizardAction") || beanId.endsWith("RENAMESECTIONWizardActionBS") || beanId.endsWith("RENAMESECTIONWizardActionBM"))) {
                String renameActionCountry = beanId.substring(0, 3);
                if (renameActionCountry.compareTo(installedCountry) != 0) {
                    wizardBeanChild.setActive(false);
                    if (gsLogAll != null) {
                        gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                    }
                }
            }

            wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
        }
    }

    /**
     * Start menu rename actions of other countries are turned off by bean id prefix. For the
     * installed country the bean's display name is checked as well, so an action naming a product
     * code other than the extension is turned off too. Example: with extension "AC" and installed
     * "USA", a "USA..." action whose display name contains " BS " but not " AC " is turned off.
     */
    private void turnOffRenameStartMenuActions(String installedCountry, GSLogAll gsLogAll) {
        WizardBean wizardBean = this.getWizardTree().findWizardBean("installwizardsequence");
        WizardBean wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
        String beanId = "";

        while (wizardBeanChild != null) {
            beanId = wizardBeanChild.getBeanId();
            // The install sequence matches only the suffix without BS or BM; the update sequences
            // below match the BS and BM variants.
            if ((beanId.compareTo("RENAMESTARTMENUSECTIONWizardAction") != 0) && (beanId.endsWith("RENAMESTARTMENUSECTIONWizardAction"))) {
                String renameActionCountry = beanId.substring(0, 3);
                if (renameActionCountry.compareTo(installedCountry) != 0) {
                    wizardBeanChild.setActive(false);
                    if (gsLogAll != null) {
                        gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                    }
                }
                else {
                    // This check reads the display name from the wizard bean itself, whereas
                    // features read theirs through the product service.
                    String displayName = wizardBeanChild.getDisplayName();
                    if ((displayName.indexOf(" AC ") != -1) || (displayName.indexOf(" BS ") != -1) || (displayName.indexOf(" BM ") != -1) ) {
                        // Same whole-word match as for features: the configured extension must
                        // appear between spaces.
                        if (displayName.indexOf(" " + this.multiHotfixProductExtension + " ") == -1) {
                            wizardBeanChild.setActive(false);
                            if (gsLogAll != null) {
                                gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                            }
                        }
                    }
                }
            }

            wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
        }

        // Same two-stage check for the BS variant in the server update sequence, which is skipped
        // when absent.
        wizardBean = this.getWizardTree().findWizardBean("bimserverupdatewizardsequence");
        if (wizardBean != null) {
            wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
            while (wizardBeanChild != null) {
                beanId = wizardBeanChild.getBeanId();
                if ((beanId.compareTo("RENAMESTARTMENUSECTIONWizardActionBS") != 0) &&
                    (beanId.endsWith("RENAMESTARTMENUSECTIONWizardActionBS"))) {
                    String renameActionCountry = beanId.substring(0, 3);
                    if (renameActionCountry.compareTo(installedCountry) != 0) {
                        wizardBeanChild.setActive(false);
                        if (gsLogAll != null) {
                            gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                        }
                    }
                    else {
                        String displayName = wizardBeanChild.getDisplayName();
                        if ((displayName.indexOf(" AC ") != -1) || (displayName.indexOf(" BS ") != -1) || (displayName.indexOf(" BM ") != -1) ) {
                            if (displayName.indexOf(" " + this.multiHotfixProductExtension + " ") == -1) {
                                wizardBeanChild.setActive(false);
                                if (gsLogAll != null) {
                                    gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                }
                            }
                        }
                    }
                }

                wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
            }
        }

        // Same two-stage check for the BM variant in the manager update sequence, which is skipped
        // when absent.
        wizardBean = this.getWizardTree().findWizardBean("bimservermanagerupdatewizardsequence");
        if (wizardBean != null) {
            wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
            while (wizardBeanChild != null) {
                beanId = wizardBeanChild.getBeanId();
                if ((beanId.compareTo("RENAMESTARTMENUSECTIONWizardActionBM") != 0) &&
                    (beanId.endsWith("RENAMESTARTMENUSECTIONWizardActionBM"))) {
                    String renameActionCountry = beanId.substring(0, 3);
                    if (renameActionCountry.compareTo(installedCountry) != 0) {
                        wizardBeanChild.setActive(false);
                        if (gsLogAll != null) {
                            gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                        }
                    }
                    else {
                        String displayName = wizardBeanChild.getDisplayName();
                        if ((displayName.indexOf(" AC ") != -1) || (displayName.indexOf(" BS ") != -1) || (displayName.indexOf(" BM ") != -1) ) {
                            if (displayName.indexOf(" " + this.multiHotfixProductExtension + " ") == -1) {
                                wizardBeanChild.setActive(false);
                                if (gsLogAll != null) {
                                    gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                                }
                            }
                        }
                    }
                }

                wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
            }
        }
    }

    /**
     * Start menu icon recreate actions, install sequence only. They get the same id-prefix check
     * and the same display-name check for the installed country as the start menu rename pass.
     */
    private void turnOffRecreateStartMenuIconActions(String installedCountry, GSLogAll gsLogAll) {
        WizardBean wizardBean = this.getWizardTree().findWizardBean("installwizardsequence");
        WizardBean wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
        String beanId = "";

        while (wizardBeanChild != null) {
            beanId = wizardBeanChild.getBeanId();
            if ((beanId.compareTo("RECREATESTARTMENUICONSECTIONWizardAction") != 0) && (beanId.endsWith("RECREATESTARTMENUICONSECTIONWizardAction"))) {
                String renameActionCountry = beanId.substring(0, 3);
                if (renameActionCountry.compareTo(installedCountry) != 0) {
                    wizardBeanChild.setActive(false);
                    if (gsLogAll != null) {
                        gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                    }
                }
                else {
                    String displayName = wizardBeanChild.getDisplayName();
                    if ((displayName.indexOf(" AC ") != -1) || (displayName.indexOf(" BS ") != -1) || (displayName.indexOf(" BM ") != -1) ) {
                        // An action of the installed country is turned off when its display name
                        // carries a product code but not the configured extension.
                        if (displayName.indexOf(" " + this.multiHotfixProductExtension + " ") == -1) {
                            wizardBeanChild.setActive(false);
                            if (gsLogAll != null) {
                                gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                            }
                        }
                    }
                }
            }

            wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
        }
    }

    /**
     * Desktop icon recreate actions, install sequence only, filtered exactly like the start menu
     * icon actions.
     */
    private void turnOffRecreateDesktopIconActions(String installedCountry, GSLogAll gsLogAll) {
        WizardBean wizardBean = this.getWizardTree().findWizardBean("installwizardsequence");
        WizardBean wizardBeanChild = this.getWizardTree().getFirstChild(wizardBean);
        String beanId = "";

        while (wizardBeanChild != null) {
            beanId = wizardBeanChild.getBeanId();
            if ((beanId.compareTo("RECREATEDESKTOPICONSECTIONWizardAction") != 0) && (beanId.endsWith("RECREATEDESKTOPICONSECTIONWizardAction"))) {
                String renameActionCountry = beanId.substring(0, 3);
                if (renameActionCountry.compareTo(installedCountry) != 0) {
                    wizardBeanChild.setActive(false);
                    if (gsLogAll != null) {
                        gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                    }
                }
                else {
                    String displayName = wizardBeanChild.getDisplayName();
                    if ((displayName.indexOf(" AC ") != -1) || (displayName.indexOf(" BS ") != -1) || (displayName.indexOf(" BM ") != -1) ) {
                        // An action of the installed country is turned off when its display name
                        // carries a product code but not the configured extension.
                        if (displayName.indexOf(" " + this.multiHotfixProductExtension + " ") == -1) {
                            wizardBeanChild.setActive(false);
                            if (gsLogAll != null) {
                                gsLogAll.log("TurnoffOtherCountryActions (" + this.getBeanId() + "): turned off: " + beanId);
                            }
                        }
                    }
                }
            }

            wizardBeanChild = this.getWizardTree().getNextSibling(wizardBeanChild);
        }
    }

    // Declare that the ProductService is being used by this bean.
    public void build(WizardBuilderSupport support) {
        // turnOffFeatures looks up the service by this same name, so the two strings must stay in
        // step.
        support.putRequiredService("productService");
    }

    /**
     * Bean property accessor for GSInstalledProductCheckPanelId
     */
    public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
        // Read only in execute, where it locates the panel that supplies the hotfix version.
        this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }

    /**
     * Bean property accessor for GSInstalledProductCheckPanelId
     */
    public String getGSInstalledProductCheckPanelId() {
        return this.GSInstalledProductCheckPanelId;
    }

    /**
     * Bean property accessor for multiHotfixProductExtension
     */
    public void setMultiHotfixProductExtension(String multiHotfixProductExtension) {
        // Read during the feature pass and the start menu and icon passes. The empty default
        // selects the country-only treatment of plain NEW SECTION features.
        this.multiHotfixProductExtension = multiHotfixProductExtension;
    }

    /**
     * Bean property accessor for multiHotfixProductExtension
     */
    public String getMultiHotfixProductExtension() {
        return this.multiHotfixProductExtension;
    }
}
