package com.installshield.wizard;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the installer framework's build support of a wizard that has an uninstaller:
 * besides what its parent records, it keeps the resources excluded from the uninstaller. The
 * mode (0 or 1) is the one the beans ask for.
 */
public class UninstallerWizardBuilderSupport extends WizardBuilderSupport {

    private final int mode;
    private final Set<String> exclusions = new TreeSet<String>();

    public UninstallerWizardBuilderSupport(WizardBuilderSupport support, int mode) {
        super(support);
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void excludeUninstallerResource(String name) {
        exclusions.add(name);
    }

    public void removeUninstallerResourceExclusion(String name) {
        exclusions.remove(name);
    }

    public Set<String> getUninstallerResourceExclusions() {
        return exclusions;
    }
}
