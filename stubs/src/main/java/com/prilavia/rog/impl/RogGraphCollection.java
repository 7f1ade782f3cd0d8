// Stand-in for the platform's object graph store (com.prilavia.rog.impl.RogGraphCollection): the state a log's
// Put, Update and Remove entries build, one image per object.
package com.prilavia.rog.impl;

import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.rog.log.RogLogReader;
import com.prilavia.rog.log.RogLogUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class RogGraphCollection {
    private final String name;
    private final Map<String, String> objects = new LinkedHashMap<>();
    private final IStoreBinding store = new IStoreBinding();

    private RogGraphCollection(String name) {
        this.name = name;
    }

    public static RogGraphCollection create(String name, StoreDescriptor descriptor, Object config, long unused1, long unused2) {
        return new RogGraphCollection(name);
    }

    public IStoreBinding getStore() {
        return store;
    }

    /** Applies the reader's remaining state entries (to a fresh collection, as the state dump makes one). */
    public void replay(RogLogReader reader) throws IOException {
        objects.putAll(RogLogUtil.state(reader, Set.of(), false));
    }

    /** One line an object: its id, class and last image. */
    public void dump(Writer out) throws IOException {
        out.write(System.lineSeparator() + name + " (" + objects.size() + " objects)");
        for (Map.Entry<String, String> object : objects.entrySet()) {
            out.write(System.lineSeparator() + object.getKey() + " " + object.getValue());
        }
        out.write(System.lineSeparator());
    }
}
