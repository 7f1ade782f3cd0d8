package com.prilavia.cli.dev;

import com.prilavia.cli.AbstractCommand;

/**
 * Shared base for {@code rumi dev <category>} actions. Exposes the
 * not-yet-implemented stub for actions that are not available yet.
 */
abstract class AbstractDevCategoryCommand extends AbstractCommand {

    /**
     * Common not-yet-implemented stub shared across dev-category actions.
     * Prints a clear message and exits 2.
     *
     * @param action short name of the action being invoked (for error messages)
     * @param phase  identifier of the phase the action lands in
     */
    protected static void notYetImplemented(final String action, final String phase) {
        System.err.println();
        System.err.println("not yet implemented - this action lands in " + phase + " (action: " + action + ")");
        System.err.println();
        // Exit code 2 keeps "not yet implemented" apart from the exit code 1 that unknown actions
        // and failed validation use.
        System.exit(2);
    }
}
