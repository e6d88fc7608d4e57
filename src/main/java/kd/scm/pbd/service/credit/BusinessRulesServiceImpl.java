/*
 * Runs the business-call schemes configured for an org, bill and operator against external
 * standard APIs, and returns a map holding success, code, message and usually data. Each public
 * entry point parses the schemes for one type code through PbdProgrammeParserHelper. All but
 * loadBusinessInfos and callback then hand them to doExeBusinessRules, which runs one chosen
 * scheme synchronously, runs the rest on a shared bounded thread pool, waits for all of them and
 * batch-saves their call logs. buildResult or load folds the per-scheme maps into one answer. The
 * callback entry matches a single scheme to an incoming monitor JSON, stores the data, and
 * persists its call log in a finally block.
 */
package kd.scm.pbd.service.credit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.PbdServiceCalllogEntity;
import kd.scm.pbd.common.entity.ProgrammeParserModel;
import kd.scm.pbd.common.entity.TycMonitorDto;
import kd.scm.pbd.common.helper.PbdProgrammeParserHelper;
import kd.scm.pbd.common.helper.PbdServiceHandlerHelper;
import kd.scm.pbd.common.helper.PbdServiceRuleMappingHelper;
import kd.scm.pbd.common.helper.PbdStandardApiMapperHelper;
import kd.scm.pbd.common.utils.PbdBussinessInfoUtils;
import kd.scm.pbd.common.utils.PbdServiceCalllogUtils;
import kd.scm.pbd.service.IBusinessRulesService;

/**
 * 业务调用方案接口调用服务类
 */
public class BusinessRulesServiceImpl implements IBusinessRulesService 
{

	/**
	 * Shared by all instances and used only by doExeBusinessRules for the schemes after the first
	 * one; core size 0, with the maximum set by the static block below.
	 */
	private static final ThreadPool workerThreadPool;
	private static Log log = LogFactory.getLog(BusinessRulesServiceImpl.class);

	static {
		// Default cap is 32. A missing property makes parseInt(null) throw, which also lands on
		// 32, as do non-numeric, zero and negative values; "8" gives 8, "-3" gives 32.
		int count = 32;
		try {
			String taskCntStr = System.getProperty("SCM_CREDIT_QEURY_TASK_THREADS");
			count = Integer.parseInt(taskCntStr);
			if (count <= 0) {
				count = 32;
			}
		} catch (Exception e) {
			count = 32;
		}
		workerThreadPool = ThreadPools.newCachedThreadPool("SCM_CREDIT_QEURY_TASK_WORKER", 0, count);
	}

	/**
	 * Runs the schemes parsed under code "A". Parsing happens before the null check on dy, so an
	 * empty configuration is reported even when dy is null. An empty configuration or any caught
	 * exception gives code 0, a null dy gives code null with "params error", and exceptions never
	 * escape the try.
	 */
	@Override
	public Object process(Long orgId, String billname, String operator, DynamicObject dy) throws Exception 
	{
		Map<String, Object> result = new HashMap<>(8);
		try 
		{
			Map<Long, ProgrammeParserModel> parseMap = PbdProgrammeParserHelper.parse(orgId, billname, operator, "A");
			if (CollectionUtils.isEmpty(parseMap)) 
			{
				String message = ResManager.loadKDString("未启用业务调用方案或方案中未配置校验类接口，请通过外部数据对接配置模块配置后查询。", "BusinessRulesServiceImpl_4", "scm-pbd-mservice", new Object[0]);
				setResult(result, false, 0, message);
				return result;
			}
			log.info("调用风险大数据接口,调用校验类业务方案配置返回parseMap={}", SerializationUtils.toJsonString(parseMap));
			if (dy == null)
			{
				setResult(result, false, null, "params error");
				return result;
			}

			List<Object> doExeResults = doExeBusinessRules(orgId, dy, parseMap);

			buildResult(result, doExeResults);

		} 
		catch (Exception e) 
		{
			setResult(result, false, 0, e.getMessage());
		}

		return result;
	}

	/**
	 * Same flow as process, but it parses code "E" schemes and uses its own message key for the
	 * empty case.
	 */
	@Override
	public Object query(Long orgId, String billname, String operator, DynamicObject dy)throws Exception 
	{
		Map<String, Object> result = new HashMap<>(8);

		try 
		{
			Map<Long, ProgrammeParserModel> parseMap = PbdProgrammeParserHelper.parse(orgId, billname, operator, "E");
			if (CollectionUtils.isEmpty(parseMap))
			{
				String message = ResManager.loadKDString("未启用业务调用方案或方案中未配置查询类接口，请通过外部数据对接配置模块配置后查询。", "BusinessRulesServiceImpl_5", "scm-pbd-mservice", new Object[0]);
				setResult(result, false, 0, message);
				return result;
			}
			log.info("调用风险大数据接口,调用查询方案配置返回parseMap={}", SerializationUtils.toJsonString(parseMap));
			if (dy == null) {
				setResult(result, false, null, "params error");
				return result;
			}

			List<Object> doExeResults = doExeBusinessRules(orgId, dy, parseMap);

			buildResult(result, doExeResults);

		} catch (Exception e) {
			setResult(result, false, 0, e.getMessage());
		}

		return result;
	}

	/**
	 * Same flow as process with code "B" schemes, except that the returned data is the caller's dy
	 * rather than what the schemes returned.
	 */
	@Override
	public Object input(Long orgId, String billname, String operator, DynamicObject dy) throws Exception 
	{
		Map<String, Object> result = new HashMap<>(8);

		try
		{
			Map<Long, ProgrammeParserModel> parseMap = PbdProgrammeParserHelper.parse(orgId, billname, operator, "B");
			if (CollectionUtils.isEmpty(parseMap)) 
			{
				String message = ResManager.loadKDString("未启用业务调用方案或方案中未配置填充类接口，请通过外部数据对接配置模块配置后查询。", "BusinessRulesServiceImpl_3", "scm-pbd-mservice", new Object[0]);
				setResult(result, false, 0, message);
				return result;
			}
			log.info("调用风险大数据接口,调用填充类业务方案配置返回parseMap={}", SerializationUtils.toJsonString(parseMap));
			if (dy == null)
			{
				setResult(result, false, null, "params error");
				return result;
			}

			List<Object> doExeResults = doExeBusinessRules(orgId, dy, parseMap);

			buildResult(result, doExeResults);

			if (result.containsKey("data")) {
				result.remove("data");
			}
			// Replaces whatever buildResult stored, including the list that several schemes
			// produce.
			result.put("data", dy);
		} 
		catch (Exception e)
		{
			setResult(result, false, 0, e.getMessage());
		}

		return result;
	}

	/**
	 * Folds the results in their list order and stops at the first one whose success is missing or
	 * false, taking its message. With a single result, data is that result's data. With more than
	 * one, data becomes the list gathered before any failure: for three results where the second
	 * fails, the list holds only the first one's data, success is false and the message is the
	 * second's. The last non-null sysnumber wins.
	 */
	private void buildResult(Map<String, Object> result, List<Object> doExeResults) {
		Boolean isSuccess = true;
		Object message = "OK";
		List<Object> listData = new ArrayList<>();
		for (Object doExeResult : doExeResults)
		{
			Map<String, Object> subResult = (Map<String, Object>) doExeResult;
			Object success = subResult.get("success");
			// Only a Boolean false or a missing value counts as failure; any other non-null value
			// counts as success.
			if (success == null || success.equals(false)) {
				isSuccess = false;
				message = subResult.get("message");
				break;
			} 

			Object data = subResult.get("data");
			listData.add(data);
			result.put("data", data);

			Object sysnumber = subResult.get("sysnumber");
			if (sysnumber != null) {
				result.put("sysnumber", sysnumber);
			}
		}
		// Tests the number of results, not the number of collected entries, so even a failed run
		// with several results returns a list.
		if (doExeResults != null && doExeResults.size() > 1) {
			result.put("data", listData);
		}

		// A null message from a failed result becomes the text "null"; code is always null here.
		setResult(result, isSuccess, null, String.valueOf(message));
	}

	/**
	 * Runs code "C" schemes and builds a view description instead of raw data: the last pkid, the
	 * union of entity keys, a bill-view flag, and three maps keyed by standard bill key. Unlike
	 * the other entry points, it reports a null dy with a localized message and code 0.
	 */
	@Override
	public Object load(Long orgId, String billname, String operator, DynamicObject dy) 
	{
		Map<String, Object> result = new HashMap<>(8);

		Set<String> entityKeys = new HashSet<>(8);
		Map<String, Object> dataResult = new HashMap<>(8);
		// Becomes true if any successful result lists exactly the single key "bill" or sets
		// isBillView to true.
		Boolean isBillView = false;
		Boolean isSuccess = true;
		Object message = "OK";
		try 
		{
			Map<Long, ProgrammeParserModel> parseMap = PbdProgrammeParserHelper.parse(orgId, billname, operator, "C");
			if (CollectionUtils.isEmpty(parseMap)) 
			{
				String msg = ResManager.loadKDString("未启用业务调用方案或方案中未配置展示类接口，请通过外部数据对接配置模块配置后查询。", "BusinessRulesServiceImpl_2", "scm-pbd-mservice", new Object[0]);
				setResult(result, false, 0, msg);
				return result;
			}
			log.info("调用风险大数据接口,调用展示类业务方案配置返回parseMap={}", SerializationUtils.toJsonString(parseMap));
			if (dy == null)
			{
				String msg = ResManager.loadKDString("参数错误。", "BusinessRulesServiceImpl_1", "scm-pbd-mservice", new Object[0]);
				setResult(result, false, 0, msg);
				return result;
			}
			Object data = null;
			List<Object> doExeResults = doExeBusinessRules(orgId, dy, parseMap);

			Map<String, Object> pkidMaps = new HashMap<>(8);
			Map<String, Set<String>> entitykeyMaps = new HashMap<>(8);
			for (Object doExeResult : doExeResults) 
			{
				Map<String, Object> subResult = (Map<String, Object>) doExeResult;
				Object success = subResult.get("success");
				if (success == null || success.equals(false))
				{
					isSuccess = false;
					message = subResult.get("message");
					break;
				} 

				data = subResult.get("data");
				if (data != null)
				{
					Map<String, Object> map = (Map<String, Object>) data;
					Object pkidObj = map.get("pkid");
					if (pkidObj != null) 
					{
						// When several schemes return a pkid, the last one processed wins.
						dataResult.put("pkid", pkidObj);
					}
					Object standardBillKeyObj = map.get("standardBillKey");
					if (standardBillKeyObj != null && pkidObj != null) 
					{
						pkidMaps.put(standardBillKeyObj.toString(), pkidObj);
					}

					Object entityKeysObj = map.get("entityKeys");
					if (entityKeysObj != null) 
					{
						List<String> subEntityKeys = (List<String>) entityKeysObj;
						entityKeys.addAll(subEntityKeys);

						// The first element is read before the size check, so an empty entityKeys
						// list throws here and the outer catch reports a failure.
						String billKey = subEntityKeys.get(0);
						if (subEntityKeys.size() == 1 && "bill".equals(billKey)) 
						{
							isBillView = true;
						}

						Object isBillViewObj = map.get("isBillView");
						if (isBillViewObj != null && isBillViewObj.equals(true)) 
						{
							isBillView = true;
						}

					}

					// Merges entity keys per standard bill key across schemes: two schemes for the
					// same bill returning [bill] and [entry1] give the set {bill, entry1}.
					if (standardBillKeyObj != null && entityKeysObj != null) 
					{
						String standardBillKey = standardBillKeyObj.toString();
						Object entityKeyList = entitykeyMaps.get(standardBillKey);

						List<String> subEntityKeys = (List<String>) entityKeysObj;

						if (entityKeyList != null) {

							Set<String> entityKeyOld = (Set<String>) entityKeyList;

							entityKeyOld.addAll(subEntityKeys);
							entitykeyMaps.put(standardBillKey, entityKeyOld);

						}
						else {
							Set<String> entityKeyNew = new HashSet<>(8);
							entityKeyNew.addAll(subEntityKeys);
							entitykeyMaps.put(standardBillKey, entityKeyNew);
						}

					}

				}
			}

			// The flag is true for a bill only when its merged set is exactly {"bill"}; in the
			// example above it is false. The sets are never empty here, because an empty list has
			// already thrown, so next() is safe.
			Map<String, Boolean> isBillViewMaps = new HashMap<>(8);
			for (Entry<String, Set<String>> entry : entitykeyMaps.entrySet())
			{
				Boolean isBillViewNew = false;
				Set<String> subEntityKeys = entry.getValue();

				String key = entry.getKey();
				String billKey = subEntityKeys.iterator().next();
				if (subEntityKeys.size() == 1 && "bill".equals(billKey))
				{
					isBillViewNew = true;
				}

				isBillViewMaps.put(key, isBillViewNew);
			}

			dataResult.put("isBillViewMap", isBillViewMaps);
			dataResult.put("billkeyMap", pkidMaps);
			dataResult.put("entitykeyMap", entitykeyMaps);
		}
		catch (Exception e) 
		{
			// An exception returns with no data map at all, whereas a failed scheme still returns
			// whatever was gathered before the break.
			setResult(result, false, 0, e.getMessage());
			return result;
		}
		dataResult.put("entityKeys", entityKeys);
		dataResult.put("isBillView", isBillView);

		result.put("data", dataResult);
		setResult(result, isSuccess, null, String.valueOf(message));

		log.info("调用风险大数据接口,返回result={}", SerializationUtils.toJsonString(result));

		return result;
	}

	/**
	 * Tries the bill names in order and uses the first one that yields code "B" schemes. It loads
	 * one record from the database using the first scheme's input mapping. For every scheme it
	 * then maps that record through the scheme's output mapping and merges the result into data,
	 * so later schemes overwrite keys they share with earlier ones. doExeBusinessRules is not
	 * called here.
	 */
	@Override
	public Object loadBusinessInfos(Long orgId, List<String> billnames, String operator, DynamicObject dy)
	{

		Map<String, Object> result = new HashMap<>(8);

		try 
		{

			// An empty billnames list leaves this map empty and produces the not-configured reply;
			// a null list throws, which is reported through the catch.
			Map<Long, ProgrammeParserModel> parseMap = new HashMap<>(8);
			for (String billname : billnames)
			{
				parseMap = PbdProgrammeParserHelper.parse(orgId, billname, operator, "B");
				if (!CollectionUtils.isEmpty(parseMap)) 
				{
					break;
				}
			}
			if (CollectionUtils.isEmpty(parseMap)) 
			{
				String msg = ResManager.loadKDString("未启用业务调用方案或方案中未配置填充类接口，请通过外部数据对接配置模块配置后查询。", "BusinessRulesServiceImpl_3", "scm-pbd-mservice", new Object[0]);
				setResult(result, false, 0, msg);
				return result;
			}

			Set<Entry<Long, ProgrammeParserModel>> entrySet = parseMap.entrySet();

			// The input mapping and the database load come only from whichever entry the returned
			// map iterates first.
			Entry<Long, ProgrammeParserModel> next = entrySet.iterator().next();
			ProgrammeParserModel model0 = next.getValue();
			DynamicObject standardDy = model0.getLoadSingleStandardapi();
			Long entryEntityId = model0.getStandardEntryEntityId();
			List<ParseFieldMapping> inputMapping = PbdServiceRuleMappingHelper.inputMapping(dy, model0, standardDy,
					entryEntityId);
			log.info("inputMapping={}", SerializationUtils.toJsonString(inputMapping));
			String standardBillKey = model0.getStandardBillKey();
			List<String> entityKeys = model0.getStandardEntityKeys();
			DynamicObject load = PbdBussinessInfoUtils.loadByDB(inputMapping, -1, standardBillKey, entityKeys);
			if (load == null) 
			{
				setResult(result, false, 0, "query no data");
				return result;
			}

			Map<String, Object> data = new HashMap<>(8);
			for (Entry<Long, ProgrammeParserModel> entry : entrySet) 
			{
				Long key = entry.getKey();
				// The span reuses the doExeBusinessRules label, tagged with the scheme key.
				try (TraceSpan span = Tracer.create("BusinessRulesServiceImpl.doExeBusinessRules", String.valueOf(key))) 
				{
					ProgrammeParserModel model = entry.getValue();
					standardDy = model.getLoadSingleStandardapi();
					entryEntityId = model.getStandardEntryEntityId();
					List<ParseFieldMapping> outputMapping = PbdServiceRuleMappingHelper.outputMapping(dy, model, standardDy, entryEntityId);
					log.info("outputMapping={}", SerializationUtils.toJsonString(outputMapping));
					Object standardResult = PbdStandardApiMapperHelper.parseDyToObjectResult(load, model, outputMapping);
					Map<String, Object> targetResult = PbdServiceHandlerHelper.parseResultToTargetBillKey(outputMapping, standardResult);
					data.putAll(targetResult);
				}
			}

			// On success both code and message are null.
			setResult(result, true, null, null);
			result.put("data", data);

		}
		catch (Exception e) 
		{
			setResult(result, false, 0, e.getMessage());
		}

		return result;
	}

	/**
	 * Overwrites all three status keys. Callers pass code 0 for configuration, parameter and
	 * exception failures, and null otherwise.
	 */
	private void setResult(Map<String, Object> result, Boolean isSuccess, Integer code, String msg) {
		result.put("success", isSuccess);
		result.put("code", code);
		result.put("message", msg);
	}

	/**
	 * Precondition: parseMap is non-empty, which every caller checks; otherwise iterator().next()
	 * throws NoSuchElementException. The chosen first scheme runs on the calling thread before
	 * anything is submitted. The other results follow in the iteration order of resultMap, not in
	 * submission order. A task failure surfaces from Future.get as an ExecutionException, which
	 * propagates and skips the call-log save.
	 */
	private List<Object> doExeBusinessRules(Long orgId, DynamicObject dy, Map<Long, ProgrammeParserModel> parseMap)
			throws Exception {
		List<Object> doExeResults = new ArrayList<>(8);

		ProgrammeParserModel firstModel = null;
		Set<Entry<Long, ProgrammeParserModel>> entrySet = parseMap.entrySet();

		// 优先同步执行金蝶云企业信息接口，其余接口提交线程池并发执行
		Long entityKey = null;
		// Prefers the scheme whose source number contains the Kingdee Cloud marker and whose
		// platform API number equals the company-info API, ignoring case; if none matches, the
		// map's first entry is used. A null from either getter would throw here.
		Optional<Entry<Long, ProgrammeParserModel>> findAny = entrySet.stream().filter(t -> t.getValue()
				.getSyssourceNumber().contains("KD_KingdeeCloud") && t.getValue().getPlatformApiNumber().equalsIgnoreCase("SRM_KD_CLOUD_GETCOMPANYINFO")).findFirst();
		if (findAny.isPresent()) 
		{
			firstModel = findAny.get().getValue();
			entityKey = findAny.get().getKey();
		}
		else {

			Entry<Long, ProgrammeParserModel> next = entrySet.iterator().next();
			firstModel = next.getValue();
			entityKey = next.getKey();
		}

		// Keyed by model id, so results for the same model merge into one call-log object through
		// buildCallLog.
		Map<Long, DynamicObject> callLogMap = new HashMap<>(8);

		try (TraceSpan span = Tracer.create("BusinessRulesServiceImpl.doExeBusinessRules", String.valueOf(entityKey)))
		{
			StandardApiService standardApiService0 = new StandardApiService(firstModel, dy, orgId);
			Object doExeResult0 = standardApiService0.doExeBusinessRules();
			log.info("entityId={},doExeResult0={}", entityKey, doExeResult0);
			doExeResults.add(doExeResult0);
			setCallLogMap(firstModel, callLogMap, doExeResult0);
		}


		Map<Long, Future<Object>> resultMap = new HashMap<>(8);
		for (Entry<Long, ProgrammeParserModel> entry : entrySet) {
			Long key = entry.getKey();

			// Skips the scheme that has already run synchronously.
			if (key.equals(entityKey)) 
			{
				continue;
			}

			try (TraceSpan span = Tracer.create("BusinessRulesServiceImpl.doExeBusinessRules", String.valueOf(key))) 
			{
				ProgrammeParserModel model = entry.getValue();

				StandardApiService standardApiService = new StandardApiService(model, dy, orgId);
				// The same dy instance is handed to every concurrent task.
				Future<Object> submit = workerThreadPool.submit(standardApiService);
				resultMap.put(key, submit);
			}
		}

		for (Entry<Long, Future<Object>> entry : resultMap.entrySet()) 
		{
			Long key = entry.getKey();
			ProgrammeParserModel model = parseMap.get(key);

			// Blocks with no timeout until the task finishes.
			Object standardResult = entry.getValue().get();
			log.info("entityId={},doExeResult0={}", entityKey, standardResult);
			doExeResults.add(standardResult);
			setCallLogMap(model, callLogMap, standardResult);
		}

		// All call logs are saved in a single batch, only after every task has completed.
		if (!CollectionUtils.isEmpty(callLogMap))
		{
			DynamicObject[] dys = callLogMap.values().toArray(new DynamicObject[callLogMap.size()]);
			SaveServiceHelper.save(dys);
		}
		return doExeResults;
	}

	/**
	 * Reads calllogEntity from a result map and combines it with any log already built for the
	 * same model id. Any exception, such as a result that is not a map, is only logged as a
	 * warning, so call logging never fails the scheme run.
	 */
	private void setCallLogMap(ProgrammeParserModel model, Map<Long, DynamicObject> callLogMap, Object doExeResult) 
	{
		try 
		{
			Long id = model.getId();

			Map<String, Object> subResult = (Map<String, Object>) doExeResult;
			PbdServiceCalllogEntity calllogEntity = (PbdServiceCalllogEntity) subResult.get("calllogEntity");

			DynamicObject callLog = callLogMap.get(id);
			DynamicObject buildCallLog = PbdServiceCalllogUtils.buildCallLog(model, callLog, calllogEntity);
			callLogMap.put(id, buildCallLog);
		} 
		catch (Exception e) 
		{
			log.warn(e);
		}
	}

	/**
	 * Parses code "D" schemes, reads the monitor JSON into a TycMonitorDto, and picks the matching
	 * scheme by type name or numeric type. It records a call log with status code "A" and passes
	 * the dto to CallBackApiServiceHelper. There is no catch, so exceptions propagate to the
	 * caller, but the finally block still saves any call log already built.
	 */
	@Override
	public Object callback(Long orgId, String billname, String operator,String monitorStr) throws Exception 
	{
		Map<String, Object> result = new HashMap<>(8);
		Map<Long, DynamicObject> callLogMap = new HashMap<>(8);
		try
		{
			Map<Long, ProgrammeParserModel>parseMap = PbdProgrammeParserHelper.parse(orgId, billname, operator, "D");
			// Loaded up front because the same message serves both the empty-configuration case
			// and the no-match case.
			String msg = ResManager.loadKDString("未启用业务调用方案或方案中未配置回调类接口，请通过外部数据对接配置模块配置后调用。", "BusinessRulesServiceImpl_6", "scm-pbd-mservice", new Object[0]);
			if (CollectionUtils.isEmpty(parseMap))
			{
				setResult(result, false, 0, msg);
				return result;
			}
			log.info("调用风险大数据接口,调用回调类业务方案配置返回parseMap={}", SerializationUtils.toJsonString(parseMap));
			if (StringUtils.isBlank(monitorStr))
			{
				setResult(result, false, 0, ResManager.loadKDString("参数错误。", "BusinessRulesServiceImpl_1", "scm-pbd-mservice", new Object[0]));
				return result;
			}
			ProgrammeParserModel model = null;

			TycMonitorDto dto = SerializationUtils.fromJsonString(monitorStr, TycMonitorDto.class);
			// A null dto leaves the name and type null; the numeric branch then never matches, so
			// model is null and the no-match reply is returned.
			Integer type = dto == null ? null : dto.getType();
			String changeTablename = dto == null ? null : dto.getTypeName();
			model = matchProgrammeParseModelByApiType(parseMap, changeTablename, type);

			if (model == null || dto==null) 
			{
				setResult(result, false, 0, msg);
				return result;
			}
			Map<String, Object> subResult = new HashMap<>(8);
			PbdServiceCalllogEntity calllogEntity = PbdServiceCalllogUtils.buildPbdServiceCalllogEntity(model.getStandardapi(), model.getPlatformapi(), "A", null,dto);
			subResult.put("calllogEntity", calllogEntity);
			// The log is placed in the map before the callback data is saved, so the finally block
			// persists it even if saveCallBackData throws.
			setCallLogMap(model, callLogMap, subResult);

			CallBackApiServiceHelper.saveCallBackData(orgId, dto, model);
			setResult(result, true, null, null);
		}
		finally
		{
			if (!CollectionUtils.isEmpty(callLogMap))
			{
				DynamicObject[] dys = callLogMap.values().toArray(new DynamicObject[callLogMap.size()]);
				SaveServiceHelper.save(dys);
			}
		}


		return result;
	}

	/**
	 * A non-empty table name is matched by exact equality with the platform API name; otherwise
	 * the full name is parsed as an integer and compared with type. Entries with blank names are
	 * skipped and the first hit in map order wins. Example: full name "12" with type 12 matches;
	 * full name "abc" becomes -1 and matches only when type is -1.
	 */
	private ProgrammeParserModel matchProgrammeParseModelByApiType(Map<Long, ProgrammeParserModel> parseMap,
			String changeTablename, Integer type)
	{
		ProgrammeParserModel model=null;
		for (Entry<Long, ProgrammeParserModel> entry : parseMap.entrySet()) 
		{
			ProgrammeParserModel value = entry.getValue();
			
			if (StringUtils.isNotEmpty(changeTablename))
			{
				String platformApiName = value.getPlatformApiName();
				if (StringUtils.isBlank(platformApiName)) 
				{
					continue;
				}
				if(changeTablename.equals(platformApiName))
				{
					model = value;
					break;
				}
			}
			else
			{
				String platformApiFullName = value.getPlatformApiFullName();
				if (StringUtils.isBlank(platformApiFullName)) 
				{
					continue;
				}
				Integer parseplatformApiFullNameInt = getPlatformApiType(platformApiFullName);
				if(parseplatformApiFullNameInt.equals(type))
				{
					model = value;
					break;
				}
			}
			

		}
		return model;
	}

	/**
	 * parseInt rejects surrounding spaces, so " 5" yields -1 as well.
	 */
	private Integer getPlatformApiType(String platformApiFullName) {
		Integer parseplatformApiFullNameInt = -1;
		try 
		{
			parseplatformApiFullNameInt = Integer.parseInt(platformApiFullName);
		}
		catch (Exception e) 
		{
			// 非数字时返回-1
		}
		return parseplatformApiFullNameInt;
	}
}
