/*
 * Holds the classes the tlt tests write to their logs: TltOrder as an IRogNode and the others as
 * IStoreObject messages, each with Lombok @Data accessors. create(Properties) serves TltOrder and
 * TltNewOrder, and it is what app.factories names. FillFactory and CancelFactory each serve one
 * class, so a test can register them one at a time.
 */
package com.prilavia.cli.tools.tlt;

import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.rog.IRogNode;

import java.util.Properties;

import lombok.Data;

/** The objects of the tlt tests' logs (a state entity and a message) and their factory. */
public final class TltTestFactory {
    @Data
    public static class TltOrder implements IRogNode {
        /**
         * This is the key the tests use to follow one order across its Put, Update and Remove.
         */
        private String id;
        private String symbol;
        private int qty;
    }

    @Data
    public static class TltNewOrder implements IStoreObject {
        private String symbol;
        private int qty;
    }

    /** Only the factory tests register these. */
    @Data
    public static class Fill implements IStoreObject {
        private int qty;
    }

    @Data
    public static class Cancel implements IStoreObject {
        private int qty;
    }

    public static IStoreObjectFactory create(Properties props) {
        return IStoreObjectFactory.of(TltOrder.class, TltNewOrder.class);
    }

    public static final class FillFactory {
        public static IStoreObjectFactory create(Properties props) {
            return IStoreObjectFactory.of(Fill.class);
        }
    }

    public static final class CancelFactory {
        public static IStoreObjectFactory create(Properties props) {
            return IStoreObjectFactory.of(Cancel.class);
        }
    }
}
