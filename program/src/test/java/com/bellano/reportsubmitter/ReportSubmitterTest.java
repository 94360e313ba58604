/*
 * Runs ReportSubmitter.main in a thread of its own with the local server's port as proxy port and
 * the report file as argument. setUp writes the report and installs a security manager that allows
 * everything but turns System.exit into a SecurityException, which runMain swallows. Each test
 * polls for the program's windows, presses their buttons on the event thread, then joins the
 * thread and checks the stored, saved or deleted files. tearDown closes any windows, waits for the
 * thread and only then removes the manager, so that the exit is still trapped.
 */
package com.bellano.reportsubmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import reportserver.ReportServer;

/**
 * Runs the program's main (its closing System.exit is trapped) against the report server
 * stand-in, and answers its dialogs the way a user would.
 */
public class ReportSubmitterTest {
    /**
     * The CRLF line ends are compared byte for byte after upload and after local save, so any
     * change to them fails.
     */
    private static final String REPORT = "Problem report\r\nStack: something broke\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File report;
    private HttpServer server;
    private Thread main;

    @Before
    public void setUp() throws IOException {
        report = tmp.newFile("crash.rep");
        Files.write(report.toPath(), REPORT.getBytes(StandardCharsets.US_ASCII));
        // The empty checkPermission allows everything else, including setSecurityManager(null) in
        // tearDown. The exit check makes System.exit unwind the main thread instead of stopping
        // the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closing what a failed test left open lets the program run to its System.exit while
        // that is still trapped.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        if (main != null) {
            // The bounded join keeps a hung program from holding teardown for more than 10
            // seconds.
            main.join(10000);
        }
        System.setSecurityManager(null);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void uploadShowsBugIdAndServerStoresZippedReport() throws Exception {
        File store = tmp.newFolder("store");
        // Port 0 lets the server take any free port; the real one is read back from its address.
        server = ReportServer.start(0, store);
        main = runMain(server.getAddress().getPort());

        JDialog dialog = (JDialog) waitForWindow(ReportSubmittedMessageDialog.class, null);
        // The bug id is read from the dialog's first text field before its first button closes it.
        String bugId = find(dialog, JTextField.class).getText();
        click(find(dialog, AbstractButton.class));
        main.join();

        assertEquals("1", bugId);
        // The stored name is the bug id, a dash, the report's name and ".zip": "1-crash.rep.zip"
        // for the first report in a fresh store.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(store, "1-crash.rep.zip")));
        ZipEntry entry = zis.getNextEntry();
        assertTrue(entry.getName().endsWith(".rep"));
        assertEquals(REPORT, new String(readAll(zis), StandardCharsets.US_ASCII));
        zis.close();
        // After upload, neither the report nor a zip next to it may remain.
        assertFalse(report.exists());
        assertFalse(new File(report.getPath() + ".zip").exists());
    }

    @Test(timeout = 60000)
    public void cancelInFrameEndsSubmission() throws Exception {
        server = ReportServer.start(0, tmp.newFolder("store"));
        main = runMain(server.getAddress().getPort());

        // The submission waits for the bug id dialog; Cancel in the frame behind it ends the wait.
        JDialog dialog = (JDialog) waitForWindow(ReportSubmittedMessageDialog.class, null);
        // find searches depth first, so this presses the first button of the frame that owns the
        // dialog.
        click(find((Container) dialog.getOwner(), AbstractButton.class));
        main.join(10000);

        // The timed join and isAlive check turn a hang into a failure rather than a test timeout.
        assertFalse(main.isAlive());
        assertFalse(report.exists());
    }

    @Test(timeout = 60000)
    public void unreachableServerOffersLocalSaveOfPlainReport() throws Exception {
        // Binding port 0 and closing it gives a port number with no listener, so the program
        // cannot reach a server.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        main = runMain(port);
        ResourceBundle resources = ReportSubmitter.getResourceBundle();

        // The caption and message come from the program's own bundle, so the test holds in any
        // language.
        JDialog error = (JDialog) waitForWindow(JDialog.class, resources.getString("ReportSubmitter.MessageCaption"));
        assertEquals(resources.getString("ReportSubmitter.CommunicationErrorMessage"), find(error, JOptionPane.class).getMessage());
        click(find(error, AbstractButton.class));

        final FileDialog save = (FileDialog) waitForWindow(FileDialog.class, resources.getString("SaveReportDialog.Title"));
        final File folder = tmp.newFolder("saved");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // A name without the .rep suffix gets it appended.
                save.setDirectory(folder.getAbsolutePath());
                save.setFile("mine");
                // Hiding the dialog on the event thread ends its modal show with the directory and
                // file set just before.
                save.setVisible(false);
            }
        });
        main.join();

        // The plain report, not a zip, is saved.
        assertEquals(REPORT, new String(Files.readAllBytes(new File(folder, "mine.rep").toPath()), StandardCharsets.US_ASCII));
        assertFalse(report.exists());
    }

    @Test(timeout = 60000)
    public void longAnswerToUploadIsAnErrorAndOffersLocalSave() throws Exception {
        // A page of 256 characters or more in place of a bug id means the report was not taken.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The request body is read in full before the answer is sent.
                readAll(exchange.getRequestBody());
                // 300 NUL characters replaced by 'x' give 300 bytes, above the 256 limit.
                byte[] page = new String(new char[300]).replace('\0', 'x').getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        main = runMain(server.getAddress().getPort());
        ResourceBundle resources = ReportSubmitter.getResourceBundle();

        JDialog error = (JDialog) waitForWindow(JDialog.class, resources.getString("ReportSubmitter.MessageCaption"));
        assertEquals(resources.getString("ReportSubmitter.CommunicationErrorMessage"), find(error, JOptionPane.class).getMessage());
        click(find(error, AbstractButton.class));

        final FileDialog save = (FileDialog) waitForWindow(FileDialog.class, resources.getString("SaveReportDialog.Title"));
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // No file is chosen here; the test only checks that the program ends once the
                // dialog is closed.
                save.setVisible(false);
            }
        });
        main.join();
    }

    private Thread runMain(int port) {
        // The proxy settings point the program's request at the local server, whatever address it
        // asks for.
        final String[] args = { "-proxyhost", "127.0.0.1", "-proxyport", Integer.toString(port), report.getAbsolutePath() };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    ReportSubmitter.main(args);
                } catch (SecurityException exit) {
                    // The program ends with System.exit.
                }
            }
        });
        thread.start();
        return thread;
    }

    /** Waits for a shown window of the given class (and title, if one is given). */
    private static Window waitForWindow(Class<?> type, String title) throws InterruptedException {
        // There is no limit here; the test's 60-second timeout ends the wait.
        while (true) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()
                        && (title == null || (w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle())))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Returns the first match in depth-first order, or null, which click turns into an assertion
     * failure.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(final AbstractButton button) throws Exception {
        assertNotNull(button);
        // invokeAndWait returns only after doClick has run on the event thread.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
