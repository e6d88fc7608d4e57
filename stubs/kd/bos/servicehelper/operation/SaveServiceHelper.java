/* Stand-in for the host platform's save service: gives new records and their new entry rows an id and keeps them in the EntityStore. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.EntityStore;

public final class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            EntityStore.save(object);
        }
        return objects;
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
            object.set("id", DB.genGlobalLongId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
