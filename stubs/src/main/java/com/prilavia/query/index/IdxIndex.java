// Stand-in for the platform's query index (com.prilavia.query.index.IdxIndex): a field's values, sorted, each with
// the ids (log positions) of the records holding it.
package com.prilavia.query.index;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class IdxIndex<K, V> implements IdxUniqueIndex<K, V> {
    /** What an index holds. */
    public static final class Stats<T> {
        private final IdxIndex<?, ?> index;

        Stats(IdxIndex<?, ?> index) {
            this.index = index;
        }

        public boolean isLive() {
            return true;
        }

        public long getCommitSequenceNumber() {
            return index.records;
        }

        public long getCardinality() {
            return index.records;
        }

        public int getKeyCardinality() {
            return index.keys.size();
        }

        public Object getLowKey() {
            return index.keys.isEmpty() ? null : index.keys.firstKey();
        }

        public Object getHighKey() {
            return index.keys.isEmpty() ? null : index.keys.lastKey();
        }
    }

    private final String name;
    private final IdxField<?, ?> field;
    private final boolean unique;
    private final TreeMap<Comparable<Object>, List<V>> keys = new TreeMap<>();
    private long records;

    public IdxIndex(String name, IdxField<?, ?> field, boolean unique) {
        this.name = name;
        this.field = field;
        this.unique = unique;
    }

    public IdxField<?, ?> getField() {
        return field;
    }

    /** Adds a record's key (records without one are left out); a unique index refuses a second record of a key. */
    public void add(Object key, V id) {
        if (key == null) {
            return;
        }
        final List<V> ids = keys.computeIfAbsent(key(key), k -> new ArrayList<>());
        if (unique && !ids.isEmpty()) {
            throw new IllegalArgumentException("Unique index '" + name + "' has a second record for key '" + key + "'");
        }
        ids.add(id);
        records++;
    }

    /** The first (in a unique index the one) id of key's records, or null when none holds it. */
    @Override
    public V getId(K key) {
        final List<V> ids = key == null ? null : keys.get(key(key));
        return ids == null ? null : ids.get(0);
    }

    /** Numbers compare by value whatever their class; what is not Comparable by its text. */
    @SuppressWarnings("unchecked")
    private static Comparable<Object> key(Object key) {
        return (Comparable<Object>) (key instanceof Number ? new java.math.BigDecimal(key.toString()) : key instanceof Comparable ? key : key.toString());
    }

    public Stats<K> getStats() {
        return new Stats<K>(this);
    }

    @Override
    public String toString() {
        return (unique ? "unique index " : "index ") + name + "(" + field.getName() + ")";
    }
}
