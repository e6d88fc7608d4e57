/* Stand-in for the shared library's logistics-number service: matches a tracking number to carriers by number form. */
package kd.scm.common.kuaidi100.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class KuaidiMatchNumberHelper {
    /** Number form (regular expression), carrier code and carrier name. */
    private static final String[][] RULES = {
        {"SF\\d{12}", "shunfeng", "顺丰速运"},
        {"JD[0-9A-Z]{13}", "jd", "京东物流"},
        {"YT\\d{13}", "yuantong", "圆通速递"},
        {"[A-Z]{2}\\d{9}CN", "ems", "EMS"},
        {"7[35]\\d{12}", "zhongtong", "中通快递"},
    };

    public static List<Map<String, String>> executeMatchLogisticsInfo(String trackingNumber) {
        List<Map<String, String>> matches = new ArrayList<>();
        String number = trackingNumber == null ? "" : trackingNumber.trim().toUpperCase();
        for (String[] rule : RULES) {
            if (number.matches(rule[0])) {
                matches.add(Map.of("comCode", rule[1], "name", rule[2]));
            }
        }
        return matches;
    }
}
