package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Parent class for the dock icon related actions.
 */
abstract public class GSDockIconWizardAction extends WizardAction {

    protected String m_target;
    protected String m_name;
    /**
     * Defaults to true, so m_target is resolved against the product install location unless this
     * is set to false.
     */
    protected boolean m_relativeTarget = true;

    protected GSDockIconWizardAction() {
    }

    /**
     * Returns the canonical path of the file or folder to be added to the dock.
     */
    public String getTarget() {
        return m_target;
    }

    /**
     * Sets the canonical path of the file or folder to be added/removed to the dock.
     * @param target canonical or relative path of the file or folder to be added/removed to the dock.
     */
    public void setTarget(String target) {
        m_target = target;
    }

    /**
     * Returns the name for the file to be appear in the Dock.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name for the file to be appear in the Dock.
     * @param name the new name.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Returns whether the target is relative.
     */
    public boolean isRelativeTarget() {
        return m_relativeTarget;
    }

    /**
     * Sets whether the target is relative.
     * @param relativeTarget the new value of the relativeTarget property.
     */
    public void setRelativeTarget(boolean relativeTarget) {
        m_relativeTarget = relativeTarget;
    }

    public void build(WizardBuilderSupport support) {
        // A null or blank target ends the build before any class or service is put, so nothing for
        // this action is packaged.
        if (m_target == null || m_target.trim().length() == 0) {
            support.logEvent(this, "err", "The value of the 'target' property is not valid.");
            return;
        }

        // An IOException from putting a class skips the remaining puts. A service error only skips
        // the service and is logged separately.
        try {
            support.putClass(GSDockIconWizardAction.class.getName());
            GSServiceManager.putClasses(support);
            try {
                GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
            } catch(GSServiceException gssex) {
                support.logEvent(this, "err", gssex);
            }
        } catch (IOException ioex) {
            support.logEvent(this, "err", ioex);
        }
    }

    /**
     * On a service failure the error is logged and an empty string is returned instead of an
     * exception.
     */
    protected String getInstallLocation() {
        try {
            return (String)((ProductService)getService("productService")).getProductBeanProperty("/product.xml", null, "absoluteInstallLocation" );
        } catch (ServiceException sex) {
            logEvent( this, "err", sex );
            return "";
        }
    }

    /**
     * Writes a three-line AppleScript telling the Dock to quit into a temp file, runs it with
     * osascript, waits for it, then deletes the file.
     */
    protected void restartDock() {
        File f = null;
        PrintWriter writer = null;
        try {
            // The suffix has no dot, so the file name ends in "as" rather than ".as".
            f = File.createTempFile("DockRestart", "as");
            writer = new PrintWriter(new BufferedWriter(new FileWriter(f), 8192));
            writer.println("tell application \"Dock\"");
            writer.println("quit");
            writer.println("end tell");
            writer.flush();
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
            // If the script cannot be written, osascript is not run. The temp file, if created, is
            // not deleted on this path.
            return;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[] {"/usr/bin/osascript", f.getAbsolutePath() });
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }

        if (p != null) {
            try {
                // Waiting keeps the script file in place until osascript is done. An interrupt is
                // ignored and the file is deleted anyway.
                p.waitFor();
            } catch (InterruptedException iex) {
            }
        }

        if (f != null) {
            f.delete();
        }
    }
    
}
