/* Stand-in for the shared library's feature licence check. Like the licence stand-in it always refuses. */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

public final class FeatureCheckUtil {
    public static Map<String, Object> checkTenFeature() {
        Map<String, Object> result = new HashMap<>();
        result.put("hasLicense", false);
        return result;
    }
}
