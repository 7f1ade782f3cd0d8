// Stand-in for the platform's annotated console command (rumi stubs), only as far as StatsDumpTool uses it:
// run(String[]) binds the arguments to the annotated fields and calls execute().
package com.prilavia.tools.interactive.commands;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

public abstract class AnnotatedCommand {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command {
        String keywords();

        String description();
    }

    /** A positional argument (position from 1). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument {
        int position();

        String name();

        boolean required();

        String description();
    }

    /** An option given as -shortForm value or --longForm value. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Option {
        char shortForm();

        String longForm();

        boolean required();

        String description();
    }

    public abstract void execute() throws Exception;

    /** Binds args to the annotated fields (String or File) and runs execute(); any failure is rethrown unchecked. */
    public void run(final String[] args) {
        try {
            int position = 0;
            for (int i = 0; i < args.length; i++) {
                final Field field = args[i].startsWith("-") ? option(args[i]) : argument(++position);
                if (field == null) {
                    throw new IllegalArgumentException("unknown " + (args[i].startsWith("-") ? "option '" + args[i] + "'" : "argument '" + args[i] + "'"));
                }
                if (args[i].startsWith("-") && ++i == args.length) {
                    throw new IllegalArgumentException("option '" + args[i - 1] + "' needs a value");
                }
                field.setAccessible(true);
                field.set(this, field.getType() == File.class ? new File(args[i]) : args[i]);
            }
            for (Field field : getClass().getDeclaredFields()) {
                final Argument argument = field.getAnnotation(Argument.class);
                final Option option = field.getAnnotation(Option.class);
                field.setAccessible(true);
                if ((argument != null && argument.required() || option != null && option.required()) && field.get(this) == null) {
                    throw new IllegalArgumentException("missing " + (argument != null ? "argument <" + argument.name() + ">" : "option --" + option.longForm()));
                }
            }
            execute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Field argument(final int position) {
        for (Field field : getClass().getDeclaredFields()) {
            final Argument argument = field.getAnnotation(Argument.class);
            if (argument != null && argument.position() == position) {
                return field;
            }
        }
        return null;
    }

    private Field option(final String arg) {
        for (Field field : getClass().getDeclaredFields()) {
            final Option option = field.getAnnotation(Option.class);
            if (option != null && (arg.equals("-" + option.shortForm()) || arg.equals("--" + option.longForm()))) {
                return field;
            }
        }
        return null;
    }
}
