/*
 * This upgrade hook switches on the enable_sw parameter of the pbd app at the root organization.
 * It acts only when a license exists in one of the six listed groups and no supplier partner users
 * are present. It first saves the parameter through SystemParamServiceHelper. If that throws, it
 * edits the stored JSON in T_BAS_SYSPARAMETER directly and clears the product-setting cache.
 * beforeExecuteSqlWithResult wraps this with the same result and rethrow pattern, collecting
 * messages in one StringBuilder.
 */
package kd.scm.pbd.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PbdSwParamUpgradeService implements IUpgradeService {
	
	private static Log logger = LogFactory.getLog(PbdSwParamUpgradeService.class);
	
	/**
	 * Holding a license in any one of these groups is enough to continue.
	 */
	private static final String[] LICGROUP = {"PRO_SC", "PRO_SRM", "PRO_PMAL", "PRO_ADM", "PRO_QUO","PRO_TND"};
	/**
	 * Both the service path and the SQL path write under this key, so the stored value is the same
	 * either way.
	 */
	private static final String PARAM_KEY = "enable_sw";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder resultMsg = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始升级启用供应商工作台参数","PbdSwParamUpgradeService_0","scm-pbd-mservice",new Object[0]));
            boolean upgradeResult = upgrade(dbKey,resultMsg);
            if(upgradeResult) {
                result.setSuccess(true);
            }else {
                result.setSuccess(false);
                result.setErrorInfo(resultMsg.toString());
            }
            result.setLog(resultMsg.append(ResManager.loadKDString("升级启用供应商工作台参数完毕","PbdSwParamUpgradeService_1","scm-pbd-mservice",new Object[0])).toString());
            return result;

        }catch (Exception e) {
            result.setErrorInfo(resultMsg.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级启用供应商工作台参数执行异常","PbdSwParamUpgradeService_2","scm-pbd-mservice",new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
	}
	
	public boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
		boolean hasLic = false;
		for (String licKey : LICGROUP) {
			// The loop stops at the first group that has a license.
			if(LicenseServiceHelper.checkGroup(licKey).getHasLicense()) {
				hasLic = true;
				break;
			}
		}
		if(!hasLic) {
			pProcessInfo.append(ResManager.loadKDString("未购买供应商协同云相关许可，无需执行参数升级","PbdSwParamUpgradeService_3","scm-pbd-mservice",new Object[0]));
			// Without a license the run still counts as success, with only a note added to the
			// log.
			return true;
		}
		
		// 存在供应商用户直接跳过
		if(this.hasSupplierUserData("sys")) {
			// When supplier users already exist, the parameter is left untouched and the run
			// reports success.
			pProcessInfo.append(ResManager.loadKDString("存在供应商用户，无需执行参数升级","PbdSwParamUpgradeService_4","scm-pbd-mservice",new Object[0]));
			return true;
		}
		
		// 100000 is used only when getRootOrgId throws. That case is noted in the process text.
		Long orgId = 100000L;
		try {
			orgId = OrgUnitServiceHelper.getRootOrgId();
		} catch (Exception e) {
			pProcessInfo.append(ResManager.loadKDString("获取根组织失败，默认设置为ID为100000的根组织","PbdSwParamUpgradeService_5","scm-pbd-mservice",new Object[0]));
		}
		
		try {
			// The SQL path runs only after the service call throws. Its own exceptions propagate
			// to beforeExecuteSqlWithResult.
			this.updateByService(pProcessInfo, orgId);
		} catch (Exception e) {
			pProcessInfo.append(ResManager.loadKDString("通过服务升级供应商工作台参数失败，开始执行脚本升级","PbdSwParamUpgradeService_6","scm-pbd-mservice",new Object[0]));
			// 直接通过sql更新
			this.updateBySql(orgId);
		}
		return true;
	}
	
	
	private void updateByService(StringBuilder pProcessInfo, Long orgId) {
		// 设置pbd应用在该组织下的enable_sw参数值
		AppParam appParam = new AppParam();
		// View type "15" matches FVIEWTYPEID '15' in updateBySql, so both paths target the same
		// parameter row.
		appParam.setViewType("15");
		appParam.setOrgId(orgId);
		AppInfo appInfo = AppMetadataCache.getAppInfo("pbd");
		appParam.setAppId(appInfo.getId());
		// 设置参数值
		Map<String, Object> params = new HashMap<>(2);
		// Only enable_sw is passed, set to true.
		params.put(PARAM_KEY, true);
		SystemParamServiceHelper.saveAppParameter(appParam, params);
	}
	
	private void updateBySql(Long orgId) {
		DBRoute dbRoute = new DBRoute("sys");
		// 供应商工作台参数系统内置主键
		String sql = "SELECT fid,FDATA FROM T_BAS_SYSPARAMETER WHERE  FORGID = ? AND FPARAMID= '3R9L2XHTHUAZ' AND FVIEWTYPEID = '15' ";
		// The org id is bound as a parameter instead of being concatenated into the SQL.
		try (DataSet ds = DB.queryDataSet("PbdSwParamUpgradeService.updateBySql", dbRoute,sql,new Object[] {orgId})) {
			// Only the first matching row is changed. If none exists, nothing is written and the
			// cache is not cleared.
			if(ds.hasNext())  {
				Row row = ds.next();
				//参数主键
				String id = row.getString("fid");
				// 参数json数据
				String FDATA = row.getString("FDATA");
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(FDATA, Map.class);
				dataMap.put(PARAM_KEY, true);
				// 更新json数据
				String updatesql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE  FID = ? ";
				DB.execute(dbRoute,updatesql,new Object[] {SerializationUtils.toJsonString(dataMap),id});
				// 清除缓存
				ICoreProductSettingService settingService = (ICoreProductSettingService) ServiceFactory
						.getService(ICoreProductSettingService.class);
				// The cache is cleared after the direct write so the new value is read instead of
				// a cached copy.
				settingService.clearAllCache();
			}
		}
	}
	
	/**
	 * 判断是否存在供应商用户数据
	 * @param dbKey
	 * @return 是否存在供应商用户
	 */
	private boolean hasSupplierUserData(String  dbKey) {
    	// Any single row with user type '3' is enough to make the check true.
    	String sql = "SELECT 1 FROM T_SEC_BIZPARTNERUSER WHERE FUSERTYPE = '3'";
		DBRoute dbRoute = new DBRoute(dbKey);
		// The query has no parameters, so null is passed for them. isEmpty is false as soon as one
		// row exists.
		try (DataSet ds = DB.queryDataSet("PbdSwParamUpgradeService.hasSupplierUserData", dbRoute,sql,null)) {
			return !ds.isEmpty();
		}
	}

}
