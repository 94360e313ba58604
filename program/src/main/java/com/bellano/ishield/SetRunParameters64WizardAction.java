/*
 * Sets the command and arguments of up to two ExecWizardAction beans, one for install and one for
 * uninstall, from this bean's properties. execute handles the two halves the same way and
 * independently of each other. A null or empty ID, or an ID with no bean in the wizard tree, skips
 * that half. When the bean is found, its command is always replaced, even by "", but its arguments
 * are replaced only when the configured array has at least one entry.
 * SetRealInstalledCodeMeterIDWizardAction rewrites unInstCmdLine64 through the getter and setter,
 * so that change is passed on here only if it runs before this execute.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.actions.ExecWizardAction;

public class SetRunParameters64WizardAction 
    extends WizardAction
{
    /**
     * Executable for the install ExecWizardAction. The "" default is still applied when
     * execWizardActionId names an existing bean.
     */
    private String  instRun64                   = "";
    /**
     * Install arguments. With the empty default, the target bean keeps whatever arguments it
     * already has.
     */
    private String[]    instCmdLine64               = new String[0];
    private String  execWizardActionId          = "";
    
    /**
     * Uninstall counterparts of the three fields above, used in the same way by the second half of
     * execute.
     */
    private String  unInstRun64                 = "";
    private String[]    unInstCmdLine64             = new String[0];
    private String  execWizardActionUninstallId = "";
    
    public void  execute( WizardBeanEvent event )
    {
        //Setup Java Log Subsystem
        GSLogAll gsLogAll = null;
        WizardBean mywizardLog = getWizardTree().findWizardBean("gslogall");
        if (mywizardLog != null)
            gsLogAll = (GSLogAll)mywizardLog;
        if (gsLogAll != null)
            gsLogAll.log("SetRunParameters64WizardAction (" + getBeanId() + ")");
    
    
        //============================================================================================================
        //  Install
        //============================================================================================================
        WizardBean  mywizard = null;
        
        // The empty statement in this branch means there is no ID, so the install half does
        // nothing.
        if( execWizardActionId == null || execWizardActionId.length() == 0 )
            ;
        else
        {
            mywizard = getWizardTree().findWizardBean( execWizardActionId );
            if( mywizard != null )
            {
                ExecWizardAction  execWizardAction = (ExecWizardAction)mywizard;

                // The command is set before the argument check, so a bean can receive a new
                // command while keeping its previous arguments.
                execWizardAction.setCommand( instRun64 );

                if (( instCmdLine64 == null ) || ( instCmdLine64.length <= 0 ))
                    ;
                else
                {
                    execWizardAction.setArguments( instCmdLine64 );
                    if (gsLogAll != null) 
                        gsLogAll.log("SetRunParameters64WizardAction (" + getBeanId() + "): id: " + execWizardActionId + " instCmdLine64: "  + java.util.Arrays.toString(instCmdLine64));
                }
            }
        }
        
        //============================================================================================================
        //  Uninstall
        //============================================================================================================
        mywizard = null;
        // Same rules as the install half, applied to the uninstall properties and
        // execWizardActionUninstallId.
        if( execWizardActionUninstallId == null || execWizardActionUninstallId.length() == 0 )
            ;
        else
        {
            mywizard = getWizardTree().findWizardBean( execWizardActionUninstallId );
            if( mywizard != null )
            {
                ExecWizardAction  execWizardAction = (ExecWizardAction)mywizard;

                execWizardAction.setCommand( unInstRun64 );

                if (( unInstCmdLine64 == null ) || ( unInstCmdLine64.length <= 0 ))
                    ;
                else
                {
                    execWizardAction.setArguments( unInstCmdLine64 );
                    if (gsLogAll != null) 
                        gsLogAll.log("SetRunParameters64WizardAction (" + getBeanId() + "): id: " + execWizardActionUninstallId + " unInstCmdLine64: "  + java.util.Arrays.toString(unInstCmdLine64));
                }
            }
        }
    }

    //================================================================================================================
    //  'instRun64'
    //================================================================================================================
    public  void  setInstRun64( String  string ) {
        this.instRun64  = string;
    }
    public  String  getInstRun64()  {
        return( instRun64 );
    }

    //================================================================================================================
    //  'instCmdLine64'
    //================================================================================================================
    public  void  setInstCmdLine64( String[]  strings ) {
        this.instCmdLine64  = strings;
    }
    /**
     * Returns the field itself rather than a copy, so a caller that changes elements alters this
     * bean's configuration directly.
     */
    public  String[]  getInstCmdLine64()    {
        return( instCmdLine64 );
    }

    //================================================================================================================
    //  'execWizardActionId'
    //================================================================================================================
    public  void  setExecWizardActionId( String  id )   {
        this.execWizardActionId = id;
    }
    public  String  getExecWizardActionId() {
        return( execWizardActionId );
    }

    //================================================================================================================
    //  'unInstRun64'
    //================================================================================================================
    public  void  setUnInstRun64( String  string ) {
        this.unInstRun64  = string;
    }
    public  String  getUnInstRun64()    {
        return( unInstRun64 );
    }

    //================================================================================================================
    //  'unInstCmdLine64'
    //================================================================================================================
    public  void  setUnInstCmdLine64( String[]  strings ) {
        this.unInstCmdLine64  = strings;
    }
    /**
     * Returns the field itself. SetRealInstalledCodeMeterIDWizardAction relies on this to rewrite
     * element 1 before calling the setter.
     */
    public  String[]  getUnInstCmdLine64()  {
        return( unInstCmdLine64 );
    }

    //================================================================================================================
    //  'execWizardActionUninstallId'
    //================================================================================================================
    public  void  setExecWizardActionUninstallId( String  id )  {
        this.execWizardActionUninstallId    = id;
    }
    public  String  getExecWizardActionUninstallId()    {
        return( execWizardActionUninstallId );
    }
}
