// Stand-in for the platform's store descriptor (com.prilavia.ods.StoreDescriptor): names a store; the stand-in's
// in-memory stores need no name, so it keeps none.
package com.prilavia.ods;

public final class StoreDescriptor {
    private StoreDescriptor() {
    }

    public static StoreDescriptor create(String name) {
        return new StoreDescriptor();
    }
}
