/*
 * Stand-in for the problem-report upload server that ReportSubmitter posts to. The real
 * server is not to be had; this one runs on loopback and is used as the program's HTTP proxy
 * (ReportSubmitter -proxyhost 127.0.0.1 -proxyport <port> <report>), so the program's absolute-URI
 * request for its fixed upload address arrives here.
 *
 * It takes the multipart/form-data POST the program sends (a "_submitted" field of "1" and the
 * zipped report as the file field "filename"), stores the file as "<bugid>-<file name>" in the
 * storage folder and answers 200 with the bug id as the plain text body, which the program shows.
 * Bug ids count up from 1; the last one given is kept in the file "lastbugid" in the storage
 * folder, so they go on counting across restarts. A request that is not such an upload gets 400
 * (405 for a method other than POST).
 *
 * Usage: java reportserver.ReportServer <port> <storage folder>
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer implements HttpHandler {

    private static final String COUNTER_FILE = "lastbugid";

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final File folder;

    private ReportServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("ReportServer <port> <storage folder>");
            System.exit(-1);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Report server on " + server.getAddress() + ", storing reports in "
                + new File(args[1]).getAbsolutePath());
    }

    /** Starts the server on the loopback address and the given port (0: a free one). */
    public static HttpServer start(int port, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create the storage folder " + folder);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ReportServer(folder));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answer(exchange, 405, "Only POST is taken.");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !boundary.find()) {
                answer(exchange, 400, "A multipart/form-data upload is expected.");
                return;
            }

            Map<String, String> fields = new HashMap<String, String>();
            String fileName = null;
            byte[] fileContent = null;
            byte[] body = readAll(exchange.getRequestBody());
            byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int partStart = pos + delimiter.length;
                // "--" right after a delimiter closes the body.
                if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;
                }
                int next = indexOf(body, delimiter, partStart);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
                // The content ends with the CRLF that precedes the next delimiter.
                int contentStart = headersEnd + 4;
                int contentEnd = Math.max(contentStart, next - 2);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Matcher file = FILENAME.matcher(headers);
                    if (file.find()) {
                        if (name.group(1).equals("filename")) {
                            fileName = baseName(file.group(1));
                            fileContent = copy(body, contentStart, contentEnd);
                        }
                    } else {
                        fields.put(name.group(1), new String(body, contentStart, contentEnd - contentStart, StandardCharsets.US_ASCII));
                    }
                }
                pos = next;
            }

            if (!"1".equals(fields.get("_submitted")) || fileName == null || fileName.length() == 0) {
                answer(exchange, 400, "The upload needs _submitted=1 and the report file.");
                return;
            }
            int bugId = store(fileName, fileContent);
            System.out.println("Report " + bugId + " stored: " + fileName + " (" + fileContent.length + " bytes)");
            answer(exchange, 200, Integer.toString(bugId));
        } finally {
            exchange.close();
        }
    }

    /** Gives the next bug id and stores the file under it. */
    private synchronized int store(String fileName, byte[] content) throws IOException {
        File counter = new File(folder, COUNTER_FILE);
        int bugId = 1;
        if (counter.isFile()) {
            bugId = Integer.parseInt(new String(Files.readAllBytes(counter.toPath()), StandardCharsets.US_ASCII).trim()) + 1;
        }
        OutputStream os = new FileOutputStream(new File(folder, bugId + "-" + fileName));
        try {
            os.write(content);
        } finally {
            os.close();
        }
        Files.write(counter.toPath(), Integer.toString(bugId).getBytes(StandardCharsets.US_ASCII));
        return bugId;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The last path segment of a file name as a client may send it (with / or \ separators). */
    private static String baseName(String fileName) {
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            bos.write(buffer, 0, bytesRead);
        }
        return bos.toByteArray();
    }

    private static byte[] copy(byte[] bytes, int from, int to) {
        byte[] result = new byte[to - from];
        System.arraycopy(bytes, from, result, 0, result.length);
        return result;
    }

    private static int indexOf(byte[] bytes, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= bytes.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
