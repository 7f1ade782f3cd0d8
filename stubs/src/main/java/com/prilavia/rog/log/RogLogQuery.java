// Stand-in for the platform's log query (rumi stubs): the parsed statement and its evaluator.
package com.prilavia.rog.log;

import com.prilavia.util.UtlDataTypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code SELECT * | f1, f2 FROM logs | alias[, alias] [WHERE c {AND|OR c}]}, c being {@code f op literal} (op one of
 * = != <> < <= > >=) or {@code f BETWEEN a AND b} (inclusive). AND binds before OR; keywords are in any case; a
 * literal is 'quoted' ('' for a quote) or a bare word. A timestamp literal reads through UtlDataTypes.parseAsDate.
 */
public final class RogLogQuery {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<=|>=|<>|!=|[=<>,*]|[^\\s,=<>!'*]+)");

    /** One comparison of a field with one literal, or two for BETWEEN. */
    private static final class Condition {
        final RogLogQueryEngine.RogLogField<?> field;
        final String op;
        final Object low, high;

        Condition(final RogLogQueryEngine.RogLogField<?> field, final String op, final String low, final String high) {
            this.field = field;
            this.op = op;
            this.low = coerce(field.getFieldType(), low);
            this.high = high == null ? null : coerce(field.getFieldType(), high);
        }

        boolean test(final RogLogReader.Entry entry) {
            final Object value = field.getValue(entry);
            if (value == null) {
                return false;
            }
            final int c = compare(value, low);
            switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return c >= 0 && compare(value, high) <= 0;
            }
        }
    }

    final String text;
    final List<RogLogQueryEngine.RogLogField<?>> fields = new ArrayList<>();
    final List<String> from = new ArrayList<>();
    /** Alternatives (OR) of conjunctions (AND); none means every entry. */
    private final List<List<Condition>> where = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();
    private int next;

    RogLogQuery(final RogLogQueryEngine engine, final String text) {
        this.text = text;
        final Matcher m = TOKEN.matcher(text);
        for (int at = 0; !text.substring(at).isBlank(); at = m.end()) {
            if (!m.region(at, text.length()).lookingAt()) {
                throw new IllegalArgumentException("bad query '" + text + "' at '" + text.substring(at).trim() + "'");
            }
            tokens.add(m.group(1));
        }
        expect("SELECT");
        if (accept("*")) {
            fields.addAll(RogLogQueryEngine.ENTRY_FIELDS.values());
        } else {
            do {
                fields.add(engine.getField(word("a field name")));
            } while (accept(","));
        }
        expect("FROM");
        do {
            from.add(word("a log name"));
        } while (accept(","));
        if (accept("WHERE")) {
            List<Condition> all = new ArrayList<>();
            where.add(all);
            do {
                final RogLogQueryEngine.RogLogField<?> field = engine.getField(word("a field name"));
                if (accept("BETWEEN")) {
                    final String low = literal();
                    expect("AND");
                    all.add(new Condition(field, "BETWEEN", low, literal()));
                } else {
                    final String op = word("an operator");
                    if (!op.matches("=|!=|<>|<|<=|>|>=")) {
                        throw error("an operator");
                    }
                    all.add(new Condition(field, op, literal(), null));
                }
                if (accept("OR")) {
                    where.add(all = new ArrayList<>());
                } else if (!accept("AND")) {
                    break;
                }
            } while (true);
        }
        if (next < tokens.size()) {
            throw error("the end");
        }
    }

    boolean matches(final RogLogReader.Entry entry) {
        return where.isEmpty() || where.stream().anyMatch(all -> all.stream().allMatch(c -> c.test(entry)));
    }

    private boolean accept(final String keyword) {
        if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(keyword)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(final String keyword) {
        if (!accept(keyword)) {
            throw error(keyword);
        }
    }

    private String word(final String what) {
        if (next >= tokens.size()) {
            throw error(what);
        }
        return tokens.get(next++);
    }

    private String literal() {
        final String token = word("a value");
        return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
    }

    private IllegalArgumentException error(final String expected) {
        return new IllegalArgumentException("bad query '" + text + "': expected " + expected + " at "
                + (next < tokens.size() ? "'" + tokens.get(next) + "'" : "the end"));
    }

    /** A literal as a value of the given class where that matters for comparing (dates, booleans). */
    private static Object coerce(final Class<?> type, final String literal) {
        if (Date.class.isAssignableFrom(type)) {
            return UtlDataTypes.parseAsDate(literal);
        }
        return type == Boolean.class ? Boolean.valueOf(literal) : literal;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(final Object value, final Object literal) {
        final Object other = literal instanceof String ? coerce(value.getClass(), (String) literal) : literal;
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(other.toString().trim()));
        }
        if (value instanceof Date || value instanceof Boolean) {
            return ((Comparable) value).compareTo(other);
        }
        return value.toString().compareTo(other.toString());
    }

    /** The fields the WHERE clause compares when it is a single conjunction (what an index could serve). */
    List<String> conjunctFields() {
        final List<String> names = new ArrayList<>();
        if (where.size() == 1) {
            where.get(0).forEach(c -> names.add(c.field.getName()));
        }
        return names;
    }

    /** Whether an entry passes the conditions on one field of a single-conjunction WHERE. */
    boolean passes(final String field, final RogLogReader.Entry entry) {
        return where.get(0).stream().filter(c -> c.field.getName().equals(field)).allMatch(c -> c.test(entry));
    }
}
