// Stand-in for the platform's store binding (com.prilavia.ods.IStoreBinding): the open state of an object store.
package com.prilavia.ods;

public class IStoreBinding {
    private final StoreDescriptor descriptor;
    private boolean open;

    public IStoreBinding(StoreDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void open() {
        open = true;
    }

    public void close(long timeout) {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return String.valueOf(descriptor);
    }
}
