package com.installshield.wizard;

import com.installshield.archive.ArchiveBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the installer framework's build support, handed to every bean's build. It records
 * what the beans put into the built wizard: classes and packages (they must be loadable), the
 * services they need, resource bundles (they must exist) and resources, which are copied into the
 * wizard's resource folder so that getResource finds them at run time. Relative resource files
 * are read under IS_HOME (setting is.home).
 */
public class WizardBuilderSupport implements ArchiveBuilderSupport {

    private final Wizard wizard;
    private final Set<String> classes;
    private final Set<String> services;
    private final Set<String> bundles;
    private final Set<String> resources;

    public WizardBuilderSupport(Wizard wizard) {
        this.wizard = wizard;
        classes = new TreeSet<String>();
        services = new TreeSet<String>();
        bundles = new TreeSet<String>();
        resources = new TreeSet<String>();
    }

    /**
     * A support that records into the same wizard and records as support.
     */
    protected WizardBuilderSupport(WizardBuilderSupport support) {
        wizard = support.wizard;
        classes = support.classes;
        services = support.services;
        bundles = support.bundles;
        resources = support.resources;
    }

    public Wizard getWizard() {
        return wizard;
    }

    public void putClass(String className) throws IOException {
        if (loader().getResource(className.replace('.', '/') + ".class") == null) {
            throw new IOException("class not found: " + className);
        }
        classes.add(className);
    }

    public void putPackage(String packageName, boolean recursive) throws IOException {
        if (loader().getResource(packageName.replace('.', '/')) == null) {
            throw new IOException("package not found: " + packageName);
        }
        classes.add(packageName + (recursive ? ".**" : ".*"));
    }

    public void putRequiredService(String name) {
        services.add(name);
    }

    public void putResourceBundles(String bundleName) throws IOException {
        try {
            ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader());
        } catch (MissingResourceException e) {
            throw new IOException("resource bundle not found: " + bundleName);
        }
        bundles.add(bundleName);
    }

    public void putResource(InputStream in, String name) throws IOException {
        try {
            File target = new File(wizard.getResourceDir(), name);
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            resources.add(name);
        } finally {
            in.close();
        }
    }

    public void putResource(String fileName, String name) throws IOException {
        putResource(new FileInputStream(isHomeFile(fileName)), name);
    }

    /**
     * A file name as given when absolute, else under IS_HOME.
     */
    public static File isHomeFile(String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() ? file : new File(WizardServices.getIsHome(), fileName);
    }

    public Locale[] getSelectedLocales() {
        return new Locale[] { Locale.getDefault() };
    }

    public Set<String> getClasses() {
        return classes;
    }

    public Set<String> getRequiredServices() {
        return services;
    }

    public Set<String> getResourceBundles() {
        return bundles;
    }

    public Set<String> getResources() {
        return resources;
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : WizardBuilderSupport.class.getClassLoader();
    }
}
