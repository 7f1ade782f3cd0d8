// Stand-in for the platform's tracing (com.prilavia.trace.Tracer): a logger at a level, bound to a name.
package com.prilavia.trace;

public final class Tracer {
    public enum Level {
        DEBUG, INFO
    }

    private final Level level;
    private String name = "";

    private Tracer(Level level) {
        this.level = level;
    }

    public static Tracer create(Level level) {
        return new Tracer(level);
    }

    public Tracer bind(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return name + "@" + level;
    }
}
