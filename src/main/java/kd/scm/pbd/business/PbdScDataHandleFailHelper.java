/*
 * Marks as failed every running data handling result whose handle number appears in a
 * comma-separated config value, with a fixed message; PurDataHandleServiceHelper reruns only
 * failed rows, so such rows become retryable.
 */
package kd.scm.pbd.business;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Forces stuck data handling results into the failed state. */
public class PbdScDataHandleFailHelper {

    /** The config value lists data handling numbers (comma-separated); their running results become failed. */
    public static void forceUpdateFail(String configValue) {
        // A null or blank value loads and saves nothing.
        if (configValue == null || configValue.isBlank()) {
            return;
        }
        // Pieces are trimmed and gathered into a set, so " H1, H1 ,H2" gives {H1, H2}.
        Set<String> numbers = Arrays.stream(configValue.split(",")).map(String::trim).collect(Collectors.toSet());
        QFilter filter = new QFilter("handlenumber", "in", numbers).and("status", "=", PurDataHandleServiceHelper.RUNNING);
        DynamicObject[] results = BusinessDataServiceHelper.load(PurDataHandleServiceHelper.RESULT_ENTITY, "id,status,message",
                new QFilter[] {filter});
        // All matches are changed in memory and saved in one call.
        for (DynamicObject result : results) {
            result.set("status", PurDataHandleServiceHelper.FAILED);
            result.set("message", ResManager.loadKDString("强制更新为失败。", "PbdScDataHandleFailHelper_0", "scm-pbd-mservice"));
        }
        SaveServiceHelper.save(results);
    }
}
