/* Stand-in for the host platform's permission service: counts how often the user app caches were cleared. */
package kd.bos.servicehelper.permission;

import java.util.concurrent.atomic.AtomicInteger;

public final class PermissionServiceHelper {
    private static final AtomicInteger CLEARED = new AtomicInteger();

    public static void clearAllUserAppCache() {
        CLEARED.incrementAndGet();
    }

    public static int getClearedCount() {
        return CLEARED.get();
    }
}
