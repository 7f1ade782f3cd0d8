/*
 * Runs the provision and attach-volume commands of the aws command with rumi.cloud.dir pointed at
 * a temporary folder, then reads the aws.json state they write there. The asserts tie letters to
 * values: -h to addr, -m to the c1/kafka name, -a with -b to adm:81, and -u with -v to a 2GiB data
 * volume.
 */
package com.prilavia.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The older 'cloud aws' copy: each option letter that its usage shows reaches its own option. */
public class AwsCommandTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void provisionAndAttachVolumeTakeTheirLetters() throws Exception {
        System.setProperty("rumi.cloud.dir", tmp.getRoot().getPath());
        try {
            new AwsCommand().execute(("provision -p dev -n c1 -k kp -h 10.5 -m kafka -a adm -b 81").split(" "));
            new AwsCommand().execute(("attach-volume -p dev -n c1 -k kp -i web -u data -v 2").split(" "));
        } finally {
            // Cleared in finally, so the temporary folder does not reach later tests.
            System.clearProperty("rumi.cloud.dir");
        }
        final String state = Files.readString(new File(tmp.getRoot(), "aws.json").toPath());
        assertTrue(state, state.contains("\"addr\" : \"10.5\"") && state.contains("\"c1/kafka\"") && state.contains("adm:81"));
        assertTrue(state, state.contains("\"data:GP3:2GiB\""));
    }
}
