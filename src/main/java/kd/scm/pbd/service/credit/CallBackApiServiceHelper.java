/*
 * Turns credit-monitoring callback items into updates of standard-interface records and of linked
 * business bills. saveCallBackData groups the items by company name. For each company it loads the
 * monitored standard record, sets totals, maps the results to a standard object, runs that object
 * through the configured plugins, publishes a callback event, refreshes the standard record, and
 * saves a mapped bill when mappings or plugins exist. The input mapping list is shared across
 * companies: buildInputMappingValue overwrites its values with the current company before
 * buildQFilter and createBillEntity read them.
 */
package kd.scm.pbd.service.credit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.pbd.common.entity.FieldMappingModel;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.PluginModel;
import kd.scm.pbd.common.entity.ProgrammeParserModel;
import kd.scm.pbd.common.entity.TycMonitorDto;
import kd.scm.pbd.common.helper.PbdServiceHandlerHelper;
import kd.scm.pbd.common.helper.PbdServiceRuleMappingHelper;
import kd.scm.pbd.common.helper.PbdStandardApiMapperHelper;
import kd.scm.pbd.common.utils.PbdBussinessInfoUtils;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesCallBackService;

public class CallBackApiServiceHelper {


    private static Log log = LogFactory.getLog(CallBackApiServiceHelper.class);

    /**
     * Select which side of each input mapping buildQFilter reads.
     */
    private static final String TARGET = "target";
    private static final String SOURCE = "source";

    /**
     * 基于策略保存回调消息
     *
     * @param orgId
     * @param dto
     * @param model
     */
    public static void saveCallBackData(Long orgId, TycMonitorDto dto, ProgrammeParserModel model) {
        DynamicObject standardDy = model.getLoadSingleStandardapi();
        Long entryEntityId = model.getStandardEntryEntityId();
        // Both the standard interface object and its entry id are required; if either is missing
        // the callback is rejected before any item is handled.
        if (standardDy == null || entryEntityId == null) {
            throw new KDBizException(ResManager.loadKDString("请先配置标准接口。", "CallBackApiServiceHelper_1", "scm-pbd-mservice", new Object[0]));
        }
        //获取输入字段映射关系 和输出字段映射关系
        List<ParseFieldMapping> inputMapping = PbdServiceRuleMappingHelper.inputMapping(null, model, standardDy, entryEntityId);
        log.info("inputMapping={}", SerializationUtils.toJsonString(inputMapping));
        List<ParseFieldMapping> outputMapping = PbdServiceRuleMappingHelper.outputMapping(null, model, standardDy, entryEntityId);
        log.info("outputMapping={}", SerializationUtils.toJsonString(outputMapping));
        //分组企业名称,构建标准接口实体对象[基本信息、数据集信息等]
        Map<String, List<Map<String, Object>>> groupbyCompanyName = groupbyCompanyName(dto.getItems());
        for (Map.Entry<String, List<Map<String, Object>>> entry : groupbyCompanyName.entrySet()) {
            String companyName = entry.getKey();
            //基于标准接口输入字段映射查找企业名称,是否被开启过监控
            String standardBillKey = model.getStandardBillKey();
            // Must run before buildQFilter, because the filter reads the source values written
            // here.
            buildInputMappingValue(inputMapping, companyName);
            QFilter qf = buildQFilter(inputMapping, SOURCE);
            // Only records in monitor status B count as monitored. Companies without such a record
            // are skipped and nothing is saved for them.
            qf.and("monitorstatus", "=", "B");
            DynamicObject load = BusinessDataServiceHelper.loadSingle(standardBillKey, new QFilter[]{qf});
            if (load == null) {
                //未开启监控,直接过掉
                continue;
            }
            List<Map<String, Object>> value = entry.getValue();
            //设置数据总量
            setTotal(model, load, value, dto);
            //1.结果对象转化
            Object standardObject = PbdStandardApiMapperHelper.parseResultToStandardBillKey(model, outputMapping, value);
            //规则扩展,自定义插件
            List<PluginModel> plugins = new ArrayList<>(8);
            List<PluginModel> pluginPolicyField = model.getPluginPolicyField();
            if (!CollectionUtils.isEmpty(pluginPolicyField)) {
                plugins.addAll(pluginPolicyField);
            }
            // Plugins run in list order, and each receives the object returned by the one before
            // it. Instances that do not implement the callback interface are passed over, and any
            // failure stops the whole save with a business exception.
            for (PluginModel plugin : plugins) {
                IBusinessRulesCallBackService requestPlugin = null;
                try {
                    Class<?> pluginClass = getPluginClass(plugin);
                    Object newInstance = pluginClass.newInstance();
                    if (newInstance instanceof IBusinessRulesCallBackService) {
                        requestPlugin = (IBusinessRulesCallBackService) newInstance;
                        standardObject = requestPlugin.adapterByResult(standardObject);
                    }
                } catch (Exception e) {
                    log.warn(e);
                    throw new KDBizException(
                            ResManager.loadResFormat(ResManager.loadKDString("调用插件异常：%s。", "StandardApiService_7", "scm-pbd-mservice", new Object[]{}), "StandardApiService_7", "scm-pbd-mservice",
                                    new Object[]{e.getMessage()}));
                }
            }
            // 触发微服务
            List<String> entityKeyList = model.getStandardEntityKeys();
            // Errors while publishing are only logged inside, so they do not stop the steps that
            // follow.
            triggerEventSubscribe(companyName, standardObject, entityKeyList, model, dto);
            //2.重新为标准对象赋值 [基本信息、其他信息等]
            load = PbdStandardApiMapperHelper.parseResultToStandardDy(load, model, inputMapping, outputMapping, standardObject, orgId);
            //3. 标准操作
            //3.1 如果配置了映射关系,查询是否已经存在,不存在保存,存在调整允许更新操作
            DynamicObject dy = createBillEntity(orgId, model, inputMapping, companyName);
            if (dy != null) {
                PbdServiceHandlerHelper.fieldMappingToDy(dy, standardObject, outputMapping, model.getApipurpose());
                PbdBussinessInfoUtils.save(dy);
            }

        }
    }

    /**
     * 触发微服务
     * 参数：企业名称、变更类型、变更字段、变更表名及对应数据
     */

    private static void triggerEventSubscribe(String companyName, Object standardObject, List<String> entityKeyList, ProgrammeParserModel model, TycMonitorDto dto) {
        // Builds an event payload from the company name, change type and change fields. It adds
        // each section of the standard object whose key is in entityKeyList, trimmed to the fields
        // known in the output definition.
        try {
            DynamicObject standardDy = model.getLoadSingleStandardapi();
            Long entryEntityId = model.getStandardEntryEntityId();
            DynamicObjectCollection entityDys = standardDy.getDynamicObjectCollection("outputsentity");
            List<FieldProp> fieldList = PbdStandardApiMapperHelper.transforOutputDyToObject(entryEntityId, entityDys);
            Map<String, Object> param = new HashMap<>(8);
            param.put("suppliername", companyName);
            param.put("changeType", dto.getChangeType());
            param.put("changeFields", dto.getChangeFields());
            // A standard object that is not a map sends only the three base entries.
            if (standardObject instanceof Map) {
                Map<String, Object> map = (Map) standardObject;
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    String key = entry.getKey();
                    if (entityKeyList.contains(key)) {
                        Object entryValues = map.get(key);
                        if (entryValues instanceof Map) {
                            Map<String, Object> entryValue = (Map) entryValues;
                            Map<String, Object> resultMap = parseStandardObjectRemoveOtherKey(fieldList, entryValue);
                            param.put(key, resultMap);
                        } else if (entryValues instanceof List) {
                            List<Map<String, Object>> resultValue = new ArrayList<>(8);
                            List<Map<String, Object>> listEntryValue = (List) entryValues;
                            for (Map<String, Object> entryValue : listEntryValue) {
                                Map<String, Object> resultMap = parseStandardObjectRemoveOtherKey(fieldList, entryValue);
                                resultValue.add(resultMap);
                            }
                            param.put(key, resultValue);
                        }
                        // Overwritten for each matching key, so it ends up holding the last
                        // matching key met in the map's iteration order.
                        param.put("changeTableCode", key);
                    }
                }
            }
            EventServiceHelper.triggerEventSubscribe("srm_pbd_monitor_callback_msg_after_handler",
                    JSON.toJSONString(param));
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the caller carries on with the save.
            log.error(e);
        }
    }

    /**
     * Keeps only the entries whose key equals some FieldProp key. For example, entries a and b
     * with only a defined yield a map holding just a.
     */
    private static Map<String, Object> parseStandardObjectRemoveOtherKey(List<FieldProp> outputMapping, Map<String, Object> entryValue) {
        Map<String, Object> resultMap = new HashMap<>(8);
        for (Map.Entry<String, Object> entryMapEntry : entryValue.entrySet()) {
            String propKey = entryMapEntry.getKey();
            Optional<FieldProp> findFirst = outputMapping.stream().filter(out -> propKey.equals(out.getKey())).findFirst();
            if (findFirst.isPresent()) {
                resultMap.put(propKey, entryMapEntry.getValue());
            }
        }
        return resultMap;
    }


    /**
     * 获取插件类型
     *
     * @param plugin
     * @return
     */
    private static Class<?> getPluginClass(PluginModel plugin) {
        String pluginName = plugin.getPlclassname();
        try {
            // A class that cannot be found is turned into a business exception that names the
            // plugin class.
            return Class.forName(pluginName);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(
                    ResManager.loadResFormat(ResManager.loadKDString("插件%s不存在。", "StandardApiService_8", "scm-pbd-mservice", new Object[]{}), "StandardApiService_8", "scm-pbd-mservice",
                            new Object[]{pluginName})
            );
        }
    }

    /**
     * 设置数据总量
     * 启信宝来源时累加各实体已有的total及companytotal
     *
     * @param model
     * @param load
     */
    private static void setTotal(ProgrammeParserModel model, DynamicObject load, List<Map<String, Object>> value, TycMonitorDto dto) {
        List<String> standardEntityKeys = model.getStandardEntityKeys();
        // Starts from the callback total; QiXinBao sources then add the counts already stored on
        // the record.
        Integer total = dto.getTotal();//默认
        String sysnumber = model.getSyssourceNumber();
        if (sysnumber.contains("QiXinBao")) {
            //实体codeList
            for (String entityKey : standardEntityKeys) {
                if ("bill".equals(entityKey)) {//聚合字段不算
                    continue;
                }
                // Example: callback total 5, keys bill and basicinfo, and a record with
                // basicinfototal 2 and companytotal 3. bill is skipped, then 2 and 3 are added, so
                // each item gets total 10.
                if (load.containsProperty(entityKey + "total")) {
                    total += load.getInt(entityKey + "total");
                }
                if ("basicinfo".equals(entityKey)) {
                    total += load.getInt("companytotal");
                }
            }
        }
        for (Object obj : value) {

            // Only map items receive the total; other items are left alone.
            if (obj instanceof Map) {
                Map<String, Object> mapApi = (Map<String, Object>) obj;
                mapApi.put("total", total);
            }
        }
    }

    /**
     * 创建映射对象
     *
     * @param model
     * @param inputMapping
     * @param companyName
     * @return
     */
    private static DynamicObject createBillEntity(Long orgId, ProgrammeParserModel model, List<ParseFieldMapping> inputMapping, String companyName) {
        List<FieldMappingModel> outputsfieldmap = model.getOutputsfieldmap();
        List<PluginModel> pluginPolicyField = model.getPluginPolicyField();
        // With no output mappings and no plugins there is nothing to map onto a bill.
        if (CollectionUtils.isEmpty(outputsfieldmap) && CollectionUtils.isEmpty(pluginPolicyField)) {//没有映射,不处理
            return null;
        }
        // The existing bill is found through the target side of the input mapping, and a new one
        // is built only when none matches.
        QFilter qfTarget = buildQFilter(inputMapping, TARGET);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(model.getBillentity(), new QFilter[]{qfTarget});
        if (dy == null) {
            // A new bill gets defaults. org and suppliername are set only when the entity defines
            // those properties.
            dy = BusinessDataServiceHelper.newDynamicObject(model.getBillentity());
            if (dy.containsProperty("org")) {
                dy.set("org", orgId);
            }
            Long genGlobalLongId = DBServiceHelper.genGlobalLongId();
            dy.set("id", genGlobalLongId);
            //编号处理
            String codeRule = CodeRuleUtil.getCodeRule(model.getBillentity());
            dy.set("billno", codeRule);
            dy.set("billstatus", "C");
            if (dy.containsProperty("suppliername")) {
                dy.set("suppliername", companyName);
            }
        }
        return dy;
    }

    /**
     * 构建输入字段映射实体关系
     *
     * @param inputMapping
     * @param companyName
     */
    private static void buildInputMappingValue(List<ParseFieldMapping> inputMapping, String companyName) {

        // Every mapping gets the company name on both sides, replacing the previous company's
        // values.
        for (ParseFieldMapping inputField : inputMapping) {
            inputField.setSourceValue(companyName);
            inputField.setTargetValue(companyName);
        }
    }

    /**
     * 构建QFilter
     *
     * @param inputMapping
     * @param type         source 或 target
     */
    private static QFilter buildQFilter(List<ParseFieldMapping> inputMapping, String type) {

        // Every filter starts with billstatus C, and each mapping then adds an AND condition.
        QFilter qf = new QFilter("billstatus", "=", "C");

        for (ParseFieldMapping inputField : inputMapping) {

            // Field type 0 compares the source or target field, chosen by type, with its value.
            // Field type 3 always compares the source field with the constant. Other types add
            // nothing.
            String fieldtype = inputField.getFieldtype();
            if ("0".equals(fieldtype)) {
                if (SOURCE.equals(type)) {
                    qf.and(inputField.getSourceField(), "=", inputField.getSourceValue());
                } else {
                    qf.and(inputField.getTargetField(), "=", inputField.getTargetValue());
                }
            } else if ("3".equals(fieldtype)) {//常量
                qf.and(inputField.getSourceField(), "=", inputField.getTargetconstant());
            }
        }
        return qf;
    }

    /**
     * 通过企业名称分组,返回请求
     *
     * @param items
     * @return
     */
    private static Map<String, List<Map<String, Object>>> groupbyCompanyName(List<Object> items) {
        // Groups the map items by their companyName entry and keeps arrival order within each
        // group. Items that are not maps are dropped, and a missing name groups under null.
        Map<String, List<Map<String, Object>>> map = new HashMap<>(8);
        for (Object obj : items) {
            if (obj instanceof Map) {
                Map<String, Object> mapApi = (Map<String, Object>) obj;
                String companyName = (String) mapApi.get("companyName");
                List<Map<String, Object>> list = map.get(companyName);
                // A list is created the first time a name is seen and stored again after each add.
                if (CollectionUtils.isEmpty(list)) {
                    list = new ArrayList<>(8);
                }
                list.add(mapApi);
                map.put(companyName, list);
            }
        }
        return map;
    }
}
