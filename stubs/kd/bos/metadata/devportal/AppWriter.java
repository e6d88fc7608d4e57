/* Stand-in for the host platform's app metadata writer: saves the app record into the EntityStore. */
package kd.bos.metadata.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppWriter {
    public Map<String, Object> save(AppMetadata metadata) {
        SaveServiceHelper.save(new DynamicObject[]{metadata.getApp()});
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
