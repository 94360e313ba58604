package com.installshield.wizard.service.jvm;

import com.installshield.util.FileUtils;
import com.installshield.wizard.service.OperationKey;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the installer framework's JVM service: it resolves a JVM id to a JVM of this
 * machine. The current JVM is the one running the wizard (never temporary). A JVM file is a text
 * file "JVM_HOME=folder"; a bundled JVM is a zip resource unpacked into the target folder; a
 * search reads folders from the search file resources (one a line) and JAVA_HOME, and takes the
 * first holding bin/java. Operations finish before they return.
 */
public class JVMService {

    private final WizardServices services;
    private final Map<String, String> homes = new HashMap<String, String>();
    private final Map<String, String> files = new HashMap<String, String>();
    private final Map<String, String[]> searchFiles = new HashMap<String, String[]>();

    public JVMService(WizardServices services) {
        this.services = services;
    }

    public String getPlatformId() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.startsWith("windows") ? "win32" : os.startsWith("mac") ? "macosx" : os.replace(" ", "");
    }

    public boolean isCurrentJVMDefined() throws ServiceException {
        return new File(System.getProperty("java.home")).isDirectory();
    }

    public boolean isCurrentJVMTemporary() throws ServiceException {
        return false;
    }

    public long calculateCurrentJVMSize(String jvmId) throws ServiceException {
        return size(new File(System.getProperty("java.home")));
    }

    public long calculateJVMInstallerSize(String jvmId, String resource) throws ServiceException {
        return new File(resource(resource).getPath()).length();
    }

    private URL resource(String name) throws ServiceException {
        try {
            URL url = services.getResource(name);
            if (url == null) {
                throw new ServiceException(301, "no JVM resource " + name);
            }
            return url;
        } catch (IOException e) {
            throw new ServiceException(301, "cannot read JVM resource " + name + ": " + e);
        }
    }

    private static long size(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    public void associateCurrentJVM(String jvmId) throws ServiceException {
        String home = System.getProperty("java.home");
        associate(jvmId, home, new File(new File(home, "bin"), "java").getPath());
    }

    /**
     * Associates jvmId with the JVM a JVM file names.
     */
    public void associateJVM(String jvmId, String jvmFile) throws ServiceException {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(jvmFile);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ServiceException(301, "cannot read JVM file " + jvmFile + ": " + e);
        }
        associate(jvmId, p.getProperty("JVM_HOME", new File(jvmFile).getParent()), jvmFile);
    }

    private void associate(String jvmId, String home, String file) {
        homes.put(jvmId, home);
        files.put(jvmId, file);
    }

    public String getJVMFile(String jvmId) throws ServiceException {
        return files.get(jvmId);
    }

    public String getJVMHome(String jvmId) throws ServiceException {
        return homes.get(jvmId);
    }

    public void copyCurrentJVM(String jvmId, String target) throws ServiceException {
        try {
            copy(new File(System.getProperty("java.home")), new File(target));
            associate(jvmId, target, writeJVMFile(target));
        } catch (IOException e) {
            throw new ServiceException(301, "cannot copy the current JVM to " + target + ": " + e);
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            FileUtils.createDirs(to);
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static String writeJVMFile(String home) throws IOException {
        File jvm = new File(home, "jvm");
        OutputStream out = new FileOutputStream(jvm);
        try {
            out.write(("JVM_HOME=" + home.replace("\\", "\\\\") + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        return jvm.getPath();
    }

    /**
     * Unpacks the bundled JVM (a zip resource) into targetDir.
     */
    public OperationKey installJVM(String jvmId, String resource, String[] arguments, String targetDir) throws ServiceException {
        URL url = resource(resource);
        try {
            ZipInputStream zip = new ZipInputStream(url.openStream());
            try {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    File f = new File(targetDir, e.getName());
                    if (e.isDirectory()) {
                        FileUtils.createDirs(f);
                    } else {
                        FileUtils.createDirs(f.getParentFile());
                        Files.copy(zip, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } finally {
                zip.close();
            }
            new File(new File(targetDir, "bin"), "java").setExecutable(true);
            associate(jvmId, targetDir, writeJVMFile(targetDir));
        } catch (IOException e) {
            throw new ServiceException(301, "cannot install the JVM into " + targetDir + ": " + e);
        }
        return new OperationKey();
    }

    public void setJVMSearchFileResources(String jvmId, String[] resources) throws ServiceException {
        searchFiles.put(jvmId, resources);
    }

    public String[] getJVMSearchFileResources(String jvmId) throws ServiceException {
        return searchFiles.get(jvmId);
    }

    /**
     * Searches the folders named in the search files (and JAVA_HOME) for a JVM.
     */
    public OperationKey findJVM(String jvmId, String searchPath) throws ServiceException {
        List<String> candidates = new ArrayList<String>();
        String[] resources = searchFiles.get(jvmId);
        for (int i = 0; resources != null && i < resources.length; i++) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(resource(resources[i]).openStream(), StandardCharsets.UTF_8));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                            candidates.add(services.resolveString(line.trim()));
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                throw new ServiceException(301, "cannot read JVM search file " + resources[i] + ": " + e);
            }
        }
        if (System.getenv("JAVA_HOME") != null) {
            candidates.add(System.getenv("JAVA_HOME"));
        }
        for (String home : candidates) {
            File java = new File(new File(home, "bin"), "java");
            if (java.isFile() || new File(java.getPath() + ".exe").isFile()) {
                associate(jvmId, home, java.getPath());
                break;
            }
        }
        return new OperationKey();
    }

    public boolean isOperationEnded(OperationKey key) throws ServiceException {
        return true;
    }
}
