// Stand-in for the platform's unit test base class (rumi stubs): gives tests their scratch folder.
package com.prilavia.test;

public abstract class UnitTest {

    /** The folder tests write their files under, relative to the working directory. */
    public static String getTestbedRoot() {
        return "target/testbed";
    }
}
