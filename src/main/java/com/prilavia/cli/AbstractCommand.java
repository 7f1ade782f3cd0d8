package com.prilavia.cli;

import java.util.Arrays;

/** Base of every rumi command: prints its usage with help, does its work with execute. */
public abstract class AbstractCommand {

    public abstract void help(String[] args);

    public abstract void execute(String[] args) throws Exception;

    /** True when any argument is exactly "--help" ("-h" is an option letter in some commands). */
    protected static boolean hasHelpFlag(final String[] args) {
        return Arrays.asList(args).contains("--help");
    }
}
