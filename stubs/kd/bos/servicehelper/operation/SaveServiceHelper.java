/* Stand-in for the host platform's save service: gives new records an id and keeps them in the EntityStore. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.EntityStore;

public final class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object pk = object.getPkValue();
            if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
                object.set("id", DB.genGlobalLongId());
            }
            EntityStore.save(object);
        }
        return objects;
    }
}
