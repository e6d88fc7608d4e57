/*
 * Runs one configured external-data lookup for a business object and shapes the outcome by the
 * interface's purpose code. doExeBusinessRules checks that a standard interface is configured,
 * maps the input and output fields, and first looks for a stored record that is still within the
 * effectiveness window. If none is found and the link is open, it calls the remote API, writes the
 * result back into the standard record and passes it on. reduceResult then builds the response for
 * that purpose, running the enabled plugins where they apply. Any exception becomes a map with
 * success=false plus a call-log entity.
 */
package kd.scm.pbd.service.credit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.PbdServiceCalllogEntity;
import kd.scm.pbd.common.entity.PluginModel;
import kd.scm.pbd.common.entity.ProgrammeParserModel;
import kd.scm.pbd.common.helper.PbdApiCallHelper;
import kd.scm.pbd.common.helper.PbdServiceHandlerHelper;
import kd.scm.pbd.common.helper.PbdServiceRuleMappingHelper;
import kd.scm.pbd.common.helper.PbdStandardApiMapperHelper;
import kd.scm.pbd.common.utils.PbdBussinessInfoUtils;
import kd.scm.pbd.common.utils.PbdServiceCalllogUtils;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesCheckParseService;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesFillParseService;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesRequestParseService;

public class StandardApiService implements Callable<Object> {

    /**
     * 工商信息
     */
    private static final List<String> BaseInfo =
            Arrays.asList("SCM_QICHACHA_GETINFO", "SRM_TYC_BASEINFO_NORMAL", "SRM_KD_CLOUD_GETCOMPANYINFO",
                    "SCM_QIXINBAO_GETONLINEINFO");

    /**
     *  2已开启连接
     */
    private static final String LINK_OPENING = "2";

    private static Log log = LogFactory.getLog(StandardApiService.class);

    /**
     * 解析模型
     */
    private ProgrammeParserModel model;

    /**
     * 业务对象
     */
    private DynamicObject dy;

    /**
     * Used only when a remote result is written into the stored standard record through
     * parseResultToStandardDy.
     */
    private Long orgId;

    public StandardApiService(ProgrammeParserModel model, DynamicObject dy, Long orgId) {
        super();
        this.model = model;
        this.dy = dy;
        this.orgId = orgId;
    }

    /**
     * Implementing Callable lets the lookup be handed to an executor; call() only delegates and
     * adds no handling of its own.
     */
    @Override
    public Object call() {
        return doExeBusinessRules();
    }

    /**
     * Never throws to the caller, because every failure is caught and returned as a map. On the
     * cached path the response log is marked "B"; after a remote call or on failure it is marked
     * "A".
     */
    public Object doExeBusinessRules()  {
        try {
            log.info("model={}", SerializationUtils.toJsonString(model));

            String apipurpose = model.getApipurpose();
            DynamicObject standardDy = model.getLoadSingleStandardapi();
            // Both the standard API record and its entry id are needed by the field-mapping
            // helpers below, so a missing one fails early with the same message.
            if (standardDy == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请先配置标准接口。", "StandardApiService_6", "scm-pbd-mservice", new Object[0]));
            }
            Long entryEntityId = model.getStandardEntryEntityId();
            if (entryEntityId == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请先配置标准接口。", "StandardApiService_6", "scm-pbd-mservice", new Object[0]));
            }
            List<ParseFieldMapping> inputMapping = PbdServiceRuleMappingHelper.inputMapping(dy, model, standardDy, entryEntityId);
            log.info("inputMapping={}", SerializationUtils.toJsonString(inputMapping));
            List<ParseFieldMapping> outputMapping = PbdServiceRuleMappingHelper.outputMapping(dy, model, standardDy, entryEntityId);
            log.info("outputMapping={}", SerializationUtils.toJsonString(outputMapping));

            Integer effectiveness = model.getEffectiveness();
            String standardBillKey = model.getStandardBillKey();
            List<String> entityKeys = model.getStandardEntityKeys();
            // 从业务信息表中加载还在有效期内的记录
            DynamicObject load = null;
            // An effectiveness of 0 skips the stored-record lookup, so every request goes to the
            // remote API.
            if (effectiveness != 0) {
                load = PbdBussinessInfoUtils.loadByDB(inputMapping, effectiveness, standardBillKey, entityKeys);
            }
            // Built before the cache check so the call log always records the parameters. If the
            // mapping and the plugins yield no parameters, this throws even when a stored record
            // would have answered.
            Map<String, Object> params = buildCallParams(apipurpose, inputMapping);
            Object standardResult = null;
            String isFree = "A";
            // A stored record that is still valid answers the request without any remote call and
            // without checking the link status.
            if (load != null) {
                standardResult = PbdStandardApiMapperHelper.parseDyToObjectResult(load, model, outputMapping);
                isFree = "B";
                return reduceResult(apipurpose, outputMapping, load, standardResult, params, isFree);
            }

            // 未连接第三方数据平台，请通过外部数据对接配置模块配置后查询。
            String openStatusLink = model.getOpenStatusLink();
            // LINK_OPENING is the constant first so that a null status takes this branch instead
            // of throwing a NullPointerException.
            if (!LINK_OPENING.equals(openStatusLink)) {
                throw new KDBizException(
                        ResManager.loadKDString("未连接第三方数据平台，请通过外部数据对接配置模块配置后查询。",
                                "StandardApiService_1", "scm-pbd-mservice", new Object[0]));
            }
            log.info("调用集成云参数SyssourceNumber={},PlatformApiNumber={},params={}", model.getSyssourceNumber(), model.getPlatformApiNumber(), SerializationUtils.toJsonString(params));
            Object result = PbdApiCallHelper.call(model.getContype(), model.getSyssourceNumber(), model.getPlatformApiNumber(), params);
            log.info("调用集成云返回result={}", SerializationUtils.toJsonString(result));
            // A null remote result leaves load and standardResult null; reduceResult still runs,
            // so purpose "C" returns data without a pkid.
            if (result != null) {
                Object standardObject = PbdStandardApiMapperHelper.parseResultToStandardBillKey(model, outputMapping, result);
                // 标准表单解析
                DynamicObject reloadedDy = PbdBussinessInfoUtils.loadByDB(inputMapping, -1, standardBillKey, entityKeys);
                load = PbdStandardApiMapperHelper.parseResultToStandardDy(reloadedDy, model, inputMapping, outputMapping, standardObject, orgId);
                standardResult = standardObject;
            }
            return reduceResult(apipurpose, outputMapping, load, standardResult, params, isFree);
        } catch (Exception e) {
            log.warn("接口调用异常", e);
            Map<String, Object> result = new HashMap<String, Object>(8);
            result.put("success", false);
            result.put("message", e.getMessage());
            // 构建日志实体，返回前端，接口请求完后保存接口日志；
            buildCallLog(e.getMessage(), null, "A", result);
            return result;
        }
    }

    /**
     * description: 构建标准接口调用参数
     *
     * @param apipurpose    接口用途
     * @param inputMapping  参数
     * @return   Map<String, Object>
     */
    private Map<String, Object> buildCallParams(String apipurpose, List<ParseFieldMapping> inputMapping) {
        // Parameters from the input mapping come first; plugin output is applied with putAll
        // afterwards, so a plugin value replaces a mapped value under the same key.
        Map<String, Object> params = buildCallParams(inputMapping);
        Map<String, Object> executeInputPlugin = executeInputPlugin(dy, model, apipurpose);
        log.info("调用插件返回参数params={}", SerializationUtils.toJsonString(executeInputPlugin));
        if (!CollectionUtils.isEmpty(executeInputPlugin)) {
            params.putAll(executeInputPlugin);
        }
        // 第三方接口入参定义
        if (CollectionUtils.isEmpty(params)) {
            throw new KDBizException(
                    ResManager.loadKDString("接口对应的规则配置中输入参数为空，请通过业务调用方案配置。",
                            "StandardApiService_2", "scm-pbd-mservice", new Object[0]));
        }
        return params;
    }

    /**
     * description: 按接口用途处理标准结果
     */
    private Object reduceResult(String apipurpose, List<ParseFieldMapping> outputMapping, DynamicObject load,
        Object standardResult, Map<String, Object> params, String isFree) {
        Map<String, Object> result = new HashMap<>(8);
        // 构建日志实体，返回前端，接口请求完后保存接口日志；
        buildCallLog(standardResult, params, isFree, result);
        // 接口用途：A规则校验，B数据填充，C数据展示，E数据查询
        switch (apipurpose) {
            // Rule check: the flag sets success and message first; plugin entries are merged
            // afterwards and may overwrite both keys.
            case "A":
                boolean checkFlag = PbdServiceHandlerHelper.fieldRuleCheckToDy(dy, standardResult, outputMapping);
                if (!checkFlag) {
                    result.put("success", false);
                    result.put("message", "check error");
                } else {
                    result.put("success", true);
                    result.put("message", "ok");
                }
                log.info("目标字段映射checkFlag={}", SerializationUtils.toJsonString(checkFlag));
                // 调用结果处理插件
                Map<String, Object> executeOutputPlugin = executeOutputPlugin(dy, model, apipurpose, standardResult);
                if (!CollectionUtils.isEmpty(executeOutputPlugin)) {
                    result.putAll(executeOutputPlugin);
                }
                break;
            // Query: returns the mapped result as data together with the source system number,
            // with no plugins and no field writes.
            case "E":
                result.put("success", true);
                result.put("data", standardResult);
                result.put("sysnumber", model.getSyssourceNumber());
                log.info("查询类返回={}", SerializationUtils.toJsonString(result));
                break;
            // Fill: fieldMappingToDy writes the mapped values into dy and may return extra
            // entries; fill plugins are merged last.
            case "B":
                Map<String, Object> resultMapping = PbdServiceHandlerHelper.fieldMappingToDy(dy, standardResult, outputMapping, model.getApipurpose());
                if (!CollectionUtils.isEmpty(resultMapping)) {
                    result.putAll(resultMapping);
                    log.info("目标字段填充返回={}", SerializationUtils.toJsonString(resultMapping));
                }
                // 调用结果处理插件
                Map<String, Object> executeOutputPlugin1 = executeOutputPlugin(dy, model, apipurpose, standardResult);
                if (!CollectionUtils.isEmpty(executeOutputPlugin1)) {
                    result.putAll(executeOutputPlugin1);
                }
                break;
            // Display: returns only a reference to the stored record (pkid and bill key) when one
            // exists, plus the entity keys, never the result itself.
            case "C": {
                Map<String, Object> data = new HashMap<>(8);
                if (load != null) {
                    Object pkValue = load.getPkValue();
                    data.put("pkid", pkValue);
                    data.put("standardBillKey", model.getStandardBillKey());
                }
                result.put("success", true);
                String platformApiNumber = model.getPlatformApiNumber();
                if (BaseInfo.contains(platformApiNumber)) {
                    data.put("isBillView", true);
                }
                data.put("entityKeys", model.getStandardEntityKeys());
                result.put("data", data);
                log.info("展示类返回={}", SerializationUtils.toJsonString(result));
                break;
            }
            // A purpose other than A, B, C or E still gets a call log but success=false.
            default:
                result.put("success", false);
                result.put("message", "error apipurpose");
                break;
        }
        return result;
    }

    /**
     * description: 构建日志实体，返回前端，接口请求完后保存接口日志；
     */
    private void buildCallLog(Object standardResult, Map<String, Object> params, String isFree,
            Map<String, Object> result) {
        // Failures here are only logged, so a broken call log never replaces the real response or
        // the original error.
        try {
            PbdServiceCalllogEntity calllogEntity = PbdServiceCalllogUtils.buildPbdServiceCalllogEntity(model.getStandardapi(), model.getPlatformapi(), isFree, params, standardResult);
            result.put("calllogEntity", calllogEntity);
        } catch (Exception e) {
            log.warn(e);
        }
    }

    /**
     * description: 调用输入插件
     * @param dy
     * @param model
     * @param apipurpose
     * @return Map<String,Object>
     */
    private Map<String, Object> executeInputPlugin(DynamicObject dy, ProgrammeParserModel model, String apipurpose) {
        // Uses the same plugin list as the output stage for this purpose. Plugins that do not
        // implement the request interface are skipped; later plugins overwrite earlier keys.
        Map<String, Object> map = new HashMap<>(8);
        List<PluginModel> plugins = getPlugin(model, apipurpose);
        if (CollectionUtils.isEmpty(plugins)) {
            return map;
        }
        for (PluginModel plugin : plugins) {
            Class<?> pluginClass = getPluginClass(plugin);
            IBusinessRulesRequestParseService requestPlugin = null;
            try {
                // Each plugin is created fresh with its no-argument constructor, so it must have
                // one; no instance is kept between calls.
                Object newInstance = pluginClass.newInstance();
                if (newInstance instanceof IBusinessRulesRequestParseService) {
                    requestPlugin = (IBusinessRulesRequestParseService) newInstance;
                    Map<String, Object> assembelRequest = requestPlugin.assembelRequest(dy);
                    if (!CollectionUtils.isEmpty(assembelRequest)) {
                        map.putAll(assembelRequest);
                    }
                }
            } catch (Exception e) {
                // Any plugin failure aborts the whole request; doExeBusinessRules turns the
                // wrapped message into its failure map.
                log.warn(e);
                // 调用插件异常：%s。
                throw new KDBizException(
                        ResManager.loadResFormat(ResManager.loadKDString("调用插件异常：%s。",
                                "StandardApiService_7", "scm-pbd-mservice", new Object[0]), "StandardApiService_7",
                                "scm-pbd-mservice", new Object[] {e.getMessage()}));
            }
        }
        return map;
    }

    /**
     * description: 调结果处理接口
     * @param dy
     * @param model
     * @param apipurpose
     * @param standardResult
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> executeOutputPlugin(DynamicObject dy, ProgrammeParserModel model, String apipurpose, Object standardResult) {
        // Called only for purposes A and B. Each enabled plugin is loaded, and only one
        // implementing the matching interface contributes entries.
        Map<String, Object> map = new HashMap<>(8);
        List<PluginModel> plugins = getPlugin(model, apipurpose);
        if (CollectionUtils.isEmpty(plugins)) {
            return map;
        }
        for (PluginModel plugin : plugins) {
            Class<?> pluginClass = getPluginClass(plugin);
            // Purpose A runs plugins implementing the check interface; the fill branch below runs
            // for B. The class is loaded before either check, so a missing class fails for both.
            if ("A".equals(apipurpose)) {
                IBusinessRulesCheckParseService requestPlugin = null;
                try {
                    Object newInstance = pluginClass.newInstance();
                    if (newInstance instanceof IBusinessRulesCheckParseService) {
                        requestPlugin = (IBusinessRulesCheckParseService) newInstance;
                        Map<String, Object> assembelRequest = requestPlugin.checkDyByResult(dy,standardResult);
                        if (!CollectionUtils.isEmpty(assembelRequest)) {
                            map.putAll(assembelRequest);
                        }
                    }
                } catch (Exception e) {
                    log.warn(e);
                    // 调用插件异常：%s。
                    throw new KDBizException(
                            ResManager.loadResFormat(ResManager.loadKDString("调用插件异常：%s。",
                                    "StandardApiService_7", "scm-pbd-mservice", new Object[0]), "StandardApiService_7",
                                    "scm-pbd-mservice", new Object[] {e.getMessage()}));
                }
            }
            if ("B".equals(apipurpose)) {
                IBusinessRulesFillParseService requestPlugin = null;
                try {
                    Object newInstance = pluginClass.newInstance();
                    if (newInstance instanceof IBusinessRulesFillParseService) {
                        requestPlugin = (IBusinessRulesFillParseService) newInstance;
                        Map<String, Object> assembelRequest = requestPlugin.fillDyByResult(dy,standardResult);
                        if (!CollectionUtils.isEmpty(assembelRequest)) {
                            map.putAll(assembelRequest);
                        }
                    }
                } catch (Exception e) {
                    log.warn(e);
                    // 调用插件异常：%s。
                    throw new KDBizException(
                            ResManager.loadResFormat(ResManager.loadKDString("调用插件异常：%s。",
                                    "StandardApiService_7", "scm-pbd-mservice", new Object[0]), "StandardApiService_7",
                                    "scm-pbd-mservice", new Object[] {e.getMessage()}));
                }
            }
        }
        return map;
    }

    /**
     * description: 按类名加载插件类
     */
    private Class<?> getPluginClass(PluginModel plugin) {
        // The configured name must be a fully qualified class name visible to this class loader;
        // otherwise the error names the missing plugin.
        String pluginName = plugin.getPlclassname();
        try {
            return Class.forName(pluginName);
        } catch (ClassNotFoundException e) {
            // 插件%s不存在。
            throw new KDBizException(
                    ResManager.loadResFormat(ResManager.loadKDString("插件%s不存在。",
                            "StandardApiService_8", "scm-pbd-mservice", new Object[0]), "StandardApiService_8", "scm-pbd-mservice",
                            new Object[] {pluginName}));
        }
    }

    /**
     * description: 按接口用途取已启用的插件
     */
    private List<PluginModel> getPlugin(ProgrammeParserModel model, String apipurpose) {
        // Purpose A reads the policy-rule plugins and every other purpose reads the field plugins.
        // Only entries whose enabled flag is true are kept, in their configured order.
        List<PluginModel> pluginEnables = new ArrayList<>(8);
        List<PluginModel> plugins = new ArrayList<>(8);
        if ("A".equals(apipurpose)) {
            List<PluginModel> pluginPolicyRule = model.getPluginPolicyRule();
            if (!CollectionUtils.isEmpty(pluginPolicyRule)) {
                plugins.addAll(model.getPluginPolicyRule());
            }
        } else {
            List<PluginModel> pluginPolicyField = model.getPluginPolicyField();
            if (!CollectionUtils.isEmpty(pluginPolicyField)) {
                plugins.addAll(model.getPluginPolicyField());
            }
        }
        for (PluginModel plugin : plugins) {
            Boolean plisenable = plugin.getPlisenable();
            if (plisenable) {
                pluginEnables.add(plugin);
            }
        }
        return pluginEnables;
    }

    /**
     * description: 构建标准接口调用参数
     * @param inputMapping 参数
     * @return java.util.Map<String,Object>
     */
    private Map<String, Object> buildCallParams(List<ParseFieldMapping> inputMapping) {
        // Keys are the third-party field names, so two mappings to the same field leave only the
        // later value.
        Map<String, Object> params = new HashMap<>(8);
        for (ParseFieldMapping inputField : inputMapping) {
            String thirdField = inputField.getThirdField();
            String fieldtype = inputField.getFieldtype();
            // fieldtype 输入类型: 0字段 3常量
            if ("0".equals(fieldtype)) {
                Object thirdValue = inputField.getThirdValue();
                params.put(thirdField, thirdValue);
                continue;
            }
            if ("3".equals(fieldtype)) {
                String targetconstant = inputField.getTargetconstant();
                // url 类参数若不是 http 开头，自动补上本系统 kapi 地址前缀
                if (thirdField.contains("url") && !targetconstant.startsWith("http")) {
                    String urlCosmic = UrlService.getDomainContextUrl();
                    // For example, thirdField "notifyurl" with constant "/pbd/cb" becomes the
                    // domain context URL followed by "/kapi/pbd/cb". A constant already starting
                    // with "http" is sent unchanged.
                    targetconstant = urlCosmic + "/kapi" + targetconstant;
                }
                params.put(thirdField, targetconstant);
            }
        }
        return params;
    }
}
