/*
 * Stand-in for the platform's database: one in-memory store for the whole JVM, shared by every
 * helper. Rows are kept per entity in saving order; a new row gets an id when it is first saved.
 * Which entity a reference field points at is read from the schema entity-refs.properties.
 */
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);
    private static final Properties REFS = new Properties();

    static {
        try (InputStream in = MemoryStore.class.getResourceAsStream("/entity-refs.properties")) {
            if (in != null) {
                REFS.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MemoryStore() {
    }

    static String refEntity(String entityName, String field) {
        return REFS.getProperty(entityName + "." + field, field);
    }

    private static Map<String, Map<String, Object>> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject find(String entityName, Object id) {
        Map<String, Object> row = table(entityName).get(String.valueOf(id));
        return row == null ? null : new DynamicObject(entityName, new HashMap<>(row));
    }

    /** The rows that every filter matches, as copies. */
    public static synchronized List<DynamicObject> select(String entityName, QFilter[] filters) {
        return table(entityName).values().stream()
            .map(row -> new DynamicObject(entityName, new HashMap<>(row)))
            .filter(dy -> List.of(filters).stream().allMatch(filter -> filter.test(dy::get)))
            .collect(Collectors.toList());
    }

    public static synchronized void save(DynamicObject dy) {
        if (dy.getLong("id") == 0L) {
            dy.set("id", NEXT_ID.incrementAndGet());
        }
        table(dy.entityName).put(dy.getString("id"), new HashMap<>(dy.values));
    }

    public static synchronized void delete(String entityName, Object[] ids) {
        for (Object id : ids) {
            table(entityName).remove(String.valueOf(id));
        }
    }
}
