/*
 * Stand-in for the host platform's business data: an in-memory store of the records of each
 * entity, keyed by the text of their id. Records are copied in and out, entry rows included.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, Map<String, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> FIELDS = new ConcurrentHashMap<>();

    /** Declares fields of an entity, so that a new record answers containsProperty for them. */
    public static void defineFields(String entityName, String... fields) {
        FIELDS.computeIfAbsent(entityName, k -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(fields));
    }

    public static Set<String> fields(String entityName) {
        return FIELDS.getOrDefault(entityName, Collections.emptySet());
    }

    public static void clear() {
        DATA.clear();
        FIELDS.clear();
    }

    public static void save(DynamicObject object) {
        defineFields(object.getEntityName(), object.getValues().keySet().toArray(new String[0]));
        DATA.computeIfAbsent(object.getEntityName(), k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(String.valueOf(object.getPkValue()), copy(object));
    }

    static DynamicObject get(String entityName, Object pk) {
        DynamicObject found = DATA.getOrDefault(entityName, Collections.emptyMap()).get(String.valueOf(pk));
        return found == null ? null : copy(found);
    }

    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<String, DynamicObject> records = DATA.getOrDefault(entityName, Collections.emptyMap());
        synchronized (records) {
            for (DynamicObject record : records.values()) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record))) {
                    result.add(copy(record));
                }
            }
        }
        return result;
    }

    /** Selected fields of one record as flat properties; a referenced object gives its id. */
    static DynamicObject select(DynamicObject record, String selectFields) {
        DynamicObject row = new DynamicObject(record.getEntityName());
        Set<String> names = new HashSet<>();
        for (String field : selectFields.split(",")) {
            String name = field.trim();
            if (!name.isEmpty() && names.add(name)) {
                Object value = record.get(name);
                row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return row;
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getEntityName());
        source.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(r -> rows.add(copy(r)));
            } else {
                target.set(name, value);
            }
        });
        return target;
    }
}
