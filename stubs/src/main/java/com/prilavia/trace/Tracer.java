// Stand-in for the platform's tracing (com.prilavia.trace.Tracer): a named logger level; DEBUG output goes to stderr.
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

    public void debug(String message) {
        if (level == Level.DEBUG) {
            System.err.println("[" + name + "] " + message);
        }
    }
}
