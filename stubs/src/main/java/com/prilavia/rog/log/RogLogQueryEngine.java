// Stand-in for the platform's log query engine (rumi stubs): runs RogLogQuery statements over the added repositories.
package com.prilavia.rog.log;

import com.fasterxml.jackson.databind.JsonNode;
import com.prilavia.ods.IStoreObject;
import com.prilavia.query.QueryRepository;
import com.prilavia.query.index.IdxField;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RogLogQueryEngine {

    /** A queryable field of a log entry: one of the entry's own, or a bean property of its object. */
    public static final class RogLogField<T> implements IdxField<RogLogReader.Entry, T> {
        private final String name;
        private final Class<?> type;
        private final Function<RogLogReader.Entry, T> getter;

        RogLogField(final String name, final Class<?> type, final Function<RogLogReader.Entry, T> getter) {
            this.name = name;
            this.type = type;
            this.getter = getter;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The value's class; Object for a bean property, whose class depends on the entry. */
        @Override
        public Class<?> getFieldType() {
            return type;
        }

        @Override
        public T getValue(final RogLogReader.Entry entry) {
            return getter.apply(entry);
        }
    }

    /** The entries' own fields, in the order SELECT * gives them. */
    static final Map<String, RogLogField<?>> ENTRY_FIELDS = new LinkedHashMap<>();

    static {
        for (RogLogField<?> field : List.of(
                new RogLogField<>("timestamp", Date.class, e -> new Date(e.getTimestamp())),
                new RogLogField<>("transactionId", Long.class, RogLogReader.Entry::getTransactionId),
                new RogLogField<>("simpleClassName", String.class, RogLogReader.Entry::getSimpleClassName),
                new RogLogField<>("entryType", RogLogReader.Entry.Type.class, RogLogReader.Entry::getEntryType))) {
            ENTRY_FIELDS.put(field.getName().toLowerCase(), field);
        }
    }

    private final Map<String, RogLogQueryRepository> repositories = new LinkedHashMap<>();

    /** The stand-in never builds indexes on its own; queries scan the loaded entries. */
    public void setAutoIndexing(final boolean autoIndexing) {
    }

    /** Adds an open repository (one a RogLog's asRepository gave) under alias; "logs" in FROM names them all. */
    public void addRepository(final QueryRepository<Long, RogLogReader.Entry> repository, final String alias) {
        repositories.put(alias, (RogLogQueryRepository) repository);
    }

    /** Parses a statement; see RogLogQuery for the grammar. */
    public RogLogQuery createQuery(final String statement) {
        return new RogLogQuery(this, statement);
    }

    public RogLogQueryResultSet execute(final String statement) {
        return execute(createQuery(statement));
    }

    public RogLogQueryResultSet execute(final RogLogQuery query) {
        final List<RogLogReader.Entry> matched = new ArrayList<>();
        for (String alias : query.from) {
            final RogLogQueryRepository named = repositories.get(alias);
            if (named == null && !alias.equalsIgnoreCase("logs")) {
                throw new IllegalArgumentException("no log '" + alias + "' in the query engine");
            }
            for (RogLogQueryRepository repository : named != null ? List.of(named) : repositories.values()) {
                for (RogLogReader.Entry entry : repository.entries()) {
                    if (query.matches(entry)) {
                        matched.add(entry);
                    }
                }
            }
        }
        return new RogLogQueryResultSet(matched, query.fields);
    }

    /** The entry field of that name (any case), else the bean property of that name of each entry's object. */
    @SuppressWarnings("unchecked")
    public <T> RogLogField<T> getField(final String name) {
        final RogLogField<?> field = ENTRY_FIELDS.get(name.toLowerCase());
        return (RogLogField<T>) (field != null ? field : new RogLogField<>(name, Object.class, e -> property(e, name)));
    }

    /**
     * A bean property of an entry's object (getName/isName); for an entry whose object no factory decodes, the
     * field of that name in its JSON. Null when absent.
     */
    static Object property(final RogLogReader.Entry entry, final String name) {
        final IStoreObject object = entry.getObject();
        if (object == null) {
            final JsonNode value = entry.obj == null ? null : entry.obj.get(name);
            return value == null || value.isNull() ? null
                    : value.isNumber() ? value.numberValue() : value.isBoolean() ? (Object) value.booleanValue()
                    : value.isValueNode() ? value.asText() : value.toString();
        }
        final String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                return object.getClass().getMethod(prefix + capitalized).invoke(object);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read '" + name + "' of " + object.getClass().getSimpleName() + ": " + e, e);
            }
        }
        return null;
    }

    public void close() {
        repositories.clear();
    }
}
