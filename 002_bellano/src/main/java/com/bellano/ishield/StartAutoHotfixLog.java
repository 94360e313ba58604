/*
 * When executed, builds a log header string in the message property. The header has blank lines, a
 * dashed separator, and a localized start line with the hotfix name and the current date and time.
 * It ends with the local user name and host name. The text is only stored and exposed through
 * getMessage, because execute writes no file itself. build bundles three log-related classes with
 * the installer.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartAutoHotfixLog extends WizardAction {

    private String hotfixName = "";
    private String message = "";

    public void execute(WizardBeanEvent event) {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String formatteddate = simpleDateFormat.format(date);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
        String formattedtime = simpleTimeFormat.format(date);
        // Assigning instead of appending resets message on each run, so a value given earlier
        // through setMessage is discarded.
        message = "\n";
        message += "\n";
        message += "--------------------------------------------------------------------------------";
        message += "\n";
        // Date and time come from the same Date object, formatted as MM/dd/yyyy and 24-hour HH:mm.
        // They become arguments of the HotfixLogStart.message resource string.
        message += resolveString("$L(GR_Strings, HotfixLogStart.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")");
        message += "\n";
        message += "\n";
        message += resolveString("$L(GR_Strings, HotfixAutoLogUserName.text)")
                + " " + System.getProperty("user.name");
        message += "\n";
        // If the host name cannot be resolved, the computer-name line is left out and only the
        // error is logged. The trailing newline is still appended.
        try {
            message += resolveString("$L(GR_Strings, HotfixAutoLogComputerName.text)")
                    + " " + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhex) {
            logEvent(this, "err", uhex);
        }
        message += "\n";
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);
        // If one putClass call fails, the calls after it are skipped. The error is logged and not
        // rethrown, so the build goes on.
        try {
            support.putClass("com.bellano.ishield.GSLogFileFactory");
            support.putClass("com.bellano.ishield.GSLogFile");
            support.putClass("com.bellano.ishield.HotFixFilesLoggerFormatter");
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }

    public void setHotfixName(String hotfixName) {
        this.hotfixName = hotfixName;
    }

    public String getHotfixName() {
        return hotfixName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
