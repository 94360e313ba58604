package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.io.IOException;

/**
 * Installshield WizardAction implementation for removing a file from the Dock of Mac OS X. The target argument can be a relative
 * path under the installation directory or an absolute path.<br>
 * The bean supports the following attributes:
 * <ul>
 *   <li>target (String)</li>
 *   <li>relativeTarget (boolean)</li>
 * </ul>
 * 
 */
public class GSDockIconUninstallation
    extends GSDockIconWizardAction {
    
    //=============================================================================================
    /**
     * Bean execution implementation.
     */
    public void execute(WizardBeanEvent event) {
        
        GSLogAll gsLogAll = null;
        WizardBean bean = getWizardTree().findWizardBean("gslogall");
        if (bean != null)
        {
            gsLogAll = (GSLogAll)bean;
        }
        
        if (gsLogAll != null)
        {
            gsLogAll.log("GSDockIconUninstallation ("+getBeanId()+")");
        }
        
		File target = null;
        
        if (m_relativeTarget)
		{
			target = new File(getInstallLocation(), m_target);
		}
        else
        {
			target = new File(m_target);
        }
        
		// Unlike installation, a missing target ends the action silently. Nothing is unregistered
		// and the Dock is not restarted.
		if (!target.exists())
        {
            return;
        }
        
        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }
        
        if (mfService != null)
        {
            try
            {
                // The trailing slash matches the form used when the icon was registered.
                mfService.unregisterFileAsDockIcon(target.getAbsolutePath() + "/");
            }
            catch (IOException ioex)
            {
                logEvent(this, "err", ioex);
            }
        }
        
        // Runs even when the service lookup failed or unregistering threw.
        restartDock();
        
    }
}
