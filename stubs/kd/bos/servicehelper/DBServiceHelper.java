/* Stand-in for the host platform's id service. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
