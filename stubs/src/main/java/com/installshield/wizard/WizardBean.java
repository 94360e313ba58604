package com.installshield.wizard;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the installer framework's wizard bean: the base of every action, panel and
 * sequence of a wizard. It has an id, belongs to a wizard, carries an active flag and conditions,
 * and reaches the wizard's services, string resolution, resources and log.
 */
public class WizardBean {

    private String beanId = "";
    private String displayName = "";
    private Wizard wizard;
    private WizardServices services;
    private boolean active = true;
    private final List<WizardBeanCondition> conditions = new ArrayList<WizardBeanCondition>();

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Wizard getWizard() {
        return wizard != null || services == null ? wizard : services.getWizard();
    }

    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    public WizardTree getWizardTree() {
        return getWizard().getWizardTree();
    }

    public WizardServices getServices() {
        return services != null ? services : wizard.getServices();
    }

    /**
     * For a bean outside the wizard tree (a product bean): the services it uses.
     */
    public void setServices(WizardServices services) {
        this.services = services;
    }

    public Object getService(String name) throws ServiceException {
        return getServices().getService(name);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void addCondition(WizardBeanCondition condition) {
        condition.setWizardBean(this);
        conditions.add(condition);
    }

    public List<WizardBeanCondition> getConditions() {
        return conditions;
    }

    /**
     * True when every condition of this bean holds.
     */
    public boolean conditionsTrue() {
        for (WizardBeanCondition condition : conditions) {
            if (!condition.evaluate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build-time hook: the bean puts what it needs at run time into the support.
     */
    public void build(WizardBuilderSupport support) {
    }

    /**
     * Resolves the macros in s; "beanId" in $WM(beanId.method) is this bean.
     */
    public String resolveString(String s) {
        return getServices().resolveString(s == null ? null : s.replace("$WM(beanId.", "$WM(" + getBeanId() + "."));
    }

    /**
     * Resolves a property value at build time; a failure is logged and gives null.
     */
    public String resolveString(String s, String propertyName, WizardBuilderSupport support) {
        try {
            return resolveString(s);
        } catch (RuntimeException e) {
            support.logEvent(this, "err", "cannot resolve " + propertyName + ": " + e);
            return null;
        }
    }

    /**
     * A resource that was put at build time.
     */
    public URL getResource(String name) throws IOException {
        URL url = getWizard().getResource(name);
        if (url == null) {
            throw new FileNotFoundException(name);
        }
        return url;
    }

    /**
     * The entries this bean offers for an options (response) file of type templateType.
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int templateType) {
        return new OptionsTemplateEntry[0];
    }

    /**
     * The placeholder of a value in an options file template.
     */
    public String getOptionsFileTemplateValueStr() {
        return "<value>";
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }

    public String toString() {
        return beanId;
    }
}
