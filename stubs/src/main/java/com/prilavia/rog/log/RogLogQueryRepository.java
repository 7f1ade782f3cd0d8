// Stand-in for the platform's queryable log repository (rumi stubs): what a RogLogQueryEngine queries.
package com.prilavia.rog.log;

import com.prilavia.query.impl.QueryIndexableRepository;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.index.IdxIndex;
import com.prilavia.query.index.IdxUniqueIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

    /** The fields given unique indexes, by name; an index is built (put in uniqueIndexes) when indexing flushes. */
    private final Map<String, RogLogQueryEngine.RogLogField<?>> indexedFields = new LinkedHashMap<>();
    private final Map<String, Map<Object, Long>> uniqueIndexes = new HashMap<>();

    void addUniqueIndex(final RogLogQueryEngine.RogLogField<?> field) {
        indexedFields.putIfAbsent(field.getName(), field);
    }

    /** Builds the indexes not built yet, each from a field's value to the position of the one entry holding it. */
    public void flushIndexing() {
        for (RogLogQueryEngine.RogLogField<?> field : indexedFields.values()) {
            if (!uniqueIndexes.containsKey(field.getName())) {
                final Map<Object, Long> index = new HashMap<>();
                for (RogLogReader.Entry entry : entries()) {
                    final Object value = field.getValue(entry);
                    if (value != null && index.putIfAbsent(value, entry.getPosition()) != null) {
                        throw new IllegalStateException("log '" + getLog().getName() + "': entries " + index.get(value) + " and "
                                + entry.getPosition() + " have the same " + field.getName() + " " + value);
                    }
                }
                uniqueIndexes.put(field.getName(), index);
            }
        }
    }

    /** The built unique index on field. */
    public <K> IdxUniqueIndex<K, Long> getUniqueIndex(final RogLogQueryEngine.RogLogField<K> field) {
        final Map<Object, Long> index = uniqueIndexes.get(field.getName());
        if (index == null) {
            throw new IllegalStateException("log '" + getLog().getName() + "' has no built index on " + field.getName());
        }
        return index::get;
    }
}
