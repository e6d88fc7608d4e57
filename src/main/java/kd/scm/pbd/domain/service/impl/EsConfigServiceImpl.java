/*
 * Writes documents into the index an EsConfig names, using the storage of the region fixed at
 * construction.
 */
package kd.scm.pbd.domain.service.impl;

import java.util.List;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;

public class EsConfigServiceImpl implements EsConfigService {

    /**
     * Set once; each update asks EsStorageFactory for this region's storage.
     */
    private final String region;

    public EsConfigServiceImpl(String region) {
        this.region = region;
    }

    /**
     * An empty list still makes the batch call, passing an empty array.
     */
    @Override
    public void updateIndexDoc(EsConfig esConfig, List<EsBatchValue> esBatchValues) {
        // Documents are updated as the goods sync does it, doc type "_doc".
        EsStorageFactory.getStorage(region).batchUpdate(esConfig.getIndexName(), "_doc", esBatchValues.toArray(new EsBatchValue[0]));
    }
}
