// Stand-in for the platform's query index API: a unique index from a field's value to a record id.
package com.prilavia.query.index;

public interface IdxUniqueIndex<K, V> {

    /** The id of the one record whose field holds key, or null if none does. */
    V getId(K key);
}
