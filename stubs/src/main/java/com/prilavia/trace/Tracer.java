// Stand-in for the platform's tracing (com.prilavia.trace.Tracer): a logger at a level, bound to a name; the stand-in
// traces nothing, so it keeps neither.
package com.prilavia.trace;

public final class Tracer {
    public enum Level {
        DEBUG, INFO
    }

    private Tracer() {
    }

    public static Tracer create(Level level) {
        return new Tracer();
    }

    public Tracer bind(String name) {
        return this;
    }
}
