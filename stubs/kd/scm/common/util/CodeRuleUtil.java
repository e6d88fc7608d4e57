/* Stand-in for the shared library's code rule: numbers the bills of each entity in turn. */
package kd.scm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CodeRuleUtil {
    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    public static String getCodeRule(String entityName) {
        int next = SEQUENCES.computeIfAbsent(entityName, k -> new AtomicInteger()).incrementAndGet();
        return entityName.toUpperCase() + String.format("-%06d", next);
    }
}
