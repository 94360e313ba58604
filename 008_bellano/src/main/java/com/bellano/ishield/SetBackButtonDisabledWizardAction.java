/*
 * Picks one wizard panel and sets its navigation options to 6. The shortcut panel is chosen if it
 * is active. Otherwise the reboot panel is chosen if systemUtilService reports that a reboot is
 * required. Otherwise the advanced log file location panel is chosen when the log.record variable
 * is non-empty. build declares systemUtilService as a required service, and execute looks it up by
 * that name.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;
import com.installshield.wizardx.panels.RebootPanel;

public class SetBackButtonDisabledWizardAction extends WizardAction {
    public void execute(WizardBeanEvent event) {
        WizardBean mywizard = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
        ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) mywizard;
        // The bean under this id is cast and used with no null check, so it must exist in the
        // wizard tree. At most one panel is changed per run.
        if(shortcutPanelBellano.isActive())
            shortcutPanelBellano.setNavigationOptions(6);
        else{
            try {
                SystemUtilService ss = (SystemUtilService) getService( "systemUtilService" );
                if ( ss.isRebootRequired() ) {
                    mywizard = getWizardTree().findWizardBean("rebootPanel");
                    RebootPanel rebootPanel = (RebootPanel) mywizard;
                    rebootPanel.setNavigationOptions(6);
                }
                else {
                    // An empty resolved value means no log record is set, and then no panel is
                    // changed.
                    String log = resolveString( "$W(log.record)" );
                    if ( log.length() > 0 ) {
                        mywizard = getWizardTree().findWizardBean("advancedlogfilelocationuserinputpanel");
                        GSUserInputPanel gsUserInputPanel = (GSUserInputPanel) mywizard;
                        
                        gsUserInputPanel.setNavigationOptions(6);
                    }
                }
            } catch (ServiceException se) {
                // A failed service lookup or reboot query leaves every panel unchanged.
                return;
            }
        }
    }
    
    public void build( WizardBuilderSupport support ) {
        support.putRequiredService("systemUtilService");
    }
}
