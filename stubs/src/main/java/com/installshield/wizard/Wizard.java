package com.installshield.wizard;

import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the installer framework's wizard: its bean tree, services, user interface (null
 * when it runs silently), the bean being run, the resources put at build time (kept as files in a
 * folder of their own) and the exit code.
 */
public class Wizard {

    /**
     * The wizard that runs (the last one created).
     */
    private static Wizard wizard;

    private final WizardTree wizardTree = new WizardTree();
    private final WizardServices services = new WizardServices(this);
    private WizardUI ui;
    private String title = "";
    private WizardBean currentBean;
    private WizardBean nextBean;
    private File resourceDir;
    private boolean finished;
    private int exitCode;

    public Wizard() {
        wizard = this;
    }

    /**
     * Adds a bean as the last child of parent (the top of the tree when parent is null).
     */
    public void addWizardBean(WizardBean parent, WizardBean bean) {
        bean.setWizard(this);
        wizardTree.add(parent, bean);
    }

    public WizardTree getWizardTree() {
        return wizardTree;
    }

    public WizardServices getServices() {
        return services;
    }

    public WizardTreeIterator getIterator() {
        return new WizardTreeIterator(wizardTree);
    }

    public WizardUI getUI() {
        return ui;
    }

    public void setUI(WizardUI ui) {
        this.ui = ui;
        if (ui != null) {
            ui.setWizard(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String resolveTitle() {
        return services.resolveString(title);
    }

    public WizardBean getCurrentBean() {
        return currentBean;
    }

    public void setCurrentBean(WizardBean currentBean) {
        this.currentBean = currentBean;
    }

    /**
     * Makes the walk go on at bean (or, when it does not run, after it) once the running bean is
     * done.
     */
    public void setNextBean(WizardBean nextBean) {
        this.nextBean = nextBean;
    }

    public WizardBean getNextBean() {
        return nextBean;
    }

    /**
     * The folder holding the resources put at build time.
     */
    public File getResourceDir() throws IOException {
        if (resourceDir == null) {
            resourceDir = Files.createTempDirectory("wizard-resources").toFile();
        }
        return resourceDir;
    }

    /**
     * The resource put at build time under name, or null.
     */
    public URL getResource(String name) throws IOException {
        File file = new File(getResourceDir(), name);
        return file.isFile() ? file.toURI().toURL() : null;
    }

    /**
     * Ends the wizard: the walk stops after the bean that is running.
     */
    public void exit(int exitCode) {
        this.exitCode = exitCode;
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getExitCode() {
        return exitCode;
    }
}
