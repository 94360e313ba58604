package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.io.IOException;

/**
 * Action for removing dock icons from the dock bar.
 */
public class GSDockIconUninstallation extends GSDockIconWizardAction {

    public void execute(WizardBeanEvent event) {

        // We check whether the target exists.

        File target = null;
        if (m_relativeTarget) {
            target = new File(getInstallLocation(), m_target);
        } else {
            target = new File(m_target);
        }

        
        // Unlike installation, a missing target is skipped without a log entry. Nothing is
        // unregistered and the dock is not restarted.
        if (!target.exists()) {
            return;
        }

        // We try to get the MacFileUtilsService.

        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
        } catch(GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }

        // If the mfService is not null we can do the unregistration.

        if (mfService != null) {
            try {
                // The trailing "/" matches the path form used at registration.
                mfService.unregisterFileAsDockIcon(target.getAbsolutePath() + "/");
            } catch (IOException ioex) {
                logEvent(this, "err", ioex);
            }
        }
        // The dock is restarted even if unregistration failed or the service was unavailable.
        restartDock();
    }
}
