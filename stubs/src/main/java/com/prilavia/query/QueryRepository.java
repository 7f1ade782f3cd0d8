// Stand-in for the platform's query repository (rumi stubs): what a query engine reads, by key.
package com.prilavia.query;

public interface QueryRepository<K, V> {

    void open();

    void close();

    V retrieve(K key);

    String getName();

    /** The repository's index on a field, or null when it has none. */
    com.prilavia.query.index.IdxIndex<?, ?> getIndex(com.prilavia.query.index.IdxField<?, ?> field);
}
