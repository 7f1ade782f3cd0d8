// Stand-in for the platform's console framework (com.prilavia.tools.interactive.commands): a command whose
// options and arguments are annotated fields, bound from a command line (or run(String[]), as StatsDumpTool uses it)
// and reset to their defaults on every call.
package com.prilavia.tools.interactive.commands;

import com.prilavia.tools.interactive.InteractiveTool;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AnnotatedCommand {
    /** Marks an annotation default that was not given. */
    public static final String NONE = "\u0000";

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command {
        String[] keywords();
        String description() default "";
        boolean hidden() default false;
        boolean parseOptions() default true;
        boolean preserveArgumentQuotes() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Option {
        char shortForm();
        String longForm() default "";
        boolean required() default false;
        String defaultValue() default NONE;
        String[] validOptions() default {};
        String description() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument {
        int position();
        String name();
        boolean required() default true;
        String defaultValue() default NONE;
        String[] validOptions() default {};
        String description() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RemainingArgs {
        String name();
        boolean required() default false;
        String description() default "";
    }

    public abstract void execute() throws Exception;

    public void interrupt(Thread commandThread) {
    }

    public boolean interruptable() {
        return true;
    }

    protected InteractiveTool console() {
        return InteractiveTool.current();
    }

    protected void error(String message, Throwable cause) {
        console().error(message, cause);
    }

    /** Binds args (a command line without its keyword) to the fields and runs execute(). */
    public void run(String[] args) {
        try {
            bind(Arrays.asList(args), null);
            execute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public final Command getCommand() {
        return getClass().getAnnotation(Command.class);
    }

    /**
     * Resets every option and argument field to its default, then binds the tokens: options (unless the command
     * parses none), then arguments by position, then the rest. A raw rest, when given, goes to the remaining-args
     * field as it is.
     */
    public final void bind(List<String> tokens, String rawRest) throws Exception {
        final List<Field> fields = fields();
        final List<String> positional = new ArrayList<String>();
        for (Field f : fields) {
            final Option o = f.getAnnotation(Option.class);
            final Argument a = f.getAnnotation(Argument.class);
            final RemainingArgs r = f.getAnnotation(RemainingArgs.class);
            if (r != null) {
                f.set(this, f.getType() == String.class ? null : new String[0]);
            } else {
                f.set(this, convert(f, o != null ? o.defaultValue() : a.defaultValue()));
            }
        }
        final Command command = getCommand();
        final boolean parseOptions = command == null || command.parseOptions();
        for (int i = 0; i < tokens.size(); i++) {
            final String t = tokens.get(i);
            if (!parseOptions || !t.startsWith("-") || t.length() < 2 || Character.isDigit(t.charAt(1))) {
                positional.add(t);
                continue;
            }
            final Field f = option(fields, t);
            if (f == null) {
                throw new IllegalArgumentException("Unknown option '" + t + "'");
            }
            if (f.getType() == boolean.class) {
                f.set(this, true);
            } else if (i + 1 >= tokens.size()) {
                throw new IllegalArgumentException("Option '" + t + "' needs a value");
            } else {
                final String value = tokens.get(++i);
                check(value, f.getAnnotation(Option.class).validOptions(), t);
                f.set(this, convert(f, value));
            }
        }
        int used = 0;
        for (Field f : fields) {
            final Argument a = f.getAnnotation(Argument.class);
            if (a == null) {
                continue;
            }
            if (a.position() <= positional.size()) {
                final String value = positional.get(a.position() - 1);
                check(value, a.validOptions(), a.name());
                f.set(this, convert(f, value));
                used = Math.max(used, a.position());
            } else if (a.required()) {
                throw new IllegalArgumentException("Missing argument '" + a.name() + "'");
            }
        }
        for (Field f : fields) {
            final Option o = f.getAnnotation(Option.class);
            if (o != null && o.required() && f.get(this) == null) {
                throw new IllegalArgumentException("Missing option '-" + o.shortForm() + "'");
            }
            final RemainingArgs r = f.getAnnotation(RemainingArgs.class);
            if (r == null) {
                continue;
            }
            final List<String> rest = positional.subList(Math.min(used, positional.size()), positional.size());
            used = positional.size();
            if (r.required() && rest.isEmpty() && rawRest == null) {
                throw new IllegalArgumentException("Missing argument '" + r.name() + "'");
            }
            if (f.getType() == String.class) {
                f.set(this, rawRest != null ? rawRest : rest.isEmpty() ? null : String.join(" ", rest));
            } else {
                f.set(this, rest.toArray(new String[0]));
            }
        }
        if (used < positional.size()) {
            throw new IllegalArgumentException("Unexpected argument '" + positional.get(used) + "'");
        }
    }

    /** The usage text of this command, for 'help COMMAND'. */
    public final String usage() {
        final Command command = getCommand();
        final StringBuilder sb = new StringBuilder(String.join("|", command.keywords()));
        final StringBuilder details = new StringBuilder();
        for (Field f : fields()) {
            final Option o = f.getAnnotation(Option.class);
            final Argument a = f.getAnnotation(Argument.class);
            final RemainingArgs r = f.getAnnotation(RemainingArgs.class);
            if (o != null) {
                final String v = f.getType() == boolean.class ? "" : " <" + f.getName() + ">";
                sb.append(" [-").append(o.shortForm()).append(v).append(']');
                details.append("\n  -").append(o.shortForm()).append(", --").append(o.longForm()).append(v).append(": ").append(o.description());
            } else {
                final String name = a != null ? a.name() : r.name() + "...";
                final boolean required = a != null ? a.required() : r.required();
                sb.append(required ? " <" + name + ">" : " [" + name + "]");
                details.append("\n  ").append(name).append(": ").append(a != null ? a.description() : r.description());
            }
        }
        return sb.append("\n").append(command.description()).append(details).toString();
    }

    private List<Field> fields() {
        final List<Field> fields = new ArrayList<Field>();
        for (Field f : getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(Option.class) || f.isAnnotationPresent(Argument.class) || f.isAnnotationPresent(RemainingArgs.class)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static Field option(List<Field> fields, String token) {
        for (Field f : fields) {
            final Option o = f.getAnnotation(Option.class);
            if (o != null && (token.equals("-" + o.shortForm()) || token.equals("--" + o.longForm()))) {
                return f;
            }
        }
        return null;
    }

    /** Refuses a value that is none of validOptions (any case), when there are any; InteractiveTool's 'set' checks with it too. */
    public static void check(String value, String[] validOptions, String name) {
        if (validOptions.length == 0) {
            return;
        }
        for (String valid : validOptions) {
            if (valid.equalsIgnoreCase(value)) {
                return;
            }
        }
        throw new IllegalArgumentException("Invalid value '" + value + "' for " + name + ", expected one of " + Arrays.toString(validOptions));
    }

    private static Object convert(Field f, String value) {
        final Class<?> type = f.getType();
        if (value.equals(NONE)) {
            value = null;
        }
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class) {
            return value == null ? 0 : Integer.parseInt(value);
        } else if (type == long.class) {
            return value == null ? 0L : Long.parseLong(value);
        } else if (type == float.class) {
            return value == null ? 0f : Float.parseFloat(value);
        } else if (value == null) {
            return null;
        } else if (type == File.class) {
            return new File(value);
        }
        return value;
    }
}
