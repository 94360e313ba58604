package com.installshield.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the installer framework's file helpers.
 */
public class FileUtils {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Creates dir and its missing parents; returns the folders created, outermost first.
     */
    public static String[] createDirs(File dir) throws IOException {
        List<String> created = new ArrayList<String>();
        for (File d = dir.getAbsoluteFile(); d != null && !d.exists(); d = d.getParentFile()) {
            created.add(0, d.getPath());
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return created.toArray(new String[created.size()]);
    }

    public static String createFileName(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static String createTempDir() throws IOException {
        return Files.createTempDirectory("wizard").toFile().getPath();
    }

    /**
     * Copies resource into a new temporary folder under name; returns the file's path.
     */
    public static String createTempFile(URL resource, String name) throws IOException {
        File file = new File(createTempDir(), name);
        InputStream in = resource.openStream();
        try {
            Files.copy(in, file.toPath());
        } finally {
            in.close();
        }
        return file.getPath();
    }

    /**
     * A size as bytes, KB, MB or GB, e.g. "1.5 MB".
     */
    public static String formatSizeAsBytes(long size) {
        String[] units = { "bytes", "KB", "MB", "GB", "TB" };
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return (unit == 0 ? Long.toString(size) : new DecimalFormat("0.#").format(value)) + " " + units[unit];
    }

    /**
     * The last part of a path, with either separator.
     */
    public static String getName(String path) {
        String normalized = normalizeFileName(path, '/');
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    public static String normalizeFileName(String name) {
        return normalizeFileName(name, File.separatorChar);
    }

    public static String normalizeFileName(String name, char separator) {
        return name.replace('/', separator).replace('\\', separator);
    }
}
