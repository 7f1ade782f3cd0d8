// Stand-in for the platform's log repository (rumi stubs): a log's entries, loaded on open, retrieved by position.
package com.prilavia.rog.log;

import com.prilavia.query.QueryRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * open() reads the whole log into a list that retrieve indexes by position; entries() throws
 * IllegalStateException before open or after close.
 */
public abstract class RogLogRepository implements QueryRepository<Long, RogLogReader.Entry> {

    private final RogLog log;
    private List<RogLogReader.Entry> entries;

    RogLogRepository(final RogLog log) {
        this.log = log;
    }

    public RogLog getLog() {
        return log;
    }

    @Override
    public void open() {
        final List<RogLogReader.Entry> read = new ArrayList<>();
        try (RogLogReader reader = log.createReader()) {
            for (RogLogReader.Entry entry; (entry = reader.next()) != null; ) {
                read.add(entry);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        entries = read;
    }

    @Override
    public void close() {
        entries = null;
    }

    /** The entry at a position. */
    @Override
    public RogLogReader.Entry retrieve(final Long position) {
        return entries().get(position.intValue());
    }

    /** The entries in log order. */
    List<RogLogReader.Entry> entries() {
        if (entries == null) {
            throw new IllegalStateException("repository of log '" + log.getName() + "' is not open");
        }
        return entries;
    }

    public String getName() {
        return log.getName();
    }
}
