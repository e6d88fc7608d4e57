package kd.scm.pbd.domain.model.esconfig;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A search index config, read from its pbd_esconfig record: the region of the index server, the
 * index name and the aggregations (JSON text in aggs) that searches on the index compute.
 */
public class EsConfig {

    private final String region;

    private final String indexName;

    /**
     * Null when the record's aggs text is blank.
     */
    private final Map<String, Object> aggs;

    /**
     * The record is read once, so later changes to it are not seen by this config.
     */
    public EsConfig(Long id) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "pbd_esconfig");
        // A config id with no record is an error, not an empty config.
        if (record == null) {
            // The message is localized, and the id fills its %s.
            throw new KDBizException(String.format(ResManager.loadKDString("全文检索配置%s不存在。", "EsConfig_0", "scm-pbd-mservice", new Object[0]), id));
        }
        region = record.getString("region");
        indexName = record.getString("indexname");
        String aggsText = record.getString("aggs");
        // A config without aggs asks for no aggregations.
        aggs = StringUtils.isBlank(aggsText) ? null : JSON.parseObject(aggsText);
    }

    public String getRegion() {
        return region;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * Null for a config without aggs.
     */
    public Map<String, Object> getAggs() {
        return aggs;
    }
}
