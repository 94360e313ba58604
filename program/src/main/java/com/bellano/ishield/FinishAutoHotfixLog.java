/*
 * A wizard action that appends a closing block to an AutoUpdate.log file. The block holds the
 * message gathered by the "startautohotfixlog" bean, a localized end line with the hotfix name,
 * date and time, and a dashed rule. Collaborating beans are found by id in the wizard tree and
 * cast to their types: "gslogall" for trace output, "play" for an override of the log location,
 * and the panel named by GSInstalledProductCheckPanelId. execute stops early when that panel is
 * not found; otherwise it writes the block and sets the written flag.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FinishAutoHotfixLog extends WizardAction {


    private String hotfixName = "";
    private String GSInstalledProductCheckPanelId = "";

    /**
     * Set by execute after the end block is written; the getter and setter let other beans read or
     * reset it.
     */
    private boolean written = false;

    private String logPath = "";

    @Override
    public void execute(WizardBeanEvent event) {

        GSLogAll gsLogAll = null;
        WizardBean wizardBean =
                getWizardTree().findWizardBean("gslogall");

        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }

        if (gsLogAll != null) {
            gsLogAll.log("FinishAutoHotfixLog");
        }


        WizardBean wizardBeanPanel =
                getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);

        // Without the panel nothing is written and written stays false.
        if (wizardBeanPanel == null)
            return;

        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBeanPanel;


        boolean VBE = false;
        String productLocalizedName = "";

        if (gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE")) {
            VBE = true;
            productLocalizedName = LocalizedStringResolver.resolve("GR_Strings", "Product.VBE.localizedName");
        }


        // A lone newline counts as a non-empty addMessage, so the localized "exited" text, which
        // is added only for an empty addMessage, is left out.
        String message = "\n";

        writeLogEndMessage(message);


        written = true;

    }


    /**
     * Chooses the log path by rising priority. The default comes from the code location on macOS
     * or the working directory elsewhere. A non-empty log location on the "play" bean overrides
     * it, and a non-empty logPath overrides both. The start bean's message and addMessage are then
     * written line by line, followed by the end line.
     */
    public void writeLogEndMessage(String addMessage) {

        WizardBean wizardBean = null;

        wizardBean = getWizardTree().findWizardBean("startautohotfixlog");
        StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;



        GSLogAll gsLogAll = null;

        wizardBean = getWizardTree().findWizardBean("gslogall");

        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }

        if (gsLogAll != null) {
            gsLogAll.log("FinishAutoHotfixLog: writeLogEndMessage");
        }


        String logFile = "";

        if (OS.isMacOSX()) {
            try {
                // Takes the directory five levels above this class's code source. For example,
                // "/A/B/C/D/E/F/x.jar" gives "/A/B". A URISyntaxException leaves logFile empty.
                File dummyFile = new File(FinishAutoHotfixLog.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                logFile = dummyFile.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();

                logFile = logFile + "/AutoUpdate.log";
            } catch (URISyntaxException e) {
            }
        } else {

            // The absolute path of a relative "dummy" file ends with the working directory
            // followed by "dummy". Cutting at the last backslash, or else at the last slash,
            // leaves the directory. With neither separator nothing is written.
            File dummyFile = new File("dummy");
            logFile = dummyFile.getAbsolutePath();

            int pos = logFile.lastIndexOf('\\');


            if (pos == -1) {
                pos = logFile.lastIndexOf('/');
            }

            if (pos == -1) {
                return;
            }

            logFile = logFile.substring(0, pos);

            logFile = logFile + "/AutoUpdate.log";

        }


        if (gsLogAll != null) {
            gsLogAll.log("FinishAutoHotfixLog: logFile: " + logFile);
        }

        wizardBean =
                getWizardTree().findWizardBean("play");


        if (wizardBean != null) {
            PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) wizardBean;


            if (!playHotfixWizardAction.getLogLocation().equals("")) {
                logFile = playHotfixWizardAction.getLogLocation() + "/AutoUpdate.log";
            }

        }


        if (gsLogAll != null) {
            gsLogAll.log("FinishAutoHotfixLog: logPath: " + logPath);
        }

        if (!logPath.equals("")) {
            logFile = logPath;
        }


        // The path passes through resolveString, so wizard placeholders in logPath or the play
        // location are expanded first.
        GSLogFile gsLogFile = GSLogFileFactory.getLogFile(
                new File(
                        resolveString(logFile))
        );


        String message = startAutoHotfixLog.getMessage();




        // A non-empty addMessage is appended as given; an empty one adds a newline and the
        // localized exit text.
        if (!addMessage.equals("")) {
            message = message + addMessage;
        } else {
            message = message + "\n" +
                    LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogExited.message");
        }



        if (gsLogAll != null) {
            gsLogAll.log("FinishAutoHotfixLog: logmessage: " + message);
        }


        String onemessage = "";

        // Each newline-separated piece becomes its own log line, and the text after the last
        // newline is logged last. For example, "a\nb\n" logs "a", "b" and "".
        int pos = message.indexOf('\n');

        while (pos != -1) {
            onemessage = message.substring(0, pos);

            gsLogFile.log(onemessage);

            message = message.substring(pos + 1);
            pos = message.indexOf('\n');
        }

        gsLogFile.log(message);




        // Both formats read the same Date, so the date and time in the end line describe one
        // moment.
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "MM/dd/yyyy"
        );
        String formatteddate = simpleDateFormat.format(date);

        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
                "HH:mm"
        );
        String formattedtime = simpleTimeFormat.format(date);

        gsLogFile.log("");
        gsLogFile.log(resolveString(
                "$L(GR_Strings, HotfixLogEnd.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")"
        ));
        gsLogFile.log("--------------------------------------------------------------------------------");


        if (gsLogAll != null) {
            gsLogAll.log("FinishAutoHotfixLog: logend written");
        }

    }


    /**
     * Packs the log-file classes into the installer so they are present at run time; an
     * IOException is logged.
     */
    @Override
    public void build(WizardBuilderSupport support) {
        super.build(support);


        try {
            support.putClass(GSLogFileFactory.class.getName());
            support.putClass(GSLogFile.class.getName());

            support.putClass(HotFixFilesLoggerFormatter.class.getName());
        } catch (IOException ex) {
            logEvent( this, "err", ex );
        }

    }


    public void setHotfixName(String hotfixName) {
        this.hotfixName = hotfixName;
    }


    public String getHotfixName() {
        return hotfixName;
    }


    public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
        this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }


    public String getGSInstalledProductCheckPanelId() {
        return GSInstalledProductCheckPanelId;
    }


    public boolean getWritten() {
        return written;
    }

    public void setWritten(boolean written) {
        this.written = written;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }


    public String getLogPath() {
        return logPath;
    }
}
