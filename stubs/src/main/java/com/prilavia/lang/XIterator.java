// Stand-in for the platform's rewindable iterator (rumi stubs), used by the heartbeat and txn-stats readers.
package com.prilavia.lang;

import java.util.List;

/** An iterator that can be rewound to its first element. */
public interface XIterator<T> {

    boolean hasNext();

    T next();

    /** Rewinds to the first element and returns this iterator. */
    XIterator<T> toFirst();

    /** An iterator over a list (an empty one for null). */
    static <T> XIterator<T> of(final List<T> list) {
        return new XIterator<T>() {
            private int next;

            public boolean hasNext() {
                return list != null && next < list.size();
            }

            public T next() {
                return list.get(next++);
            }

            public XIterator<T> toFirst() {
                next = 0;
                return this;
            }
        };
    }
}
