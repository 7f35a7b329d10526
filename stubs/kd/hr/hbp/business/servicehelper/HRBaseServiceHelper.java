/*
 * Stand-in for the HR base's entity helper: reads and writes one entity's rows in the in-memory
 * store (MemoryStore). The field lists are not needed there, since each row comes back whole.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject queryOriginalOne(String fields, Object id) {
        return loadSingle(id);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return new DynamicObjectCollection(MemoryStore.select(entityName, filters));
    }

    /** orderBy is "field asc" or "field desc". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(dy -> (Comparable) dy.get(order[0]),
            Comparator.nullsFirst(Comparator.naturalOrder()));
        if (order.length > 1 && "desc".equalsIgnoreCase(order[1])) {
            comparator = comparator.reversed();
        }
        List<DynamicObject> rows = MemoryStore.select(entityName, filters);
        rows.sort(comparator);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object id) {
        return MemoryStore.find(entityName, id);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return MemoryStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object id) {
        return loadSingle(id) != null;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject saveOne(DynamicObject dy) {
        MemoryStore.save(dy);
        return dy;
    }

    public void delete(Object[] ids) {
        MemoryStore.delete(entityName, ids);
    }
}
