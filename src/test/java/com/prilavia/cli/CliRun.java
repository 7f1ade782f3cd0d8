package com.prilavia.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.stream.Stream;

import org.junit.Assert;

/** Test helper: runs rumi as its launcher does, with the given stdin, and keeps what it printed. */
public final class CliRun {

    public final int exit;
    public final String out;
    public final String err;

    private CliRun(final int exit, final String out, final String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    public static CliRun rumi(final String... args) {
        return rumiWithInput("", args);
    }

    public static synchronized CliRun rumiWithInput(final String input, final String... args) {
        final PrintStream oldOut = System.out, oldErr = System.err;
        final InputStream oldIn = System.in;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Some commands end with System.exit: here that throws, and rumi's run then gives exit code 1.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(final Permission perm) {
                }

                @Override
                public void checkExit(final int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            final int exit = Rumi.run(args);
            return new CliRun(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setSecurityManager(null);
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setIn(oldIn);
        }
    }

    /** Runs rumi with command and each case's words after its first; each run must exit 1 with that first word on stderr. */
    public static void assertEachFails(final String[][] cases, final String... command) {
        for (final String[] c : cases) {
            final CliRun run = rumi(Stream.concat(Stream.of(command), Stream.of(c).skip(1)).toArray(String[]::new));
            Assert.assertEquals(run.toString(), 1, run.exit);
            Assert.assertTrue(run.toString(), run.err.contains(c[0]));
        }
    }

    @Override
    public String toString() {
        return "exit " + exit + "\n--- out\n" + out + "\n--- err\n" + err;
    }
}
