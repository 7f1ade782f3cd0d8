// Stand-in for the platform's query index API: a field of records of type R, valued T.
package com.prilavia.query.index;

public interface IdxField<R, T> {

    Class<?> getFieldType();
}
