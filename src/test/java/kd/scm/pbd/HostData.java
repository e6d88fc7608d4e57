/*
 * rec builds an unsaved record, save persists one and returns it so calls can nest, and row adds
 * an entry row to a parent record.
 */
package kd.scm.pbd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data for the host stand-in: records from name/value pairs, saved into its store. */
public final class HostData {

    public static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(entity);
        // kv must hold an even number of items, with a String at each even index.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static DynamicObject save(String entity, Object... kv) {
        return save(rec(entity, kv));
    }

    public static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        DynamicObject r = o.getDynamicObjectCollection(entry).addNew();
        // The pairs are first gathered on a record named after the entry, then copied one value at
        // a time onto the new row.
        rec(entry, kv).getValues().forEach(r::set);
        return r;
    }
}
