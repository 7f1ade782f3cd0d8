// Stand-in for the platform's factory registry (rumi stubs): the one table of factories that log entries decode through.
package com.prilavia.ods;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StoreObjectFactoryRegistry {

    private static final StoreObjectFactoryRegistry instance = new StoreObjectFactoryRegistry();

    private final List<IStoreObjectFactory> factories = new CopyOnWriteArrayList<>();

    public static StoreObjectFactoryRegistry getInstance() {
        return instance;
    }

    /** Registers the factory that the named class's public static create(Properties) returns. */
    public void registerObjectFactory(final String factoryClassName) {
        try {
            registerObjectFactory((IStoreObjectFactory) Class.forName(factoryClassName)
                    .getMethod("create", java.util.Properties.class).invoke(null, (Object) null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot register factory '" + factoryClassName + "': " + e, e);
        }
    }

    public void registerObjectFactory(final IStoreObjectFactory factory) {
        factories.add(factory);
    }

    /** The class the registered factories give for a simple class name, or null when none knows it. */
    public Class<? extends IStoreObject> getObjectClass(final String simpleClassName) {
        final IStoreObjectFactory factory = getObjectFactory(simpleClassName);
        return factory == null ? null : factory.getObjectClass(simpleClassName);
    }

    /** The registered factory that knows a simple class name (what a packet names as its factory id), or null. */
    public IStoreObjectFactory getObjectFactory(final String simpleClassName) {
        for (IStoreObjectFactory factory : factories) {
            if (factory.getObjectClass(simpleClassName) != null) {
                return factory;
            }
        }
        return null;
    }
}
