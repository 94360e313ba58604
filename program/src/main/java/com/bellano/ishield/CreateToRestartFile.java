/*
 * Leaves an empty marker file at /tmp/torestart only when the reboot panel's reboot option is
 * selected and the system utility service reports a pending reboot, after first deleting any
 * existing marker. Without a "rebootPanel" bean, on a service error, or with no pending reboot,
 * the marker stays absent.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;
import com.installshield.wizardx.panels.RebootPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateToRestartFile extends WizardAction
{

    public CreateToRestartFile()
    {
    }

    public void execute( WizardBeanEvent event )
    {
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = null;
        wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
        {
            gsLogAll = (GSLogAll)wizardBean;
        }

        if(gsLogAll != null) gsLogAll.log("CreateToRestartFile ("+getBeanId()+")");


        // remove old torestart file if exists

        String Path = "/tmp/torestart";

        File f = new File( Path );
        // Deletion comes before every check, so a marker from an earlier run never survives; a
        // missing file is ignored.
        f.delete();

        WizardBean mywizard = null;
        mywizard = getWizardTree().findWizardBean("rebootPanel");
        if (mywizard == null) return;
        RebootPanel rebootPanel = (RebootPanel)mywizard;

        // only when reboot is selected on the reboot panel

        if( !rebootPanel.getRebootSelected() ) return;

        // create the file only if the system requires a reboot

        boolean toCreate = false;
        try
        {
            // A ServiceException leaves toCreate false, so no marker is written.
            SystemUtilService ss = (SystemUtilService)getServices().getService("systemUtilService");
            if(ss.isRebootRequired()) toCreate = true;
        }
        catch(ServiceException se){}

        if( !toCreate ) return;

        try
        {
            File dest = new File(Path);
            // Opening and closing the stream creates the file with no content; a failure here is
            // ignored.
            FileOutputStream out = new FileOutputStream(dest);
            out.close();
        }
        catch(IOException ex){ }



    }

}
