// Stand-in for the platform's queryable log repository (rumi stubs): what a RogLogQueryEngine queries.
package com.prilavia.rog.log;

import com.prilavia.query.impl.QueryIndexableRepository;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.index.IdxIndex;
import com.prilavia.query.index.IdxUniqueIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RogLogQueryRepository extends RogLogRepository implements QueryIndexableRepository {

    RogLogQueryRepository(final RogLog log) {
        super(log);
    }

    private final Map<String, IdxIndex<Object, Long>> indexes = new LinkedHashMap<>();

    /** Builds an index named name on field over the repository's entries, replacing one of that name. */
    void createIndex(final String name, final IdxField<RogLogReader.Entry, ?> field, final boolean unique) {
        final IdxIndex<Object, Long> index = new IdxIndex<>(name, field, unique);
        for (RogLogReader.Entry entry : entries()) {
            index.add(field.getValue(entry), entry.getPosition());
        }
        indexes.put(name, index);
    }

    boolean dropIndex(final String name) {
        return indexes.remove(name) != null;
    }

    @Override
    public IdxIndex<?, ?> getIndex(final IdxField<?, ?> field) {
        for (IdxIndex<?, ?> index : indexes.values()) {
            if (index.getField().getName().equals(field.getName())) {
                return index;
            }
        }
        return null;
    }

    @Override
    public Collection<IdxIndex<?, ?>> getIndexes() {
        return new ArrayList<>(indexes.values());
    }

    @Override
    public boolean isLiveIndexingUpToDate() {
        return true;
    }

    /** Indexes are built when made: nothing waits to be flushed. */
    public void flushIndexing() {
    }

    /** The unique index on field (see createIndex), null when there is none. */
    @SuppressWarnings("unchecked")
    public <K> IdxUniqueIndex<K, Long> getUniqueIndex(final RogLogQueryEngine.RogLogField<K> field) {
        return (IdxUniqueIndex<K, Long>) getIndex(field);
    }
}
