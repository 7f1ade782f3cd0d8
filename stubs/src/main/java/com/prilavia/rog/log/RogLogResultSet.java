// Stand-in for the platform's log result set (rumi stubs): a cursor over the entries a query matched.
package com.prilavia.rog.log;

import java.util.List;

public class RogLogResultSet {

    private final List<RogLogReader.Entry> entries;
    private int row = -1;

    RogLogResultSet(final List<RogLogReader.Entry> entries) {
        this.entries = entries;
    }

    public int getCount() {
        return entries.size();
    }

    /** Moves to the next entry; false after the last. */
    public boolean next() {
        if (row < entries.size()) {
            row++;
        }
        return row < entries.size();
    }

    public void beforeFirst() {
        row = -1;
    }

    public RogLogReader.Entry getLogEntry() {
        return entries.get(row);
    }

    /** The entry of a row (0-based). */
    public RogLogReader.Entry getLogEntry(final int row) {
        return entries.get(row);
    }

    public void close() {
        beforeFirst();
    }
}
