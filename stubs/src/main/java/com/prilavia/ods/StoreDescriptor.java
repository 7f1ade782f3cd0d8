// Stand-in for the platform's store descriptor (com.prilavia.ods.StoreDescriptor): a store's name.
package com.prilavia.ods;

public final class StoreDescriptor {
    private final String name;

    private StoreDescriptor(String name) {
        this.name = name;
    }

    public static StoreDescriptor create(String name) {
        return new StoreDescriptor(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
