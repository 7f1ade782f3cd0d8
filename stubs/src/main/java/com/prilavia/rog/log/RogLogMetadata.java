// Stand-in for the platform's log metadata (com.prilavia.rog.log.RogLogMetadata): <dir>/<name>.metadata, a Java
// properties file holding these bean properties; close() writes them back.
package com.prilavia.rog.log;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.UUID;

@Getter
@Setter
public class RogLogMetadata {
    private int version = 1;
    private long lastValidatedPosition;
    private int liveLogNumber = 1;
    private boolean cdcEnabled;
    private long cdcCheckpointVersion;
    private long cdcCursor;
    private int cdcLogNumber;
    private String logUUID = UUID.randomUUID().toString();
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private final transient File file;

    public RogLogMetadata(File dir, String name) {
        this.file = new File(dir, name + ".metadata");
    }

    /** Reads the file, when there is one. */
    public void open() {
        if (!file.exists()) {
            return;
        }
        final Properties props = new Properties();
        try (Reader in = new FileReader(file)) {
            props.load(in);
            for (Field f : properties()) {
                final String value = props.getProperty(f.getName());
                if (value != null) {
                    f.set(this, f.getType() == int.class ? Integer.valueOf(value) : f.getType() == long.class ? Long.valueOf(value)
                            : f.getType() == boolean.class ? Boolean.valueOf(value) : value);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the properties to the file. */
    public void close() {
        final Properties props = new Properties();
        try (Writer out = new FileWriter(file)) {
            for (Field f : properties()) {
                props.setProperty(f.getName(), String.valueOf(f.get(this)));
            }
            props.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private java.util.List<Field> properties() {
        final java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field f : RogLogMetadata.class.getDeclaredFields()) {
            if (!Modifier.isTransient(f.getModifiers())) {
                fields.add(f);
            }
        }
        return fields;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(file.getPath()).append(':');
        try {
            for (Field f : properties()) {
                sb.append("\n  ").append(f.getName()).append('=').append(f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
