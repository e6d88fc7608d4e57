package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Business tracking data: the link-bill configs. */
public class PbdBusinessTrackingDataHelper {
    public static final String LINK_CONFIG_ENTITY = "pbd_linkbillconfig";

    /** Every field of the link-bill config with that id, as text (a reference gives its id); empty when there is none. */
    public static Map<String, String> parseLinkBillConfigMap(String linkConfigId) {
        Map<String, String> config = new HashMap<>();
        // A null id skips the load. A null id and a missing record both yield the empty map.
        DynamicObject record = linkConfigId == null ? null : BusinessDataServiceHelper.loadSingle(linkConfigId, LINK_CONFIG_ENTITY);
        if (record != null) {
            record.getValues().keySet().forEach(key -> config.put(key, record.getString(key)));
        }
        return config;
    }
}
