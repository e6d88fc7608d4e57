/* Stand-in for the host platform's service registry: the host registers implementations by interface. */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.product.ICoreProductSettingService;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // the stand-in host keeps no product setting cache, so there is nothing to clear
        register(ICoreProductSettingService.class, () -> { });
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
