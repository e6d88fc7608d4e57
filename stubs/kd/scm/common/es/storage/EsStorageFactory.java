/* Stand-in for the shared library's search index client factory: one in-memory index server per region. */
package kd.scm.common.es.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EsStorageFactory {
    private static final Map<String, EsStorage> STORAGES = new ConcurrentHashMap<>();

    public static EsStorage getStorage(String region) {
        return STORAGES.computeIfAbsent(String.valueOf(region), k -> new EsStorage());
    }
}
