/*
 * Exposes search, suggestion and index-update operations by configuration id. Each call builds an
 * EsConfig from the id and gets the domain service registered for that config's region, then
 * delegates to it.
 */
package kd.scm.pbd.service;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.EsSearchService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public class PbdEsSearchServiceImpl implements PbdEsSearchService {

    @Override
    public EsResultVo search(EsSearchParam esSearchParam, Long esConfigId) {
        EsConfig esConfig = new EsConfig(esConfigId);
        return PbdDomainServiceFactory.serviceOf(EsSearchService.class, esConfig.getRegion()).search(esSearchParam, esConfig);
    }

    @Override
    public Map<String, Object> apiSearch(Long esConfigId, Map<String, Object> map) {
        EsConfig esConfig = new EsConfig(esConfigId);
        EsSearchService esSearchService = PbdDomainServiceFactory.serviceOf(EsSearchService.class, esConfig.getRegion());
        // The input map is converted to EsSearchParam through a JSON round trip, so its keys must
        // match EsSearchParam's property names. The result is serialized and parsed back into a
        // generic map.
        return JSON.parseObject(SerializationUtils.toJsonString(esSearchService.search(JSON.parseObject(JSON.toJSONString(map), EsSearchParam.class), esConfig)));
    }

    @Override
    public List<String> suggest(EsSuggestParam esSuggestParam, Long esConfigId) {
        EsConfig esConfig = new EsConfig(esConfigId);
        return PbdDomainServiceFactory.serviceOf(EsSearchService.class, esConfig.getRegion()).suggest(esSuggestParam, esConfig);
    }

    @Override
    public void updateIndexDoc(Long esConfigId, List<EsBatchValue> esBatchValues) {
        EsConfig esConfig = new EsConfig(esConfigId);
        // Index updates go through EsConfigService rather than the search service.
        PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).updateIndexDoc(esConfig, esBatchValues);
    }
}
