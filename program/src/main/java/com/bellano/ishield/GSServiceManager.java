package com.bellano.ishield;

import com.installshield.archive.ArchiveBuilderSupport;
import com.installshield.product.ProductActionSupport;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Puts the project's services into the built installer and hands them out.
 * <p>
 * A service is named by its class name. Its descriptor, the class named as the service followed
 * by "Descriptor", lists the archives and native libraries it needs; these lie in the folder
 * "lib" under IS_HOME, a library under the name this platform gives it (e.g. "FileUtils.dll" is
 * libFileUtils.so on Linux). At build time the service's classes, its archives found there and its
 * libraries are put into the installer, as the resources "&lt;service&gt;/&lt;file&gt;". At run
 * time the service is created once per name, its files are copied from those resources into a
 * home folder of its own and init is called with that folder.
 */
public class GSServiceManager {

    private static GSServiceManager s_serviceManager;

    private Hashtable m_runtimeServices = new Hashtable();
    private Hashtable m_buildtimeServices = new Hashtable();

    /**
     * The wizard services of the last run-time lookup; getService(String) creates a service
     * through them.
     */
    private WizardServices m_services;

    private GSServiceManager() {
    }

    public static synchronized GSServiceManager getServiceManager() {
        if (s_serviceManager == null) {
            s_serviceManager = new GSServiceManager();
        }
        return s_serviceManager;
    }

    /**
     * Puts the classes of the service layer into the build.
     */
    public static void putClasses(ArchiveBuilderSupport support) throws IOException {
        support.putClass(GSServiceManager.class.getName());
        support.putClass(GSServiceLoader.class.getName());
        support.putClass(GSBuildtimeServiceLoader.class.getName());
        support.putClass(GSRuntimeServiceLoader.class.getName());
        support.putClass(GSService.class.getName());
        support.putClass(GSServiceDescriptor.class.getName());
        support.putClass(GSServiceException.class.getName());
    }

    /**
     * Puts the service's class, its descriptor and the files the descriptor names into the build.
     *
     * @throws GSServiceException if the service or its descriptor cannot be loaded
     * @throws IOException if a class or a native library cannot be put
     */
    public void putService(String name, ArchiveBuilderSupport support) throws GSServiceException, IOException {
        support.putClass(name);
        GSServiceDescriptor descriptor = getDescriptor(name);
        if (descriptor == null) {
            return;
        }
        support.putClass(descriptor.getClass().getName());

        File lib = getLibFolder(support.getWizard().getServices());
        String[] archives = descriptor.getRequiredArchives();
        for (int i = 0; i < archives.length; i++) {
            // The archive holds the service's classes, which are put above by class, so it goes in
            // only where IS_HOME has it.
            if (new File(lib, archives[i]).isFile()) {
                support.putResource(new File(lib, archives[i]).getAbsolutePath(), name + "/" + archives[i]);
            }
        }
        String[] libraries = getLibraryFiles(descriptor);
        for (int i = 0; i < libraries.length; i++) {
            support.putResource(new File(lib, libraries[i]).getAbsolutePath(), name + "/" + libraries[i]);
        }
    }

    public void putService(String name, WizardBean bean, ArchiveBuilderSupport support) throws GSServiceException, IOException {
        putService(name, support);
    }

    /**
     * Returns the service put into the build before, created through the wizard services of the
     * last lookup.
     */
    public GSService getService(String name) throws GSServiceException {
        GSService service = (GSService) m_runtimeServices.get(name);
        if (service != null) {
            return service;
        }
        if (m_services == null) {
            throw new GSServiceException("No wizard services to create the service " + name + " with.");
        }
        return getRuntimeService(name, m_services);
    }

    public GSService getService(String name, WizardBean bean) throws GSServiceException {
        return getRuntimeService(name, bean.getServices());
    }

    public GSService getService(String name, WizardBeanCondition condition) throws GSServiceException {
        return getRuntimeService(name, condition.getWizardBean().getServices());
    }

    public GSService getService(String name, WizardServices services) throws GSServiceException {
        return getRuntimeService(name, services);
    }

    /**
     * Puts the service into the build and returns it as it runs at build time.
     */
    public GSService getService(String name, WizardBean bean, ArchiveBuilderSupport support) throws GSServiceException {
        try {
            putService(name, bean, support);
        } catch (IOException ioex) {
            throw new GSServiceException("Failed to put the service " + name + ": " + ioex, ioex);
        }
        return getBuildtimeService(name, bean.getServices());
    }

    /**
     * Returns the service to a product action while it installs.
     */
    public GSService getService(String name, WizardBean action, ProductActionSupport support) throws GSServiceException {
        return getRuntimeService(name, action.getServices());
    }

    /**
     * Returns the service with the files put into the build in its home folder.
     */
    public synchronized GSService getRuntimeService(String name, WizardServices services) throws GSServiceException {
        m_services = services;
        GSService service = (GSService) m_runtimeServices.get(name);
        if (service == null) {
            service = new GSRuntimeServiceLoader(services).load(name);
            m_runtimeServices.put(name, service);
        }
        return service;
    }

    /**
     * Returns the service with the folder "lib" under IS_HOME as its home folder.
     */
    public synchronized GSService getBuildtimeService(String name, WizardServices services) throws GSServiceException {
        GSService service = (GSService) m_buildtimeServices.get(name);
        if (service == null) {
            service = new GSBuildtimeServiceLoader(services).load(name);
            m_buildtimeServices.put(name, service);
        }
        return service;
    }

    static GSServiceDescriptor getDescriptor(String name) throws GSServiceException {
        Class descriptorClass;
        try {
            descriptorClass = Class.forName(name + "Descriptor");
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return (GSServiceDescriptor) descriptorClass.newInstance();
        } catch (Exception e) {
            throw new GSServiceException("Failed to create the descriptor of the service " + name + ": " + e, e);
        }
    }

    /**
     * The descriptor's libraries under the names this platform gives them: "FileUtils.dll" and
     * "libGSMacUtils.jnilib" name the libraries FileUtils and GSMacUtils.
     */
    static String[] getLibraryFiles(GSServiceDescriptor descriptor) {
        String[] files = descriptor.getRequiredLibraries();
        String[] libraries = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String library = files[i].substring(0, files[i].lastIndexOf('.'));
            if (library.startsWith("lib")) {
                library = library.substring(3);
            }
            libraries[i] = System.mapLibraryName(library);
        }
        return libraries;
    }

    static File getLibFolder(WizardServices services) {
        return new File(services.resolveString("$A(IS_HOME)"), "lib");
    }

    /**
     * Creates a service and initializes it with its home folder.
     */
    static abstract class GSServiceLoader {

        GSService load(String name) throws GSServiceException {
            GSService service;
            try {
                service = (GSService) Class.forName(name).newInstance();
            } catch (Exception e) {
                throw new GSServiceException("Failed to create the service " + name + ": " + e, e);
            }
            service.init(getHome(name, getDescriptor(name)));
            return service;
        }

        /**
         * @param descriptor the service's descriptor or null if it has none
         */
        abstract File getHome(String name, GSServiceDescriptor descriptor) throws GSServiceException;
    }

    /**
     * At build time the files lie in the folder "lib" under IS_HOME.
     */
    static class GSBuildtimeServiceLoader extends GSServiceLoader {

        private WizardServices m_services;

        GSBuildtimeServiceLoader(WizardServices services) {
            m_services = services;
        }

        File getHome(String name, GSServiceDescriptor descriptor) {
            return getLibFolder(m_services);
        }
    }

    /**
     * At run time the files put into the build are copied into a new folder.
     */
    static class GSRuntimeServiceLoader extends GSServiceLoader {

        private WizardServices m_services;

        GSRuntimeServiceLoader(WizardServices services) {
            m_services = services;
        }

        File getHome(String name, GSServiceDescriptor descriptor) throws GSServiceException {
            try {
                File home = File.createTempFile("gsservice", null);
                home.delete();
                if (!home.mkdir()) {
                    throw new IOException("Could not create the folder " + home);
                }
                home.deleteOnExit();
                if (descriptor != null) {
                    String[] archives = descriptor.getRequiredArchives();
                    for (int i = 0; i < archives.length; i++) {
                        URL archive = m_services.getResource(name + "/" + archives[i]);
                        if (archive != null) {
                            copy(archive, new File(home, archives[i]));
                        }
                    }
                    String[] libraries = getLibraryFiles(descriptor);
                    for (int i = 0; i < libraries.length; i++) {
                        URL library = m_services.getResource(name + "/" + libraries[i]);
                        if (library == null) {
                            throw new GSServiceException("The library " + libraries[i] + " of the service " + name + " was not put into the installer.");
                        }
                        copy(library, new File(home, libraries[i]));
                    }
                }
                return home;
            } catch (IOException ioex) {
                throw new GSServiceException("Failed to create the home folder of the service " + name + ": " + ioex, ioex);
            }
        }

        private static void copy(URL from, File to) throws IOException {
            InputStream in = from.openStream();
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            to.deleteOnExit();
        }
    }
}
