// Stand-in for the platform's indexable field (rumi stubs): a named value read from a repository's objects.
package com.prilavia.query.index;

public interface IdxField<A, B> {

    String getName();

    Class<?> getFieldType();

    B getValue(A object);

    /** The name qualified by the type of the records it reads. */
    String getCanonicalName();

    /** The path from a record to the value. */
    String getFieldPath();

    Class<?> getRecordType();
}
