// Stand-in for the platform's store binding (com.prilavia.ods.IStoreBinding): a store opened and closed around its use.
package com.prilavia.ods;

public class IStoreBinding {
    private final StoreDescriptor descriptor;

    public IStoreBinding(StoreDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The stand-in's stores live in memory: there is nothing to open or close. */
    public void open() {
    }

    public void close(long timeout) {
    }

    @Override
    public String toString() {
        return String.valueOf(descriptor);
    }
}
