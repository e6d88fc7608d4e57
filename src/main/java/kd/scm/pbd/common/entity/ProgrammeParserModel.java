package kd.scm.pbd.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One interface row (entryentity) of a business-rule scheme (pbd_rulescheme), with the standard
 * API (pbd_standardapi), the platform API (pbd_platformapi) and its data link (isc_database_link)
 * it names.
 */
public class ProgrammeParserModel {

    private final Long id;
    private final String apipurpose;
    private final Integer effectiveness;
    private final String billentity;
    private final DynamicObject loadSingleStandardapi;
    private final Long standardEntryEntityId;
    private final List<String> standardEntityKeys = new ArrayList<>(8);
    private final List<PluginModel> pluginPolicyRule = new ArrayList<>(8);
    private final List<PluginModel> pluginPolicyField = new ArrayList<>(8);
    private final List<FieldMappingModel> inputsfieldmap = new ArrayList<>(8);
    private final List<FieldMappingModel> outputsfieldmap = new ArrayList<>(8);
    private Long platformapi;
    private String syssourceNumber;
    private String platformApiNumber;
    private String platformApiName;
    private String platformApiFullName;
    private String contype;
    private String openStatusLink;

    /** The row's own billentity, else the scheme's, is the target bill; plug-ins of pltype "rule" are rule plug-ins, others field plug-ins. */
    public ProgrammeParserModel(DynamicObject scheme, DynamicObject row) {
        id = row.getLong("id");
        apipurpose = row.getString("apipurpose");
        effectiveness = row.getInt("effectiveness");
        billentity = StringUtils.isBlank(row.getString("billentity")) ? scheme.getString("billentity") : row.getString("billentity");
        standardEntryEntityId = row.get("standardentry") == null ? null : row.getLong("standardentry");
        loadSingleStandardapi = ref(row, "standardapi", "pbd_standardapi");
        if (loadSingleStandardapi != null) {
            loadSingleStandardapi.getDynamicObjectCollection("outputsentity").forEach(e -> standardEntityKeys.add(e.getString("entitykey")));
        }
        DynamicObject api = ref(row, "platformapi", "pbd_platformapi");
        if (api != null) {
            platformapi = api.getLong("id");
            syssourceNumber = api.getString("syssource");
            platformApiNumber = api.getString("number");
            platformApiName = api.getString("name");
            platformApiFullName = api.getString("fullname");
            contype = api.getString("contype");
            DynamicObject link = ref(api, "datalink", "isc_database_link");
            openStatusLink = link == null ? null : link.getString("openstatus");
        }
        for (DynamicObject plugin : row.getDynamicObjectCollection("plugins")) {
            ("rule".equals(plugin.getString("pltype")) ? pluginPolicyRule : pluginPolicyField)
                    .add(new PluginModel(plugin.getString("plclassname"), plugin.getBoolean("plisenable")));
        }
        row.getDynamicObjectCollection("inputsfieldmap").forEach(m -> inputsfieldmap.add(new FieldMappingModel(m)));
        row.getDynamicObjectCollection("outputsfieldmap").forEach(m -> outputsfieldmap.add(new FieldMappingModel(m)));
    }

    /** The stored record a reference field (an object or an id) names, read afresh. */
    private static DynamicObject ref(DynamicObject owner, String field, String entity) {
        Object value = owner.get(field);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public Long getId() {
        return id;
    }

    public String getApipurpose() {
        return apipurpose;
    }

    public Integer getEffectiveness() {
        return effectiveness;
    }

    public String getBillentity() {
        return billentity;
    }

    public Long getStandardapi() {
        return loadSingleStandardapi == null ? null : loadSingleStandardapi.getLong("id");
    }

    public DynamicObject getLoadSingleStandardapi() {
        return loadSingleStandardapi;
    }

    public Long getStandardEntryEntityId() {
        return standardEntryEntityId;
    }

    public String getStandardBillKey() {
        return loadSingleStandardapi == null ? null : loadSingleStandardapi.getString("billkey");
    }

    public List<String> getStandardEntityKeys() {
        return standardEntityKeys;
    }

    public List<PluginModel> getPluginPolicyRule() {
        return pluginPolicyRule;
    }

    public List<PluginModel> getPluginPolicyField() {
        return pluginPolicyField;
    }

    public List<FieldMappingModel> getInputsfieldmap() {
        return inputsfieldmap;
    }

    public List<FieldMappingModel> getOutputsfieldmap() {
        return outputsfieldmap;
    }

    public Long getPlatformapi() {
        return platformapi;
    }

    public String getSyssourceNumber() {
        return syssourceNumber;
    }

    public String getPlatformApiNumber() {
        return platformApiNumber;
    }

    public String getPlatformApiName() {
        return platformApiName;
    }

    public String getPlatformApiFullName() {
        return platformApiFullName;
    }

    public String getContype() {
        return contype;
    }

    public String getOpenStatusLink() {
        return openStatusLink;
    }
}
