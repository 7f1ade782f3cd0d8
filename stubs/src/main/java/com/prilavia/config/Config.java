// Stand-in for the platform's configuration (com.prilavia.config.Config): values are system properties, read when
// asked, so a property set at run time is seen.
package com.prilavia.config;

public final class Config {
    private Config() {
    }

    public static String getValue(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
