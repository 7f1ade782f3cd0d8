// Stand-in for the platform's file helpers (rumi stubs).
package com.prilavia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class UtlFile {

    private UtlFile() {
    }

    /** Copies a stream into a file, making its folders and replacing the file; closes the stream. */
    public static void copyToFile(final InputStream in, final File file) throws IOException {
        if (in == null) {
            throw new IOException("nothing to copy to '" + file + "' (no input stream)");
        }
        try (in) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A path with a leading ~ made the user's home. */
    public static String expandPath(final String path) {
        return path.equals("~") || path.startsWith("~/") ? System.getProperty("user.home") + path.substring(1) : path;
    }

    public static void deleteDirectory(final File dir) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /** file's path relative to dir (its absolute path when it lies elsewhere). */
    public static String relativePath(final File dir, final File file) throws IOException {
        final java.nio.file.Path base = dir.getCanonicalFile().toPath(), path = file.getCanonicalFile().toPath();
        return path.startsWith(base) ? base.relativize(path).toString() : path.toString();
    }

    /** A size in B, KB, MB or GB. */
    public static String readableFileSize(final long size) {
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        double value = size;
        for (; value >= 1024 && unit < units.length - 1; unit++) {
            value /= 1024;
        }
        return unit == 0 ? size + " B" : String.format("%.1f %s", value, units[unit]);
    }
}
