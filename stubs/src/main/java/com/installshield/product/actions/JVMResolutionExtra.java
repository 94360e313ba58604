package com.installshield.product.actions;

import com.installshield.util.jvm.JVMFile;

/**
 * Stand-in for the installer framework's per-platform settings of a JVM resolution, kept in the
 * resolving action's extended properties: the platform id they apply to (as the JVM service names
 * platforms), whether the running JVM may be used, the order of the attempts (1 current, search,
 * install; 2 search, current, install), the search files and the bundled JVM with the resources a
 * build puts them under, the bundled JVM's arguments and a timeout in seconds.
 */
public class JVMResolutionExtra {

    private String platformId = "";
    private boolean useCurrentJVM = true;
    private int jvmResolution = 1;
    private JVMFile[] jvmFileSources = new JVMFile[0];
    private String[] jvmFileResources = new String[0];
    private String bundledJVMSource = "";
    private String bundledJVMResource = "";
    private String[] bundledJVMArguments = new String[0];
    private int timeout = 300;

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public boolean getUseCurrentJVM() {
        return useCurrentJVM;
    }

    public void setUseCurrentJVM(boolean useCurrentJVM) {
        this.useCurrentJVM = useCurrentJVM;
    }

    public int getJVMResolution() {
        return jvmResolution;
    }

    public void setJVMResolution(int jvmResolution) {
        this.jvmResolution = jvmResolution;
    }

    public JVMFile[] getJVMFileSources() {
        return jvmFileSources;
    }

    public void setJVMFileSources(JVMFile[] jvmFileSources) {
        this.jvmFileSources = jvmFileSources;
    }

    public String[] getJVMFileResources() {
        return jvmFileResources;
    }

    public void setJVMFileResources(String[] jvmFileResources) {
        this.jvmFileResources = jvmFileResources;
    }

    public String getBundledJVMSource() {
        return bundledJVMSource;
    }

    public void setBundledJVMSource(String bundledJVMSource) {
        this.bundledJVMSource = bundledJVMSource;
    }

    public String getBundledJVMResource() {
        return bundledJVMResource;
    }

    public void setBundledJVMResource(String bundledJVMResource) {
        this.bundledJVMResource = bundledJVMResource;
    }

    public String[] getBundledJVMArguments() {
        return bundledJVMArguments;
    }

    public void setBundledJVMArguments(String[] bundledJVMArguments) {
        this.bundledJVMArguments = bundledJVMArguments;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
