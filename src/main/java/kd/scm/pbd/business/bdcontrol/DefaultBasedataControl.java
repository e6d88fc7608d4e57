package kd.scm.pbd.business.bdcontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The module's control handler. The scheme's condition (filtergridtext_tag) is JSON {field: value}; a bill
 * meeting every pair is controlled. A blank condition controls every bill.
 */
public class DefaultBasedataControl implements IBasedataControl {

    /** Each controlled bill of objcol gets the scheme's controlmode and tooltips, keyed by its id. */
    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Map<String, Object>> process(DynamicObject scheme, String billname, Set billidSet,
            DynamicObjectCollection objcol) {
        Map<String, Map<String, Object>> results = new HashMap<>();
        String condition = scheme.getString("filtergridtext_tag");
        Map<String, Object> pairs = condition == null || condition.isBlank() ? Map.of() : JSON.parseObject(condition);
        for (DynamicObject bill : objcol) {
            boolean controlled = pairs.entrySet().stream()
                    .allMatch(p -> String.valueOf(p.getValue()).equals(bill.getString(p.getKey())));
            if (controlled) {
                Map<String, Object> control = new HashMap<>();
                control.put("controlmode", scheme.get("controlmode"));
                control.put("tooltips", scheme.get("tooltips"));
                results.put(String.valueOf(bill.getPkValue()), control);
            }
        }
        return results;
    }
}
