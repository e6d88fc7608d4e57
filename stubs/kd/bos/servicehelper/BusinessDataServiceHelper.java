/* Stand-in for the host platform's business data service over the in-memory EntityStore. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Loads whole records; the platform loads only selectFields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
