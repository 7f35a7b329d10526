/*
 * Stand-in for the platform's data entity row: field values by name, references held as ids and
 * resolved through the in-memory store (MemoryStore), paths such as "report.id" followed.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    final String entityName;
    final Map<String, Object> values;

    public DynamicObject(String entityName) {
        this(entityName, new HashMap<>());
    }

    DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = values;
    }

    /** A value by field name or by a path through references. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** The referenced row, an object with just the id when none is stored, or null when empty. */
    public DynamicObject getDynamicObject(String name) {
        Object id = get(name);
        if (id == null || "".equals(id)) {
            return null;
        }
        String refEntity = MemoryStore.refEntity(entityName, name);
        DynamicObject ref = MemoryStore.find(refEntity, id);
        if (ref == null) {
            ref = new DynamicObject(refEntity);
            ref.set("id", id);
        }
        return ref;
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof OrmLocaleValue ? (OrmLocaleValue) value : new OrmLocaleValue(value.toString());
    }
}
