// Stand-in for the platform's transaction log (rumi stubs). A log is <storeRoot>/<name>.log (JSON lines, one entry
// each, read by RogLogReader), <name>.metadata (Java properties) and an optional <name>.factories (factory class
// names, one a line).
package com.prilavia.rog.log;

import java.io.File;
import java.io.FileNotFoundException;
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
    }

    public void close() {
    }

    public RogLogReader createReader() {
        return new RogLogReader(this);
    }

    public RogLogQueryRepository asRepository() {
        return new RogLogQueryRepository(this);
    }
}
