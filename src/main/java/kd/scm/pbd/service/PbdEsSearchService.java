package kd.scm.pbd.service;

import java.util.List;
import java.util.Map;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSuggestParam;

/**
 * Microservice over the search indexes: each call names the es config of its index.
 */
public interface PbdEsSearchService {

    /**
     * An id with no pbd_esconfig record throws KDBizException.
     */
    EsResultVo search(EsSearchParam esSearchParam, Long esConfigId);

    /**
     * Search by a map. The answer holds totalHits and resultData, and pageNum counts from 0.
     */
    Map<String, Object> apiSearch(Long esConfigId, Map<String, Object> map);

    List<String> suggest(EsSuggestParam esSuggestParam, Long esConfigId);

    void updateIndexDoc(Long esConfigId, List<EsBatchValue> esBatchValues);
}
