package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

/**
 * Installshield WizardAction implementation for adding a file to the Dock of Mac OS X. The file argument can be a relative
 * path under the installation directory or an absolute path.<br>
 * The bean supports the following attributes:
 * <ul>
 *   <li>target (String)</li>
 *   <li>relativeTarget (boolean)</li>
 *   <li>position (int)</li>
 *   <li>positionMethod (int), defaults to POSITIONMETHOD_FROMBEGINNING</li>
 * </ul>
 * 
 */
public class GSDockIconInstallation
    extends GSDockIconWizardAction {
    
    //=============================================================================================
    /**
     * 	The position of the file is computed relative to the beginning of the dock.
     */
    public static final int POSITIONMETHOD_FROMBEGINNING = 1;
    
    /**
     * 	The position of the file is computed relative to the end of the dock.
     */
    public static final int POSITIONMETHOD_FROMEND = 2;
    
    //=============================================================================================
    /**
     * 	The position of the file in the dock.
     */
    private int m_position;
    
    /**
     * 	The mode of positionining. Can be POSITIONMETHOD_FROMBEGINNING or POSITIONMETHOD_FROMEND.
     */
    private int m_positionMethod = POSITIONMETHOD_FROMBEGINNING;
    
    //=============================================================================================
    /**
     * @return	The position of the icon in the dock.
     */
    public int getPosition()
    {
        return m_position;
    }
    
    /**
     * Sets the position of the icon in the dock.
     * @param position	The position as a non-negative integer.
     */
    public void setPosition(int position)
    {
        m_position = position;
    }
    
    /**
     * @return	The mode of positioning of the icon.
     */
    public int isPositionMethod()
    {
        return m_positionMethod;
    }
    
    /**
     * Sets the mode of positioning of the icon.
     * @param positionMethod	Can be either POSITIONMETHOD_FROMBEGINNING or POSITIONMETHOD_FROMEND.
     */
    public void setPositionMethod(int positionMethod)
    {
        // Only the two POSITIONMETHOD constants are accepted, so m_positionMethod never holds any
        // other value and an invalid value fails at set time.
        switch (positionMethod) {
        case POSITIONMETHOD_FROMBEGINNING:
        case POSITIONMETHOD_FROMEND:
            m_positionMethod = positionMethod;
            break;
        default:
            throw new IllegalArgumentException("Invalid position method.");
        }
    }
    
    //=============================================================================================
    /**
     * Bean build phase. Validation of bean attributes, verifies if the position is non-negative.
     */
    public void build(WizardBuilderSupport support) {
        // A negative position is logged as an error and super.build is skipped, so the base class
        // build step does not run for this bean.
        if (m_position < 0)
        {
            support.logEvent(this, "err", "The value of the 'position' property is not valid. It must be greater than or equal to 0.");
            return;
        }
        
        super.build(support);
    }
    
    /**
     * Bean execution implementation.
     */
    public void execute(WizardBeanEvent event) {
        
        GSLogAll gsLogAll = null;
        // The "gslogall" bean is optional; this action is traced only when the wizard tree
        // contains it.
        WizardBean bean = getWizardTree().findWizardBean("gslogall");
        if (bean != null)
        {
            gsLogAll = (GSLogAll)bean;
        }
        
        if (gsLogAll != null)
        {
            gsLogAll.log("GSDockIconInstallation ("+getBeanId()+")");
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
        
        // A missing target is only logged; execution goes on and still tries to register it in the
        // Dock.
        if (!target.exists()) {
            logEvent(this, "err", "The specified target doesn't exist. " + target.getAbsolutePath());
        	
        }
        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }
        
        if (mfService != null)
        {
            //=== unregister old-style modules 
            if (target.getAbsolutePath().indexOf("Server Modules/1300/") != -1) {
                try {
                    // Example: ".../Server Modules/1300/Foo.app" becomes ".../Foo.app". The
                    // replace drops every occurrence of the segment, not just the first.
                    String oldStylePath = target.getAbsolutePath().replace("Server Modules/1300/", "");
                    mfService.unregisterFileAsDockIcon(oldStylePath+"/");
                    // This restarts the Dock here, and the end of execute restarts it again, so
                    // this branch restarts it twice.
                    restartDock();
                } catch (IOException ioex) {
                    logEvent(this, "err", ioex);
                }
            }
            
            //=== register the icon into the dock
            try
            {
                String name = target.getName();
                // The Dock label is the file name without ".app", e.g. "Foo.app" gives "Foo". The
                // replace removes every ".app" in the name, not only the suffix.
                if (name.endsWith(".app")) {
                    name = name.replace(".app", "");
                }
                
                // The trailing slash matches the form GSDockIconUninstallation passes when
                // unregistering.
                mfService.registerFileAsDockIcon(target.getAbsolutePath() + "/", name, m_position, m_positionMethod);
            }
            catch (IOException ioex)
            {
                logEvent(this, "err", ioex);
            }
        }
        
        // Runs even when the service lookup or the registration failed.
        restartDock();
        
    }
}
