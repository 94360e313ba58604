/*
 * Finds a runtime kit's entry under the Windows Uninstall registry key and points two uninstall
 * command lines at it. execute first reads a value under the Wow6432Node CurrentVersion key, and a
 * non-empty result changes the access flags used to enumerate the Uninstall key. It then takes the
 * first brace-wrapped subkey whose DisplayName starts with the fixed prefix. "/x" plus that subkey
 * is written into argument 1 of both the SetRunParameters64WizardAction and the ExecWizardAction
 * named by the two ID properties. If no entry is found, neither bean is touched.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.IOException;

public class SetRealInstalledCodeMeterIDWizardAction 
    extends WizardAction
{
    /**
     * Bean IDs looked up in the wizard tree. An ID with no matching bean simply skips that update.
     */
    private String setRunParameters64WizardActionId = "";
    private String execWizardActionId = "";
    
    public void execute(WizardBeanEvent event)
    {
        //Setup Java Log Subsystem
        GSLogAll gsLogAll = null;
        WizardBean mywizardLog = getWizardTree().findWizardBean("gslogall");
        if (mywizardLog != null)
            gsLogAll = (GSLogAll)mywizardLog;
        if (gsLogAll != null)
            gsLogAll.log("SetRealInstalledCodeMeterIDWizardAction (" + getBeanId() + ")");
    
        // is64reg becomes true only when the first lookup returns a non-empty string; it selects
        // the flag value used for the later registry calls.
        boolean is64reg = false;
        String value = null;
        int hive = 3;
        int accessFlags = 2;
        String key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
        String valueName = "CurrentVersion";
        boolean expandStringValue = true;
        String codemeterID = "";
        try 
        {
            GSWinRegistryUtilsService service = (GSWinRegistryUtilsService) GSServiceManager
                            .getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
            value = service.getRegistryValue(hive, accessFlags, key, valueName, expandStringValue);
            if(value != null && value.length() > 0)
                is64reg = true;
            hive = 3;
            accessFlags = 1;
            if(is64reg == true)
                accessFlags = 2;
            key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
            String[] subkeys = service.getSubKeyNames(hive, accessFlags, key);
            if(subkeys != null && subkeys.length > 0)
            {
                for(int i=0;i<subkeys.length;i++)
                {
                    // Only subkeys shaped like "{...}" are examined, and the break makes the first
                    // one with a matching DisplayName win.
                    if(subkeys[i].startsWith("{") && subkeys[i].endsWith("}"))
                    {
                        //Check CodeMeter
                        String subkey = key + "\\" + subkeys[i];
                        String displayName = service.getRegistryValue(hive, accessFlags, subkey, "DisplayName", true);
                        if(displayName != null && displayName.length() > 0 && displayName.startsWith("CodeMeter Runtime Kit"))
                        {
                            codemeterID = subkeys[i];
                            break;
                        }
                    }
                } 
            }
        }
        catch (GSServiceException gssex)
        {
            // A service failure is logged and leaves codemeterID empty, so the early return below
            // applies.
            logEvent(this, "err", gssex);
        }
        
        // Without an ID both command lines keep their configured values.
        if(codemeterID.length() == 0)
            return;
            
        WizardBean  mywizard = getWizardTree().findWizardBean(setRunParameters64WizardActionId);
        if(mywizard != null)
        {
            SetRunParameters64WizardAction setRunParameters64WizardAction = (SetRunParameters64WizardAction)mywizard;
            
            String[] unInstCmdLine64 = setRunParameters64WizardAction.getUnInstCmdLine64();
            // Element 1 is overwritten in place only when the configured array holds at least
            // two entries. Example: subkey "{ABC}" gives "/x{ABC}".
            if(unInstCmdLine64 != null && unInstCmdLine64.length > 1)
            {
                unInstCmdLine64[1] = "/x" + codemeterID;
                // The getter returns the field itself, so the array is edited in place before
                // being set back. The new value reaches an ExecWizardAction only when
                // SetRunParameters64WizardAction.execute runs after this, because that is where
                // unInstCmdLine64 is passed to setArguments.
                setRunParameters64WizardAction.setUnInstCmdLine64(unInstCmdLine64);
            }
        }
        
        mywizard = getWizardTree().findWizardBean(execWizardActionId);
        if(mywizard != null)
        {
            ExecWizardAction execWizardAction = (ExecWizardAction)mywizard;
            
            String[] arguments = execWizardAction.getArguments();
            // Same rule as above: argument arrays with fewer than two entries are left unchanged.
            if(arguments != null && arguments.length > 1)
            {
                arguments[1] = "/x" + codemeterID;
                execWizardAction.setArguments(arguments);
            }
        }
    }

    /**
     * Bundles the service manager classes and the registry service that execute looks up. Each
     * failure is logged and does not stop the build.
     */
    public void build(WizardBuilderSupport support)
    {
        try
        {
            GSServiceManager.putClasses( support );
            try 
            {
                GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
            } 
            catch (GSServiceException gssex)
            {
                logEvent(this,"err",gssex);
            }
        }
        catch(IOException ioex)
        {
            logEvent(this,"err",ioex);
        }
            
    }
    
    public void setSetRunParameters64WizardActionId(String setRunParameters64WizardActionId) {
      this.setRunParameters64WizardActionId = setRunParameters64WizardActionId;
    }

    public String getSetRunParameters64WizardActionId() {
      return setRunParameters64WizardActionId;
    }

    public void setExecWizardActionId(String execWizardActionId) {
      this.execWizardActionId = execWizardActionId;
    }

    public String getExecWizardActionId() {
      return execWizardActionId;
    }
}
