package kd.scm.pbd.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.common.entity.ParseFieldMapping;

/**
 * Applies a standard result to the business object.
 */
public class PbdServiceHandlerHelper {

    /** Rule (B): the business object's target fields and entry rows take the standard values (callbacks, "D", add rows); the answer is success. */
    public static Map<String, Object> fieldMappingToDy(DynamicObject dy, Object standardResult, List<ParseFieldMapping> outputMapping, String apipurpose) {
        if (standardResult != null) {
            PbdStandardApiMapperHelper.write(dy, parseResultToTargetBillKey(outputMapping, standardResult), "D".equals(apipurpose));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        return result;
    }

    /** Rule (A): passes when each header target field of the business object equals its standard value (numbers by value); no result fails. */
    public static boolean fieldRuleCheckToDy(DynamicObject dy, Object standardResult, List<ParseFieldMapping> outputMapping) {
        if (standardResult == null) {
            return false;
        }
        for (Map.Entry<String, Object> entry : parseResultToTargetBillKey(outputMapping, standardResult).entrySet()) {
            if (!(entry.getValue() instanceof List) && !same(dy.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** The standard result keyed by the business object's target fields, entry rows under the target entry key. */
    public static Map<String, Object> parseResultToTargetBillKey(List<ParseFieldMapping> outputMapping, Object standardResult) {
        return PbdStandardApiMapperHelper.remap(standardResult, outputMapping, false, true);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } catch (NumberFormatException e) {
            return a.toString().equals(b.toString());
        }
    }
}
