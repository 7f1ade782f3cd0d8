// Stand-in for the platform's object factory (rumi stubs): maps a log entry's "class" to the class it decodes into.
package com.prilavia.ods;

import java.util.Arrays;

public interface IStoreObjectFactory {

    /** The class of the objects this factory makes under the given simple class name, or null. */
    Class<? extends IStoreObject> getObjectClass(String simpleClassName);

    /** A factory for the given classes, found by their simple names. */
    @SafeVarargs
    static IStoreObjectFactory of(final Class<? extends IStoreObject>... classes) {
        return name -> Arrays.stream(classes).filter(c -> c.getSimpleName().equals(name)).findFirst().orElse(null);
    }
}
