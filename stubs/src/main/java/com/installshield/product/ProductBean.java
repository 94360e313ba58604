package com.installshield.product;

import com.installshield.wizard.WizardBean;

/**
 * Stand-in for the installer framework's product bean: a node of the product tree (the product,
 * its features and components, and the product actions that install files). It is a wizard bean
 * that lives in the product tree rather than in the wizard tree; the product service hands it the
 * wizard, so that its services and string resolution work.
 */
public class ProductBean extends WizardBean {

    private String displayName = "";
    private String description = "";
    private boolean visible = true;
    private boolean installed;
    private ProductTree productTree;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The display name with its macros resolved.
     */
    public String getLocalizedDisplayName() {
        return resolveString(displayName);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * True once the bean has been installed (by the install action or a record in the product
     * registry).
     */
    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public ProductTree getProductTree() {
        return productTree;
    }

    void setProductTree(ProductTree productTree) {
        this.productTree = productTree;
    }

    /**
     * Build-time hook of product beans, run by the install action's build.
     */
    public void build(ProductBuilderSupport support) {
    }
}
