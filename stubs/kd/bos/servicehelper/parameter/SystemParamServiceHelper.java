/* Stand-in for the host platform's app parameter service: parameters are bos_sysparameter records in the EntityStore, one per app, org and view type. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SystemParamServiceHelper {
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        String id = appParam.getAppId() + "/" + appParam.getOrgId() + "/" + appParam.getViewType();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "bos_sysparameter");
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
            record.set("id", id);
            record.set("data", new HashMap<String, Object>());
        }
        Map<String, Object> data = new HashMap<>((Map<String, Object>) record.get("data"));
        data.putAll(params);
        record.set("data", data);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
