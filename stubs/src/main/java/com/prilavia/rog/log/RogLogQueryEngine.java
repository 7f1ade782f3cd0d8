// Stand-in for the platform's log query engine (rumi stubs): runs RogLogQuery statements over the added repositories.
package com.prilavia.rog.log;

import com.fasterxml.jackson.databind.JsonNode;
import com.prilavia.ods.IStoreObject;
import com.prilavia.query.QueryEngine;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryRepository;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.index.IdxIndex;
import com.prilavia.util.UtlReflection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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

        @Override
        public String getCanonicalName() {
            return "Entry." + name;
        }

        @Override
        public String getFieldPath() {
            return ENTRY_FIELDS.containsKey(name.toLowerCase()) ? name : "object." + name;
        }

        @Override
        public Class<?> getRecordType() {
            return RogLogReader.Entry.class;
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
            final List<RogLogQueryRepository> named = named(alias);
            if (named.isEmpty() && !alias.equalsIgnoreCase("logs")) {
                throw new IllegalArgumentException("no log '" + alias + "' in the query engine");
            }
            for (RogLogQueryRepository repository : named) {
                for (RogLogReader.Entry entry : repository.entries()) {
                    if (query.matches(entry)) {
                        matched.add(entry);
                    }
                }
            }
        }
        return new RogLogQueryResultSet(matched, query.fields);
    }

    /** The repositories an alias in FROM or ON names: the one added under it, else all of them for "logs"; none for an unknown one. */
    private List<RogLogQueryRepository> named(final String alias) {
        return repositories.containsKey(alias) ? List.of(repositories.get(alias)) : alias.equalsIgnoreCase("logs") ? new ArrayList<>(repositories.values()) : List.of();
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
                    : value.isNumber() ? value.numberValue() : value.isBoolean() ? value.booleanValue()
                    : value.isValueNode() ? value.asText() : value.toString();
        }
        try {
            return UtlReflection.getProperty(object, name);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read '" + name + "' of " + object.getClass().getSimpleName() + ": " + e, e);
        }
    }

    public void close() {
        repositories.clear();
    }

    private static final Pattern CREATE_INDEX = Pattern.compile("CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(\\w+)\\s+ON\\s+([\\w.-]+)\\s*\\(\\s*([\\w.]+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP_INDEX = Pattern.compile("DROP\\s+INDEX\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    private Package defaultPackage;

    public Collection<RogLogQueryRepository> getRepositories() {
        return repositories.values();
    }

    public void removeRepository(final String alias) {
        repositories.remove(alias);
    }

    /** Runs {@code CREATE [UNIQUE] INDEX name ON logs|alias(field)} or {@code DROP INDEX name}. */
    public void executeStatement(final String statement) throws QueryException {
        Matcher m = CREATE_INDEX.matcher(statement.trim());
        if (m.matches()) {
            final List<RogLogQueryRepository> targets = named(m.group(3));
            if (targets.isEmpty()) {
                throw new QueryException("No log '" + m.group(3) + "' in the query engine");
            }
            final RogLogField<?> field = getField(m.group(4));
            if (!ENTRY_FIELDS.containsKey(field.getName().toLowerCase()) && targets.stream().flatMap(r -> r.entries().stream()).allMatch(e -> property(e, field.getName()) == null)) {
                throw new QueryException("No entry of " + m.group(3) + " has a field '" + field.getName() + "'");
            }
            for (RogLogQueryRepository repository : targets) {
                repository.createIndex(m.group(2), field, m.group(1) != null);
            }
            return;
        }
        m = DROP_INDEX.matcher(statement.trim());
        if (m.matches()) {
            boolean dropped = false;
            for (RogLogQueryRepository repository : repositories.values()) {
                dropped |= repository.dropIndex(m.group(1));
            }
            if (!dropped) {
                throw new QueryException("No index named '" + m.group(1) + "'");
            }
            return;
        }
        throw new QueryException("Can't run '" + statement + "': expected CREATE [UNIQUE] INDEX name ON logs|log(field) or DROP INDEX name");
    }

    /** The fields that some repository has an index on. */
    public Set<IdxField<RogLogReader.Entry, ?>> getIndexedFields() {
        final Map<String, IdxField<RogLogReader.Entry, ?>> fields = new LinkedHashMap<>();
        for (RogLogQueryRepository repository : repositories.values()) {
            for (IdxIndex<?, ?> index : repository.getIndexes()) {
                fields.putIfAbsent(index.getField().getName(), getField(index.getField().getName()));
            }
        }
        return new LinkedHashSet<>(fields.values());
    }

    /** Fills the plan of a result: served by an index on a field of a one-conjunction WHERE (estimate: its candidates), else a full scan. */
    protected RogLogQueryResultSet planned(final RogLogQuery query, final RogLogQueryResultSet results) {
        final List<RogLogQueryRepository> from = query.from.stream().flatMap(a -> named(a).stream()).distinct().collect(Collectors.toList());
        for (String field : query.conjunctFields()) {
            if (from.stream().allMatch(r -> r.getIndex(getField(field)) != null)) {
                results.plan("index on " + field, (int) from.stream().flatMap(r -> r.entries().stream()).filter(e -> query.passes(field, e)).count());
                return results;
            }
        }
        results.plan("full scan of " + from.stream().map(RogLogRepository::getName).collect(Collectors.joining(", ")), from.stream().mapToInt(r -> r.entries().size()).sum());
        return results;
    }

    /** The classes of the decoded objects of the repositories' entries. */
    protected Collection<Class<?>> types() {
        final Set<Class<?>> types = new LinkedHashSet<>();
        for (RogLogQueryRepository repository : repositories.values()) {
            for (RogLogReader.Entry entry : repository.entries()) {
                if (entry.getObject() != null) {
                    types.add(entry.getObject().getClass());
                }
            }
        }
        return types;
    }

    public void setDefaultPackage(final Package defaultPackage) {
        this.defaultPackage = defaultPackage;
    }

    public Package getDefaultPackage() {
        return defaultPackage;
    }

    /** The stand-in infers no types and resolves no static fields; these diagnostics switch nothing. */
    public void enableTypeInference(final boolean enable) {
    }

    public void enableStaticFields(final boolean enable) {
    }

    /** Indexes are only made when asked for (CREATE INDEX, createIndex), built when made, and results are held in memory: these tunings don't apply. */
    public void setAutoIndexLimit(final int limit) {
    }

    public void setFetchRatioThreshold(final Double threshold) {
    }

    public void setSortAreaInMemoryCardinality(final int cardinality) {
    }

    /** The stand-in makes no indexes of its own accord. */
    public void setDefaultIndexing(final boolean defaultIndexing) {
    }

    /** Opens the log in logFile (<dir>/<name>.log) for reading and adds it under alias. */
    public RogLogQueryRepository addTransactionLogForQuery(final File logFile, final String alias) throws IOException {
        final Properties props = new Properties();
        props.setProperty("storeRoot", logFile.getAbsoluteFile().getParent());
        props.setProperty("logMode", "r");
        final RogLog log = RogLogFactory.createLog(logFile.getName().substring(0, logFile.getName().length() - 4), props);
        log.open();
        final RogLogQueryRepository repository = log.asRepository();
        repository.open();
        addRepository(repository, alias);
        return repository;
    }

    /** Indexes are built when made (as under FLUSH_ON_CREATE), whatever the policy. */
    public void setBackgroundIndexingPolicy(final QueryEngine.BackgroundIndexingPolicy policy) {
    }

    /** Gives every repository an index on field named after it, built at once, as CREATE INDEX does. */
    public void createIndex(final RogLogField<?> field, final boolean unique) {
        for (RogLogQueryRepository repository : repositories.values()) {
            repository.createIndex(field.getName(), field, unique);
        }
    }
}
