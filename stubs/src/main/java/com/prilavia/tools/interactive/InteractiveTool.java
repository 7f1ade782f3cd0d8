// Stand-in for the platform's console framework (com.prilavia.tools.interactive): a prompt on stdin or a script
// file, commands matched by keyword, config properties bound to annotated fields, and the help, set and exit
// built-ins.
package com.prilavia.tools.interactive;

import com.prilavia.tools.interactive.commands.AnnotatedCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InteractiveTool {
    public interface PropertyParser {
        Object parse(String value, String defaultValue) throws IllegalArgumentException;
    }

    public interface PropertyChangeHandler {
        void onPropertyChange(String property, Object value);
    }

    /** Parses on/off/true/false; a null value falls back to the default. */
    public static class BooleanPropertyParser implements PropertyParser {
        public Boolean parse(String value, String defaultValue) throws IllegalArgumentException {
            final String v = value != null ? value : defaultValue;
            if (v == null) {
                return null;
            }
            if (v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true")) {
                return true;
            }
            if (v.equalsIgnoreCase("off") || v.equalsIgnoreCase("false")) {
                return false;
            }
            throw new IllegalArgumentException("Expected on, off, true or false, not '" + v + "'");
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigProperty {
        String name();
        String defaultValue() default AnnotatedCommand.NONE;
        String[] validOptions() default {};
        Class<? extends PropertyParser> parser() default PropertyParser.class;
        String description() default "";
    }

    private static InteractiveTool current;

    /** The built-in commands' usage and description, for 'help' and 'help COMMAND'. */
    private static final String[][] BUILT_INS = {{"set [property [value]]", "Shows or sets a config property"}, {"help [command]", "Shows this help"},
        {"exit|quit", "Leaves the tool"}};

    private final String name;
    private final List<AnnotatedCommand> commands = new ArrayList<AnnotatedCommand>();
    private final Map<String, Object[]> properties = new LinkedHashMap<String, Object[]>();
    private final Map<String, List<PropertyChangeHandler>> handlers = new LinkedHashMap<String, List<PropertyChangeHandler>>();
    private final List<Runnable> closeHooks = new ArrayList<Runnable>();
    private final List<Runnable> preCommandLoopTasks = new ArrayList<Runnable>();
    private String prompt;
    private boolean interactive;
    private boolean exit;
    private volatile AnnotatedCommand running;

    public InteractiveTool(String name, Object config, Object productInfo) {
        this.name = name + (productInfo != null ? " (" + productInfo + ")" : "");
        current = this;
    }

    /** The tool last made, which commands made with plain 'new' print through. */
    public static InteractiveTool current() {
        if (current == null) {
            current = new InteractiveTool("console", null, null);
        }
        return current;
    }

    /**
     * Makes an instance of every @Command inner class of host and binds host's @ConfigProperty fields, giving each
     * its default value.
     */
    public void registerAnnotatedCommands(Object host) throws Exception {
        for (Class<?> c : host.getClass().getDeclaredClasses()) {
            if (c.isAnnotationPresent(AnnotatedCommand.Command.class) && AnnotatedCommand.class.isAssignableFrom(c)) {
                final Constructor<?> ctor = c.getDeclaredConstructor(host.getClass());
                ctor.setAccessible(true);
                commands.add((AnnotatedCommand) ctor.newInstance(host));
            }
        }
        for (Field f : host.getClass().getDeclaredFields()) {
            final ConfigProperty p = f.getAnnotation(ConfigProperty.class);
            if (p != null) {
                f.setAccessible(true);
                properties.put(p.name(), new Object[] {host, f});
                if (!p.defaultValue().equals(AnnotatedCommand.NONE)) {
                    f.set(host, parseProperty(p, f, p.defaultValue()));
                }
            }
        }
    }

    public void addCloseHook(Runnable hook) {
        closeHooks.add(hook);
    }

    public void addPreCommandLoopTask(Runnable task) {
        preCommandLoopTasks.add(task);
    }

    public void addConfigPropertyChangeHandler(String property, PropertyChangeHandler handler) {
        handlers.computeIfAbsent(property, k -> new ArrayList<PropertyChangeHandler>()).add(handler);
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public PrintStream out() {
        return System.out;
    }

    public void info(String message) {
        System.out.println(message);
    }

    public void warn(String message) {
        System.out.println(message);
    }

    public void error(String message) {
        System.err.println(message);
    }

    public void error(String message, Throwable cause) {
        System.err.println(message);
    }

    /** Runs the prompt on stdin until 'exit' or the end of input; Ctrl-C interrupts the running command, or ends the tool. */
    public void run() throws Exception {
        interactive = true;
        info(name + ". Type 'help' for commands.");
        final Thread thread = Thread.currentThread();
        sun.misc.Signal.handle(new sun.misc.Signal("INT"), signal -> {
            final AnnotatedCommand command = running;
            if (command != null && command.interruptable()) {
                command.interrupt(thread);
            } else {
                System.exit(130);
            }
        });
        loop(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Runs the commands of a script file, one a line. */
    public void run(File script) throws Exception {
        interactive = false;
        try (BufferedReader in = new BufferedReader(new FileReader(script))) {
            loop(in);
        }
    }

    private void loop(BufferedReader in) throws Exception {
        for (Runnable task : preCommandLoopTasks) {
            task.run();
        }
        try {
            String line;
            while (!exit) {
                if (interactive) {
                    System.out.print((prompt != null ? prompt : "") + "> ");
                    System.out.flush();
                }
                if ((line = in.readLine()) == null) {
                    break;
                }
                executeCommand(line, !interactive);
            }
        } finally {
            for (Runnable hook : closeHooks) {
                hook.run();
            }
        }
    }

    public boolean executeCommand(String line) {
        return executeCommand(line, false);
    }

    /** Runs one command line (echoed first when echo is set); false when it failed. */
    public boolean executeCommand(String line, boolean echo) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        if (echo) {
            info("> " + line);
        }
        final List<String> tokens = tokenize(line);
        final String keyword = tokens.remove(0);
        try {
            if (keyword.equals("exit") || keyword.equals("quit")) {
                exit = true;
            } else if (keyword.equals("help")) {
                help(tokens.isEmpty() ? null : tokens.get(0));
            } else if (keyword.equals("set")) {
                set(tokens);
            } else {
                final AnnotatedCommand command = find(keyword);
                if (command == null) {
                    throw new IllegalArgumentException("Unknown command '" + keyword + "'. Type 'help' for commands.");
                }
                if (tokens.contains("--help")) {
                    info(command.usage());
                    return true;
                }
                final boolean raw = command.getCommand().preserveArgumentQuotes();
                command.bind(raw ? new ArrayList<String>() : tokens, raw ? line.substring(keyword.length()).trim() : null);
                running = command;
                try {
                    command.execute();
                } finally {
                    running = null;
                }
            }
            return true;
        } catch (Throwable e) {
            error("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()), e);
            return false;
        }
    }

    /** Lists the commands whose keywords contain filter (all when null), hidden ones left out. */
    public void listCommands(String filter) {
        for (AnnotatedCommand command : commands) {
            final AnnotatedCommand.Command c = command.getCommand();
            final String keywords = String.join("|", c.keywords());
            if (!c.hidden() && (filter == null || keywords.contains(filter))) {
                info(String.format("%-30s %s", keywords, c.description()));
            }
        }
    }

    private void help(String keyword) {
        if (keyword == null) {
            info("Commands ('help <command>' for details):");
            listCommands(null);
            for (String[] builtIn : BUILT_INS) {
                info(String.format("%-30s %s", builtIn[0], builtIn[1]));
            }
        } else if (find(keyword) != null) {
            info(find(keyword).usage());
        } else {
            for (String[] builtIn : BUILT_INS) {
                if (Arrays.asList(builtIn[0].split("[ |]")).contains(keyword)) {
                    info(builtIn[0] + "\n" + builtIn[1]);
                    return;
                }
            }
            throw new IllegalArgumentException("Unknown command '" + keyword + "'");
        }
    }

    private void set(List<String> tokens) throws Exception {
        if (tokens.isEmpty()) {
            for (String p : properties.keySet()) {
                info(p + "=" + get(p));
            }
            return;
        }
        final String property = tokens.get(0);
        final Object[] target = properties.get(property);
        if (target == null) {
            throw new IllegalArgumentException("Unknown property '" + property + "', one of " + properties.keySet());
        }
        final Field f = (Field) target[1];
        final ConfigProperty p = f.getAnnotation(ConfigProperty.class);
        if (tokens.size() == 1) {
            info(property + "=" + get(property) + "  (" + p.description() + ")");
            return;
        }
        final String text = String.join(" ", tokens.subList(1, tokens.size()));
        AnnotatedCommand.check(text, p.validOptions(), property);
        final Object value = parseProperty(p, f, text);
        f.set(target[0], value);
        info(property + "=" + value);
        for (PropertyChangeHandler handler : handlers.getOrDefault(property, new ArrayList<PropertyChangeHandler>())) {
            handler.onPropertyChange(property, value);
        }
    }

    private Object get(String property) throws IllegalAccessException {
        final Object[] target = properties.get(property);
        return ((Field) target[1]).get(target[0]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parseProperty(ConfigProperty p, Field f, String text) throws Exception {
        final String dflt = p.defaultValue().equals(AnnotatedCommand.NONE) ? null : p.defaultValue();
        if (p.parser() != PropertyParser.class) {
            final Constructor<? extends PropertyParser> ctor = p.parser().getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance().parse(text, dflt);
        }
        final Class<?> type = f.getType();
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("Invalid value '" + text + "'");
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return new BooleanPropertyParser().parse(text, dflt);
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        }
        return text;
    }

    private AnnotatedCommand find(String keyword) {
        for (AnnotatedCommand command : commands) {
            if (Arrays.asList(command.getCommand().keywords()).contains(keyword)) {
                return command;
            }
        }
        return null;
    }

    /** Splits a line at blanks; double or single quotes group words and are dropped. */
    private static List<String> tokenize(String line) {
        final List<String> tokens = new ArrayList<String>();
        StringBuilder sb = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    sb.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                sb = sb == null ? new StringBuilder() : sb;
            } else if (Character.isWhitespace(c)) {
                if (sb != null) {
                    tokens.add(sb.toString());
                    sb = null;
                }
            } else {
                sb = sb == null ? new StringBuilder() : sb;
                sb.append(c);
            }
        }
        if (sb != null) {
            tokens.add(sb.toString());
        }
        return tokens;
    }
}
