// Stand-in for the platform's store binding (com.prilavia.ods.IStoreBinding): a store opened and closed around its use.
package com.prilavia.ods;

public class IStoreBinding {
    /** The stand-in's stores live in memory: there is nothing to open or close. */
    public void open() {
    }

    public void close(long timeout) {
    }
}
