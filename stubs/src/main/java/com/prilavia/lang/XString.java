// Stand-in for the platform's mutable string type (rumi stubs): an immutable wrapper of a String.
package com.prilavia.lang;

public final class XString {

    private final String value;

    public XString(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int compareTo(final String other) {
        return value.compareTo(other);
    }

    @Override
    public String toString() {
        return value;
    }
}
