// Stand-in for the platform's transaction log (rumi stubs). A log is <storeRoot>/<name>.log (JSON lines, one entry
// each, read by RogLogReader), <name>.metadata (Java properties) and an optional <name>.factories (factory class
// names, one a line).
package com.prilavia.rog.log;

import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.IRogChangeDataCaptureHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class RogLog {

    private final String name;
    private final File dir;
    private final Properties props;

    RogLog(final String name, final Properties props) {
        this.name = name;
        this.props = props;
        this.dir = new File(props.getProperty("storeRoot", "."));
    }

    public String getName() {
        return name;
    }

    public File getLogFile() {
        return new File(dir, name + ".log");
    }

    /** Opens the log; in read mode ("logMode" r) its .log file must exist. */
    public void open() throws FileNotFoundException {
        if ("r".equals(props.getProperty("logMode")) && !getLogFile().isFile()) {
            throw new FileNotFoundException("log '" + getLogFile() + "' does not exist");
        }
        opened();
    }

    public void close() {
        closed();
    }

    public RogLogReader createReader() {
        return new RogLogReader(this);
    }

    public RogLogQueryRepository asRepository() {
        return new RogLogQueryRepository(this);
    }

    private boolean open;
    private Writer writer;
    private int written;
    private RogLogMetadata metadata;

    public static RogLog create(final String name, final Properties props) {
        return new RogLog(name, props);
    }

    /** A log opened in a writeable mode ("logMode" other than r) gets its metadata made and is appended to. */
    private void opened() throws FileNotFoundException {
        if (!"r".equals(props.getProperty("logMode", "r"))) {
            dir.mkdirs();
            getMetadata().close();
            writer = new OutputStreamWriter(new FileOutputStream(getLogFile(), true), StandardCharsets.UTF_8);
        }
        open = true;
    }

    private void closed() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        writer = null;
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public RogLogMetadata getMetadata() {
        if (metadata == null) {
            metadata = new RogLogMetadata(dir, name);
            metadata.open();
        }
        return metadata;
    }

    public String getLogUUID() {
        return getMetadata().getLogUUID();
    }

    public long getSize() {
        return getLogFile().length();
    }

    /** Appends a packet (one entry line) to the log. */
    public void writeCommitEntry(final PktPacket packet, final boolean flush) throws IOException {
        writer.write(new String(packet.getBytes(), StandardCharsets.UTF_8) + "\n");
        written++;
        flush(flush);
    }

    public void flush(final boolean force) throws IOException {
        if (writer != null && force) {
            writer.flush();
        }
    }

    /** What this handle wrote. */
    public String getStats() {
        return "entries written=" + written;
    }

    /** Moves the log's file aside as the next free version, <name>.<n>.log, and gives that path. */
    public String backupLog(final boolean unused) throws IOException {
        File backup;
        for (int n = 1; (backup = new File(dir, name + "." + n + ".log")).exists(); n++) {
        }
        Files.move(getLogFile().toPath(), backup.toPath());
        return backup.getPath();
    }

    public RogLogCompactor getCompactor() {
        return new RogLogCompactor(this);
    }

    public RogLogCdcProcessor createCdcProcessor(final IRogChangeDataCaptureHandler handler) {
        return new RogLogCdcProcessor(this, handler);
    }
}
