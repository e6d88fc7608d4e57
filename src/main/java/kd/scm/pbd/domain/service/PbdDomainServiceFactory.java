package kd.scm.pbd.domain.service;

import java.util.Map;
import java.util.function.Function;

import kd.scm.pbd.domain.service.impl.EsConfigServiceImpl;
import kd.scm.pbd.domain.service.impl.EsSearchServiceImpl;

/**
 * Hands out the domain services, each bound to the index server of one region.
 */
public class PbdDomainServiceFactory {

    /**
     * Map.of is immutable, so a new service type needs its own entry here.
     */
    private static final Map<Class<?>, Function<String, Object>> SERVICES = Map.of(
            EsSearchService.class, EsSearchServiceImpl::new,
            EsConfigService.class, EsConfigServiceImpl::new);

    public static <T> T serviceOf(Class<T> type, String region) {
        Function<String, Object> service = SERVICES.get(type);
        // Only the domain's own service types are served.
        if (service == null) {
            throw new IllegalArgumentException("no domain service " + type.getName());
        }
        // Each call builds a new instance. The cast holds because each entry builds its own key's
        // implementation.
        return type.cast(service.apply(region));
    }
}
