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
}
