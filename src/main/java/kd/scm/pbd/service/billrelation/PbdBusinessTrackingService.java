/*
 * Reads a parsed link-bill configuration by id and returns only its identifying and field-mapping
 * entries, dropping every other key.
 */
package kd.scm.pbd.service.billrelation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.scm.pbd.business.PbdBusinessTrackingDataHelper;
import kd.scm.pbd.service.IPbdBusinessTrackingService;

/**
 * @description: 单据联查的实现类
 */
public final class PbdBusinessTrackingService implements IPbdBusinessTrackingService {

    @Override
    public Map<String, String> getLinkEntityConfig(String linkConfigId) {
        // 获取单据转换的配置信息
        Map<String, String> parseLinkBillConfigMap = PbdBusinessTrackingDataHelper.parseLinkBillConfigMap(linkConfigId);
        // Stays empty when the parsed configuration has no entries.
        Map<String, String> resultConfigMap = new HashMap<>();
        if (!parseLinkBillConfigMap.isEmpty()) {
            // Key checks are exact and case-sensitive, so a parsed key must match one of these
            // strings letter for letter to be kept.
            Collection<String> selectKeys = new HashSet<>();
            selectKeys.add("id");
            selectKeys.add("number");
            selectKeys.add("sourceentity");
            selectKeys.add("targetentity");
            selectKeys.add("sourceFiledKey");
            selectKeys.add("targetLinkFiledKey");
            selectKeys.add("sourceFiledKey");
            // An entry is copied with its value only when its key is in the set. For example, a
            // parsed map with id, number and remark yields id and number.
            for (Map.Entry<String, String> entry : parseLinkBillConfigMap.entrySet()) {
                if (selectKeys.contains(entry.getKey())) {
                    resultConfigMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return resultConfigMap;
    }
}
