/*
 * Searches and suggests on the index an EsConfig names, asking EsStorageFactory for the region's
 * storage on every call instead of holding it.
 */
package kd.scm.pbd.domain.service.impl;

import java.util.List;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsSearchService;

public class EsSearchServiceImpl implements EsSearchService {

    /**
     * Fixed at construction, as PbdDomainServiceFactory passes it in.
     */
    private final String region;

    public EsSearchServiceImpl(String region) {
        this.region = region;
    }

    @Override
    public EsResultVo search(EsSearchParam esSearchParam, EsConfig esConfig) {
        // A search computes the aggregations that the config holds.
        return EsStorageFactory.getStorage(region).search(esConfig.getIndexName(), esSearchParam, esConfig.getAggs());
    }

    @Override
    public List<String> suggest(EsSuggestParam esSuggestParam, EsConfig esConfig) {
        // Suggestions use only the config's index name; its aggs play no part.
        return EsStorageFactory.getStorage(region).suggest(esConfig.getIndexName(), esSuggestParam);
    }
}
