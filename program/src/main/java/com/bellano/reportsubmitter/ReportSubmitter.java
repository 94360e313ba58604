/*
 * Entry point. Reads a report file path and optional proxy settings from the command line, sends
 * logging to a file beside the report, and sets the system look and feel. It then runs a
 * ReportSubmitterThread with the main frame and the parsed options. main waits for that thread and
 * then exits the JVM. The class also lazily loads and caches the resource bundle that the dialogs
 * read their texts from.
 */
package com.bellano.reportsubmitter;

import com.bellano.swing.SwingUtilities;
import com.bellano.util.JavaVm;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

public class ReportSubmitter {
     /**
      * Keys used in the options passed to ReportSubmitterThread.
      */
     public final static String HTTP_PROXY_HOST_OPTION = "http-proxy-host";
     public final static String HTTP_PROXY_PORT_OPTION = "http-proxy-port";
     public final static String HTTP_PROXY_AUTHENTICATION_USERNAME_OPTION = "http-proxy-authentication-username";
     public final static String HTTP_PROXY_AUTHENTICATION_PASSWORD_OPTION = "http-proxy-authentication-password";

    public final static String CMDLINE_OPTION_HTTPPROXYHOST = "-proxyhost";
    public final static String CMDLINE_OPTION_HTTPPROXYPORT = "-proxyport";

    private static final Log LOG = LogFactory.getLog(ReportSubmitter.class);

    /**
     * Null until the first getResourceBundle call, and stays null if loading fails.
     */
    private static ResourceBundle m_resBundle;

    private static File m_repFile;
    private static Properties m_options = new Properties();

    private ReportSubmitter() {
    }

    public static void main(String[] args) {
        // Exits with -1 on bad arguments, so m_repFile is set when this returns.
        parseArguments(args);

        try {
            // Log file is the report path plus ".log"; for example, /tmp/r.txt logs to
            // /tmp/r.txt.log. It is deleted first so it holds only this run, and a logging setup
            // failure does not stop startup.
            File logFile = new File(m_repFile.getAbsolutePath() + ".log");
            if (logFile.exists()) {
                logFile.delete();
            }
            BasicConfigurator.configure(new FileAppender(new PatternLayout("%-4r [%t] %-5p %c %x - %m%n"), logFile.getAbsolutePath()));
        } catch (Throwable e) {
            // Ignore
        }

        // Dynamically register the SunJCE provider for older JDK installations
        if (!JavaVm.isCompatible("1.4")) {
            try {
                Security.addProvider((Provider) Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
            } catch (Throwable e) {
                // A failure only logs a warning and startup continues.
                if (LOG.isWarnEnabled())
                    LOG.warn("Failed to register Sun JCE provider: ", e);
            }
        }

        // Set the UI to the system look and feel.
        try {
            // If this fails, the default look and feel stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e) {
            if (LOG.isWarnEnabled())
                LOG.warn("Failed to select system look & feel: ", e);
        }

        ReportSubmitterFrame frame = new ReportSubmitterFrame();

        ReportSubmitterThread t = new ReportSubmitterThread(frame, m_repFile, m_options);
        // The frame receives the thread before being shown.
        frame.setReportSubmitterThread(t);

        frame.setSize(frame.getPreferredSize());
        SwingUtilities.center(frame);
        frame.setVisible(true);

        // Started only after the frame is visible.
        t.start();

        try {
            // The main thread waits for the submission to finish. An interruption is ignored, and
            // the finally block hides the frame in either case.
            t.join();
        } catch (InterruptedException e) {
            // Ignore
        } finally {
            if (frame.isVisible()) {
                frame.setVisible(false);
            }
        }

        // Exits with status 0 whatever the thread's outcome, which also ends the JVM while Swing
        // threads are still alive.
        System.exit(0);
    }

    /**
     * Synchronized so concurrent first calls load the bundle once. The bundle is named after this
     * class's fully qualified name. On failure the error is logged and null is returned, and the
     * next call tries again.
     */
    public static synchronized ResourceBundle getResourceBundle() {
        if (m_resBundle == null) {
            try {
                m_resBundle = PropertyResourceBundle.getBundle(ReportSubmitter.class.getName());
            } catch (MissingResourceException e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Resource bundle '" + ReportSubmitter.class.getName() + "' is not found: ", e);
                }
            }
        }

        return m_resBundle;
    }

    private static void parseArguments(String[] args) {
        if (args.length >= 1) {
            // The last argument is always the report file. For example, "-proxyhost p -proxyport
            // 8080 r.txt" selects r.txt.
            m_repFile = new File(args[args.length - 1]);
            if (!m_repFile.exists() || !m_repFile.isFile()) {
                usage();

                System.out.println("The specified report file doesn't exist or not a file.");
                // Exit status -1 marks a missing report file.
                System.exit(-1);
            }

            // Reads flag/value pairs starting at index 0, with flags compared case-insensitively.
            // Example: i=0 sets the host to "p", i=2 sets the port to "8080", and i=4 ("r.txt")
            // matches neither flag.
            for (int i = 0; i < args.length; i += 2) {
                if (args[i].equalsIgnoreCase(CMDLINE_OPTION_HTTPPROXYHOST)) {
                    m_options.setProperty(HTTP_PROXY_HOST_OPTION, args[i + 1]);
                } else if (args[i].equalsIgnoreCase(CMDLINE_OPTION_HTTPPROXYPORT)) {
                    m_options.setProperty(HTTP_PROXY_PORT_OPTION, args[i + 1]);
                }
            }
        } else {
            usage();

            System.out.println("Report file argument is missing.");
            System.exit(-1);
        }
    }

    private static void usage() {
        // Printed before each error message that parseArguments reports.
        System.out.println("ReportSubmitter [-proxyhost <http proxy host>] [-proxyport <http proxy port>] <report file>.");
    }
}
