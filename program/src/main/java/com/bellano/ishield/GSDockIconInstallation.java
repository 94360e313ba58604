package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

/**
 * Action for adding dock icons to the dock bar.
 */
public class GSDockIconInstallation extends GSDockIconWizardAction {

    /** Registers the dock icon relative to the beginning of the dock. */
    public static final int POSITIONMETHOD_FROMBEGINNING = 1;

    /** Registers the dock icon relative to the end of the dock. */
    public static final int POSITIONMETHOD_FROMEND = 2;

    /**
     * Must be 0 or more (checked in build); whether it counts from the start or the end of the
     * dock depends on m_positionMethod.
     */
    private int m_position;
    private int m_positionMethod = POSITIONMETHOD_FROMBEGINNING;
	
	/**
	 * Returns the position of the dock icon on the dock. 
	 * The value depends on the value of the positionMethod property.
	 */
	public int getPosition() {
		return m_position;
	}
	
	/**
	 * Sets the position of the dock icon on the dock. 
	 * The value depends on the value of the positionMethod property.
	 * @param position new position of the dock icon.
	 */
	public void setPosition(int position) {
    	m_position = position;
    }
	
	/**
	 * Returns the method of the positioning process. The possible values for 
	 * this property are the following:
	 * <ul>
	 * <li> POSITIONMETHOD_FROMBEGINNING
	 * <li> POSITIONMETHOD_FROMEND
	 * </ul>
	 * The default value is POSITIONMETHOD_FROMBEGINNING.
	 */
	public int getPositionMethod() {
		return m_positionMethod;
	}
	
	/**
	 * Sets the method of the positioning process. The possible values for 
	 * this property are the following:
	 * <ul>
	 * <li> POSITIONMETHOD_FROMBEGINNING
	 * <li> POSITIONMETHOD_FROMEND
	 * </ul>
	 * The default value is POSITIONMETHOD_FROMBEGINNING.
	 * @param positionMethod new position method.
	 */
	public void setPositionMethod(int positionMethod) {
    	// Only the two POSITIONMETHOD_ constants are accepted. Any other value throws and leaves
    	// the previous method in place.
    	switch (positionMethod) {
        	case POSITIONMETHOD_FROMBEGINNING:
        	case POSITIONMETHOD_FROMEND:
        		m_positionMethod = positionMethod;
        		break;
        	default:
        		throw new IllegalArgumentException("Invalid position method.");
    	}
    }

    public void build(WizardBuilderSupport support) {
        // A negative position stops the build before super.build runs, so the target check and the
        // service classes are skipped as well.
        if (m_position < 0) {
            support.logEvent(this, "err", "The value of the 'position' property is not valid. It must be greater than or equal to 0.");
            return;
        }

        super.build(support);
    }
 
    public void execute(WizardBeanEvent event) {
        File target = null;
        if (m_relativeTarget) {
            target = new File(getInstallLocation(), m_target);
        } else {
            target = new File(m_target);
        }
        
        // A missing target is only logged. Registration still goes ahead with this path.
        if (!target.exists()) {
            logEvent(this, "err", "The specified target doesn't exist. " + target.getAbsolutePath());
        }

        GSMacFileUtilsService mfService = null;
        try {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
        } catch(GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }
        // If the mfService is not null we can do the registration.
        if (mfService != null) {
            System.out.println(">>>" + target.getAbsolutePath());
            // A target under "Server Modules/1300/" first has the same path without that segment
            // unregistered, and the dock restarted. For example, ".../Server Modules/1300/X.app"
            // unregisters ".../X.app".
            if (target.getAbsolutePath().indexOf("Server Modules/1300/") != -1) {
                try {
                    String oldStylePath = target.getAbsolutePath().replace("Server Modules/1300/", "" );
                    System.out.println(">>>>" + oldStylePath);
                    mfService.unregisterFileAsDockIcon(oldStylePath + "/");
                    restartDock();
                } catch (IOException ioex) {
                    logEvent(this, "err", ioex);
                }
            }
            try {
                String name = target.getName();
                // The dock label is the file name without ".app", e.g. "Viewer.app" gives
                // "Viewer".
                if (name.endsWith(".app")) {
                    name = name.replace(".app", "");
                }
                // The trailing "/" gives the same path form that GSDockIconUninstallation passes
                // when unregistering.
                mfService.registerFileAsDockIcon(target.getAbsolutePath() + "/", name, m_position, m_positionMethod);
            } catch (IOException ioex) {
                logEvent(this, "err", ioex);
            }
        }
        // Runs even when the service could not be obtained or registration failed.
        restartDock();
    }

}
