/*
 * Makes sure a JVM is available to the installed product, using a per-platform JVMResolutionExtra
 * stored in the action's extended properties. At build time each extra's search files and optional
 * bundled JVM installer are packed as resources, and the resource names are written back onto the
 * extra. At install time the extra whose platform id matches the JVM service's platform is chosen.
 * If installedDirectory already holds a "jvm" file that JVM is reused; otherwise the code tries
 * the current JVM, a search and the bundled installer, in an order set by the extra.
 * installedDirectory is set after a successful copy or install, and getRequiredBytes and uninstall
 * read it.
 */
package com.installshield.product.actions;

import com.installshield.product.Locatable;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.jvm.JVMFile;
import com.installshield.util.jvm.JVMInstaller;
import com.installshield.wizard.service.OperationKey;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardLog;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.jvm.JVMService;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Install, replace, size and time estimates all go through the JVM, file and system-util services
 * that build registers as required.
 */
public class JVMResolution extends ProductAction implements Locatable {
    /**
     * Value of extra.getJVMResolution() that makes install try the current JVM first, then a
     * search, then the bundled installer.
     */
    public static final int CURRENT_SEARCH_INSTALL = 1;
    /**
     * Value of extra.getJVMResolution() that makes install search first, then try the current JVM,
     * then the bundled installer; install throws on any value other than these two.
     */
    public static final int SEARCH_CURRENT_INSTALL = 2;
    /**
     * Default for replaceJVMResponse; promptToInstall asks the user when the resolved response is
     * null or equals this text.
     */
    public static final String UNSPECIFIED = "unspecified";
    /**
     * Button labels offered by promptToInstall; mapResponse compares the user's choice against the
     * resolved text of the same resource keys.
     */
    public static final String YES = "$L(com.installshield.wizard.i18n.WizardResources, yesWithMn)";
    public static final String NO = "$L(com.installshield.wizard.i18n.WizardResources, noWithMn)";
    public static final String CANCEL = "$L(com.installshield.wizard.i18n.WizardResources, cancelWithMn)";
    /**
     * Key of a wizard services value that, when set, replaces the prompt and is compared directly
     * with the responses below.
     */
    protected static final String OVERWRITE_JVM = "overwriteJVM";
    /**
     * Internal answers that mapResponse produces and promptToInstall tests.
     */
    protected static final String YES_RESPONSE = "yes";
    protected static final String NO_RESPONSE = "no";
    protected static final String CANCEL_RESPONSE = "cancel";
    /**
     * Time weights for the three steps. getEstimatedTimeToInstall() averages them, and the polling
     * loops cap their progress at them.
     */
    private static final int EST_COPY_TIME = 10;
    private static final int EST_INSTALL_TIME = 20;
    private static final int EST_SEARCH_TIME = 40;
    /**
     * Id under which the JVM service records the search files, the associated JVM and its file and
     * home.
     */
    private String jvmId = "jvm";
    private String installLocation = "_jvm";
    /**
     * Configured answer to the overwrite question; it is passed through resolveString before use.
     */
    private String replaceJVMResponse = "unspecified";
    /**
     * Together with a non-null installedDirectory, lets install and getRequiredBytes take an
     * earlier JVM before trying the other steps.
     */
    private boolean useInstalledJVM = true;
    /**
     * Null until a copy or bundled install succeeds or the setter is called; uninstall only
     * deletes it when it is non-null.
     */
    private String installedDirectory = null;

    /**
     * Runs at build time and records problems through builder.logEvent; no exception leaves this
     * method because the catch at the end logs it.
     */
    public void build(ProductBuilderSupport builder) {
        try {
            builder.putRequiredService("jvmService");
            builder.putRequiredService("fileService");
            builder.putRequiredService("systemUtilService");
            builder.putClass(JVMInstaller.class.getName());
            builder.putClass(JVMResolutionExtra.class.getName());
            // Becomes true for an extra whose bundled source is blank or was packed; the warning
            // at the end depends on it.
            boolean hasExtras = false;
            Dictionary extras = this.getExtendedProperties();
            Enumeration e = extras.keys();

            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                if (extras.get(key) instanceof JVMResolutionExtra) {
                    JVMResolutionExtra extra = (JVMResolutionExtra)extras.get(key);
                    JVMFile[] files = extra.getJVMFileSources();
                    String[] resNames = new String[files.length];

                    for(int i = 0; i < files.length; ++i) {
                        JVMFile file = files[i];
                        // Search-file resource names are unique per action and per extra key; see
                        // createJVMResourceName.
                        resNames[i] = this.createJVMResourceName(key, file.getName());
                        // The file is given the wizard services before its input stream is read.
                        file.setWizardServices(this.getServices());
                        builder.putResource(file.getInputStream(), resNames[i]);
                        // A non-blank name is kept out of the uninstaller, so the JVM payload is
                        // not carried into it.
                        if (resNames[i] != null && resNames[i].trim().length() > 0) {
                            builder.excludeUninstallerResource(resNames[i]);
                        }
                    }

                    // Stores the names on the extra so install can pass them to the JVM service as
                    // search resources.
                    extra.setJVMFileResources(resNames);
                    String file = extra.getBundledJVMSource();
                    file = this.resolveString(file, "bundledJVMSource", builder);
                    // A null resolved source ends build at once, so later extras are not packed
                    // and the closing warning is not logged.
                    if (file == null) {
                        return;
                    }

                    // A blank source means no bundled installer for this extra; it still counts as
                    // included, and its search files are already packed.
                    if (file == null || file.trim().length() <= 0) {
                        hasExtras = true;
                        continue;
                    }

                    File jvmFile = new File(file);
                    // A missing path or a directory logs an error and moves on to the next extra
                    // without setting hasExtras.
                    if (!jvmFile.exists()) {
                        builder.logEvent(this, "err", "Bundled JVM source file not found: " + file);
                        continue;
                    }

                    if (!jvmFile.isFile()) {
                        builder.logEvent(this, "err", "Bundled JVM source is not a file: " + file);
                        continue;
                    }

                    // The resource is named from the file's name part, e.g. key "k1" and source
                    // "/x/y/a.bin" give beanId + "/k1/a.bin".
                    String bundledJVMResourceName = this.createJVMResourceName(key, FileUtils.getName(file));
                    extra.setBundledJVMResource(bundledJVMResourceName);
                    builder.putResource(file, bundledJVMResourceName);
                    // Like the search files, the bundled installer is kept out of the uninstaller.
                    if (bundledJVMResourceName != null && !bundledJVMResourceName.equals("")) {
                        builder.excludeUninstallerResource(bundledJVMResourceName);
                    }

                    hasExtras = true;
                }
            }

            // Warns only for an active action when no extra was counted, since install would then
            // find nothing to resolve with.
            if (this.isActive() && !hasExtras) {
                builder.logEvent(this, "wrn", "No platform specific JVM resolution properties included -- will not resolve at runtime");
            }

        } catch (Exception exception) {
            builder.logEvent(this, "err", exception);
        }
    }

    /**
     * Returns -1 when the current JVM cannot be used here (option off, not defined, or a service
     * error), 0 when it is used in place, and the copy size when it is temporary and would be
     * copied.
     */
    private long calculateRequiredBytesForCurrent(JVMResolutionExtra extra, JVMService jService) {
        long result = -1L;
        if (extra.getUseCurrentJVM()) {
            try {
                if (jService.isCurrentJVMDefined()) {
                    if (jService.isCurrentJVMTemporary()) {
                        result = jService.calculateCurrentJVMSize(this.jvmId);
                    } else {
                        result = 0L;
                    }
                }
            } catch (ServiceException ignored) {
                ;
            }
        }

        return result;
    }

    /**
     * Returns -1 when the extra has no bundled resource or the size call throws anything;
     * otherwise it returns the installer size reported by the JVM service.
     */
    private long calculateRequiredBytesForInstall(JVMResolutionExtra extra, JVMService jService) {
        long result = -1L;
        if (extra != null && extra.getBundledJVMResource() != null && extra.getBundledJVMResource().trim().length() > 0) {
            try {
                result = jService.calculateJVMInstallerSize(this.jvmId, extra.getBundledJVMResource());
            } catch (Exception ignored) {
                ;
            }
        }

        return result;
    }

    /**
     * Returns true when the target directory has no entries or the user agrees to overwrite it; a
     * failed listing returns false so nothing is written into an unchecked directory.
     */
    protected boolean checkTarget(String installLocation, ProductActionSupport support) {
        try {
            FileService fservice = (FileService)this.getService("fileService");
            String[] files = fservice.getDirectoryList(installLocation, 2);
            // With entries present, a "yes" still fails if the operation was canceled in the
            // meantime; a "cancel" answer cancels it in promptToInstall, so this check also
            // catches that.
            return files == null || files.length <= 0 || this.promptToInstall(installLocation, support) && !support.getOperationState().isCanceled();
        } catch (ServiceException serviceException) {
            this.logEvent(this, "err", "Cannot verify that JVM target \"" + installLocation + "\" is empty -- JVM will not be installed");
            return false;
        }
    }

    /**
     * Joins bean id, extra key and file name with "/", e.g. "res", "k1", "a.bin" give
     * "res/k1/a.bin"; build and the extras share these names.
     */
    private String createJVMResourceName(String extraId, String filename) {
        return this.getBeanId() + "/" + extraId + "/" + filename;
    }

    /**
     * Averages the weights of the steps this platform's extra can run. Example: a temporary
     * current JVM (10), a bundled installer (20) and search files (40) give 70/3 = 23; with a
     * non-temporary current JVM it is 60/3 = 20.
     */
    public int getEstimatedTimeToInstall() {
        try {
            JVMService jService = (JVMService)this.getService("jvmService");
            String extraId = jService.getPlatformId();
            JVMResolutionExtra extra = this.getExtra(extraId);
            // No extra for this platform means install will not work, so no time is estimated.
            if (extra == null) {
                return 0;
            } else {
                int totalTime = 0;
                int actionCount = 0;
                if (extra.getUseCurrentJVM()) {
                    // A non-temporary current JVM still counts as a step, but with weight 0, which
                    // lowers the average.
                    totalTime += jService.isCurrentJVMTemporary() ? EST_COPY_TIME : 0;
                    ++actionCount;
                }

                String bundledJVMFile = extra.getBundledJVMResource();
                if (bundledJVMFile != null && bundledJVMFile.trim().length() > 0) {
                    totalTime += EST_INSTALL_TIME;
                    ++actionCount;
                }

                // Depends on the resource array build stored on the extra; it has length 0 when
                // the extra had no search files.
                if (extra.getJVMFileResources().length > 0) {
                    totalTime += EST_SEARCH_TIME;
                    ++actionCount;
                }

                // Integer division; zero steps gives 0 rather than dividing by zero.
                return actionCount <= 0 ? 0 : totalTime / actionCount;
            }
        } catch (ServiceException serviceException) {
            this.logEvent(this, "err", serviceException);
            return 0;
        }
    }

    public int getEstimatedTimeToReplace() {
        return this.getEstimatedTimeToInstall();
    }

    /**
     * Matches on the extra's own platform id, not on the dictionary key; the first match in
     * enumeration order wins, and null is returned when nothing matches.
     */
    private JVMResolutionExtra getExtra(String extraId) {
        Dictionary extras = this.getExtendedProperties();
        if (extras != null) {
            Enumeration e = extras.keys();

            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                Object obj = extras.get(key);
                if (obj != null && obj instanceof JVMResolutionExtra && extraId.equals(((JVMResolutionExtra)obj).getPlatformId())) {
                    return (JVMResolutionExtra)extras.get(key);
                }
            }
        }

        return null;
    }

    /**
     * Builds a snapshot Vector of every extended property that is a JVMResolutionExtra and returns
     * its enumeration.
     */
    private Enumeration getExtras() {
        Vector v = new Vector();
        Dictionary extras = this.getExtendedProperties();
        Enumeration e = extras.keys();

        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (extras.get(key) instanceof JVMResolutionExtra) {
                v.addElement((JVMResolutionExtra)extras.get(key));
            }
        }

        return v.elements();
    }

    public String getInstallLocation() {
        return this.installLocation;
    }

    public String getInstalledDirectory() {
        return this.installedDirectory;
    }

    public String getJVMId() {
        return this.jvmId;
    }

    public String getReplaceJVMResponse() {
        return this.replaceJVMResponse;
    }

    /**
     * Charges the JVM's size to the location the product tree gives this action. The table stays
     * empty when no extra exists for the platform or an earlier installed JVM is found.
     */
    public RequiredBytesTable getRequiredBytes() throws ProductException {
        RequiredBytesTable table = new RequiredBytesTable();

        try {
            boolean resolvedToInstalled = false;
            JVMService jService = (JVMService)this.getService("jvmService");
            JVMResolutionExtra extra = this.getExtra(jService.getPlatformId());
            if (extra == null) {
                return table;
            } else {
                // Uses the same test as install, so the estimate skips space for a JVM that
                // install would reuse.
                if (this.getUseInstalledJVM() && this.getInstalledDirectory() != null) {
                    FileService fservice = (FileService)this.getService("fileService");
                    String fileName = FileUtils.createFileName(this.getInstalledDirectory(), "jvm");
                    if (fservice.fileExists(fileName)) {
                        resolvedToInstalled = true;
                    }
                }

                if (!resolvedToInstalled) {
                    String installLocation = this.getProductTree().getInstallLocation(this);
                    long bytes = this.calculateRequiredBytesForCurrent(extra, jService);
                    // -1 means the current JVM is not usable, so the installer size is tried next;
                    // a 0 from a non-temporary current JVM stops here and adds 0 bytes.
                    if (bytes == -1L) {
                        bytes = this.calculateRequiredBytesForInstall(extra, jService);
                    }

                    // When both calculations give -1, nothing is added for this action.
                    if (bytes != -1L) {
                        table.addBytes(installLocation, bytes);
                    }
                }

                return table;
            }
        } catch (ServiceException serviceException) {
            throw new ProductException(serviceException);
        }
    }

    public RequiredBytesTable getRequiredBytesForReplace() throws ProductException {
        return this.getRequiredBytes();
    }

    public boolean getUseInstalledJVM() {
        return this.useInstalledJVM;
    }

    /**
     * Picks the platform's extra, then reuses, copies, associates, searches or installs a JVM. It
     * throws "jvmNotFound" when nothing resolves. A missing extra is logged and treated as
     * resolved.
     */
    public void install(ProductActionSupport support) throws ProductException {
        int estimatedTime = this.getEstimatedTimeToInstall();
        // Resets the counter so the final progress update accounts only for this action's own
        // reports.
        support.getOperationState().resetUpdateCounter();
        boolean resolved = false;

        try {
            JVMService jService = (JVMService)this.getService("jvmService");
            String extraId = jService.getPlatformId();
            JVMResolutionExtra extra = this.getExtra(extraId);
            if (extra != null) {
                // Hands the search resources to the service first, because searchForJVM reads them
                // back from the service by jvmId.
                jService.setJVMSearchFileResources(this.jvmId, extra.getJVMFileResources());
                if (this.getUseInstalledJVM() && this.getInstalledDirectory() != null) {
                    FileService fservice = (FileService)this.getService("fileService");
                    // Reuse requires a "jvm" file inside the recorded directory; the JVM is then
                    // associated by that file path.
                    String fileName = FileUtils.createFileName(this.getInstalledDirectory(), "jvm");
                    if (fservice.fileExists(fileName)) {
                        this.logDebugEvent("resolved to " + fileName);
                        jService.associateJVM(this.getJVMId(), fileName);
                        resolved = true;
                    }
                }

                if (!resolved) {
                    if (extra.getJVMResolution() == CURRENT_SEARCH_INSTALL) {
                        // The || chain stops at the first step that returns true, e.g. a defined,
                        // non-temporary current JVM is associated and neither search nor install
                        // runs.
                        resolved = this.useCurrentJVM(extra, jService, support, estimatedTime) || this.searchForJVM(extra, jService, support, estimatedTime) || this.installJVM(extra, jService, support, estimatedTime);
                    } else {
                        if (extra.getJVMResolution() != SEARCH_CURRENT_INSTALL) {
                            // An unknown resolution order throws straight out of install; only
                            // ServiceException is caught below, so the closing progress update is
                            // skipped.
                            throw new ProductException(601, LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "JVMResolution.extraNotFound"));
                        }

                        resolved = this.searchForJVM(extra, jService, support, estimatedTime) || this.useCurrentJVM(extra, jService, support, estimatedTime) || this.installJVM(extra, jService, support, estimatedTime);
                    }
                }
            } else {
                resolved = true;
                this.logEvent(this, "msg1", LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "JVMResolution.extraNotFound"));
            }
        } catch (ServiceException serviceException) {
            // A service failure is only logged; resolved stays false, so the exception at the end
            // is thrown.
            this.logEvent(this, "err", serviceException.toString());
        }

        // Reports the part of estimatedTime not yet covered by the operation's update counter, so
        // the action finishes its full share of progress whether or not it resolved.
        long percentageRemaining = (long)estimatedTime - support.getOperationState().getUpdateCounter();
        support.getOperationState().updatePercentComplete((long)estimatedTime, percentageRemaining, (long)estimatedTime);
        if (!resolved) {
            throw new ProductException(601, LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "JVMResolution.jvmNotFound"));
        }
    }

    /**
     * Returns false when canceled, when there is no bundled resource, when the target is refused,
     * on timeout, or on a service error. It returns true only once the service reports a JVM file
     * for jvmId.
     */
    protected boolean installJVM(JVMResolutionExtra extra, JVMService jService, ProductActionSupport support, int estimatedTime) {
        if (support.getOperationState().isCanceled()) {
            return false;
        } else if (extra.getBundledJVMResource() != null && extra.getBundledJVMResource().trim().length() != 0) {
            support.getOperationState().setStatusDetail(this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, extracting)"));
            this.logDebugEvent("installing the bundled JVM");

            try {
                String targetDir = this.getProductTree().getInstallLocation(this);
                if (this.checkTarget(targetDir, support)) {
                    OperationKey key = jService.installJVM(this.jvmId, extra.getBundledJVMResource(), extra.getBundledJVMArguments(), targetDir);
                    // The extra's timeout is in seconds, e.g. 30 becomes 30000 ms.
                    int timeout = extra.getTimeout() * 1000;
                    long endTime = System.currentTimeMillis() + (long)timeout;
                    boolean timedOut = false;
                    int increment = 0;

                    // poll the install operation once a second until it ends or the timeout passes
                    while(!timedOut && !jService.isOperationEnded(key)) {
                        // wait needs the key's monitor; each pass sleeps up to one second and can
                        // wake sooner if the key is notified.
                        synchronized(key) {
                            try {
                                key.wait(1000L);
                                // Adds 10 units per tick until 20 are reported, i.e. at most two
                                // ticks, matching EST_INSTALL_TIME.
                                if (increment < EST_INSTALL_TIME) {
                                    support.getOperationState().updatePercentComplete((long)estimatedTime, 10L, (long)estimatedTime);
                                    increment += 10;
                                }

                                // The deadline is checked only after a wait, so the loop can run
                                // up to about a second past it.
                                timedOut = System.currentTimeMillis() >= endTime;
                            } catch (InterruptedException interrupted) {
                                this.logEvent(this, "wrn", "JVM install operation timed out after " + timeout / 1000 + " seconds");
                            }
                        }
                    }

                    if (timedOut) {
                        this.logEvent(this, "err", "JVM resolution timed out");
                    }

                    boolean resolved = !timedOut && jService.getJVMFile(this.jvmId) != null;
                    if (resolved) {
                        // Recording the directory lets uninstall delete it and lets later runs
                        // reuse this JVM.
                        this.setInstalledDirectory(targetDir);
                    }

                    return resolved;
                }
            } catch (ServiceException serviceException) {
                this.logEvent(this, "wrn", "Install current JVM failed: " + serviceException.getMessage());
            }

            // Reached when the target check fails or the service throws; the status text set above
            // is cleared.
            support.getOperationState().setStatusDetail("");
            return false;
        } else {
            return false;
        }
    }

    /**
     * Debug messages go out as a "jvm" subclass of the "dbg" event type.
     */
    private void logDebugEvent(String msg) {
        this.logEvent(this, WizardLog.subclassEvent("dbg", "jvm"), msg);
    }

    /**
     * Maps a localized button label back to "yes", "no" or "cancel"; any text that matches no
     * label counts as "no".
     */
    private String mapResponse(String response) {
        String result = "no";
        if (response.equals(this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, yesWithMn)"))) {
            result = "yes";
        } else if (response.equals(this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, noWithMn)"))) {
            result = "no";
        } else if (response.equals(this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, cancelWithMn)"))) {
            result = "cancel";
        }

        return result;
    }

    /**
     * Returns true only on a "yes"; "cancel" also cancels the whole operation, and a service error
     * returns false.
     */
    protected boolean promptToInstall(String targetLocation, ProductActionSupport support) {
        try {
            // A preset overwriteJVM value is used as it is, without mapResponse, so only the exact
            // "yes" or "cancel" has effect; anything else declines.
            String response = (String)this.getServices().getValue("overwriteJVM");
            if (response == null) {
                String yes = this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, yesWithMn)");
                String no = this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, noWithMn)");
                String cancel = this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, cancelWithMn)");
                String defaultResponse = this.resolveString(this.getReplaceJVMResponse());
                // Otherwise the configured response is matched against the localized labels by
                // mapResponse, so it must resolve to one of them to be anything but a decline. The
                // dialog defaults to the "no" label.
                if (defaultResponse == null || defaultResponse.equals("unspecified")) {
                    defaultResponse = (String)this.getServices().getUserInput(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "JVMResolution.installJVM"), LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "JVMResolution.installJVMWarning", new String[]{targetLocation}), new Object[]{yes, no, cancel}, no);
                }

                response = this.mapResponse(defaultResponse);
            }

            if (response.equals("yes")) {
                return true;
            } else {
                if (response.equals("cancel")) {
                    // Canceling the operation makes later steps return false at their isCanceled
                    // checks.
                    support.getOperationState().cancel();
                    this.logEvent(this, "wrn", "copy/install JVM canceled by user");
                } else {
                    support.logEvent(this, "wrn", "copy/install JVM declined by user");
                    this.logEvent(this, "wrn", "copy/install JVM declined by user");
                }

                return false;
            }
        } catch (ServiceException serviceException) {
            this.logEvent(this, "err", "unable to prompt user for JVM replacement -- cannot copy/install JVM");
            return false;
        }
    }

    /**
     * Replacement runs the same resolution as a fresh install; the old tree is not read.
     */
    public void replace(ProductAction oldTree, ProductActionSupport support) throws ProductException {
        this.install(support);
    }

    /**
     * Returns false when canceled, when no search resources are registered for jvmId (install
     * registers them first), on timeout, or on a service error.
     */
    protected boolean searchForJVM(JVMResolutionExtra extra, JVMService jService, ProductActionSupport support, int estimatedTime) {
        this.logDebugEvent("searching for a JVM");
        if (support.getOperationState().isCanceled()) {
            return false;
        } else {
            try {
                if (jService.getJVMSearchFileResources(this.jvmId) == null || jService.getJVMSearchFileResources(this.jvmId).length == 0) {
                    return false;
                }
            } catch (ServiceException serviceException) {
                this.logEvent(this, "wrn", "an error occurred while searching for JVM: " + serviceException);
                return false;
            }

            try {
                // The search runs under jvmId with a null second argument; the resulting JVM file
                // is read from the service afterwards.
                OperationKey key = jService.findJVM(this.jvmId, (String)null);
                int timeout = extra.getTimeout() * 1000;
                long endTime = System.currentTimeMillis() + (long)timeout;
                boolean timedOut = false;
                int increment = 0;

                // poll the search operation once a second until it ends or the timeout passes
                while(!timedOut && !jService.isOperationEnded(key)) {
                    synchronized(key) {
                        try {
                            key.wait(1000L);
                            // Adds 10 units per tick until 40 are reported, i.e. at most four
                            // ticks, matching EST_SEARCH_TIME.
                            if (increment < EST_SEARCH_TIME) {
                                support.getOperationState().updatePercentComplete((long)estimatedTime, 10L, (long)estimatedTime);
                                increment += 10;
                            }

                            timedOut = System.currentTimeMillis() >= endTime;
                        } catch (InterruptedException interrupted) {
                            // As in installJVM, an interrupt only logs; the loop goes on until the
                            // operation ends or the deadline passes.
                            this.logEvent(this, "wrn", "JVM search operation timed out after " + timeout / 1000 + " seconds");
                        }
                    }
                }

                if (timedOut) {
                    this.logEvent(this, "err", "JVM resolution timed out");
                }

                this.logDebugEvent("jvmId: " + this.jvmId);
                // Logs whatever file and home the service holds, even after a timeout.
                this.logDebugEvent("resolved to JVM file: " + jService.getJVMFile(this.jvmId) + " with JVM_HOME = " + jService.getJVMHome(this.jvmId));
                // A timed-out search fails even if the service has a file for jvmId.
                return !timedOut && jService.getJVMFile(this.jvmId) != null;
            } catch (ServiceException serviceException) {
                this.logEvent(this, "wrn", "an error occurred while searching for JVM: " + serviceException);
                return false;
            }
        }
    }

    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation;
    }

    public void setInstalledDirectory(String installedDirectory) {
        this.installedDirectory = installedDirectory;
    }

    public void setJVMId(String jvmId) {
        this.jvmId = jvmId;
    }

    public void setReplaceJVMResponse(String newJvmReplaceJVM) {
        this.replaceJVMResponse = newJvmReplaceJVM;
    }

    public void setUseInstalledJVM(boolean newUseInstalledJVM) {
        this.useInstalledJVM = newUseInstalledJVM;
    }

    /**
     * Does nothing unless a directory was recorded and an extra exists for this platform; any
     * failure, including a service lookup, is rethrown as a ProductException.
     */
    public void uninstall(ProductActionSupport support) throws ProductException {
        if (this.getInstalledDirectory() != null) {
            try {
                JVMService jService = (JVMService)this.getService("jvmService");
                String extraId = jService.getPlatformId();
                JVMResolutionExtra extra = this.getExtra(extraId);
                if (extra != null) {
                    SystemUtilService susService = (SystemUtilService)this.getService("systemUtilService");
                    // Hands the recorded JVM directory to the system-util service to delete on
                    // exit, with the flag set to true.
                    susService.deleteDirectoryOnExit(this.getInstalledDirectory(), true);
                }
            } catch (Exception exception) {
                throw new ProductException(exception);
            }
        }

    }

    /**
     * Returns false when canceled, when the extra disallows the current JVM, or when none is
     * defined. A temporary JVM is copied into the install location; a non-temporary one is
     * associated in place.
     */
    protected boolean useCurrentJVM(JVMResolutionExtra extra, JVMService jService, ProductActionSupport support, int estimatedTime) {
        if (support.getOperationState().isCanceled()) {
            return false;
        } else if (!extra.getUseCurrentJVM()) {
            return false;
        } else {
            this.logDebugEvent("attempting to use the current JVM");
            boolean resolved = false;

            try {
                if (jService.isCurrentJVMDefined()) {
                    if (jService.isCurrentJVMTemporary()) {
                        String installLocation = this.getProductTree().getInstallLocation(this);
                        // The copy goes ahead only after the target is empty or the user agrees to
                        // overwrite it.
                        if (this.checkTarget(installLocation, support)) {
                            support.getOperationState().setStatusDetail(this.resolveString("$L(com.installshield.wizard.i18n.WizardResources, extracting)"));
                            this.logDebugEvent("copying the current JVM");
                            jService.copyCurrentJVM(this.jvmId, installLocation);
                            // Recording the copy's directory makes uninstall delete it and lets a
                            // later install reuse it.
                            this.setInstalledDirectory(installLocation);
                            // A single 10-unit progress step, matching EST_COPY_TIME.
                            support.getOperationState().updatePercentComplete((long)estimatedTime, 10L, (long)estimatedTime);
                            support.getOperationState().setStatusDetail("");
                            resolved = true;
                        }
                    } else {
                        this.logDebugEvent("resolved to the current jvm file: " + jService.getJVMFile(this.jvmId) + " with JVM_HOME = " + jService.getJVMHome(this.jvmId));
                        jService.associateCurrentJVM(this.jvmId);
                        resolved = true;
                    }
                }
            } catch (ServiceException serviceException) {
                // The failure is logged and false is returned, so install's chain moves on to its
                // next step.
                this.logEvent(this, "wrn", "An error occurred attempting to copy the current JVM: " + serviceException);
            }

            return resolved;
        }
    }
}
