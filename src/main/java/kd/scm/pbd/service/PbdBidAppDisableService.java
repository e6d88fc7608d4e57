/*
 * Upgrade hook that disables the bid and electronic-tendering applications when neither license
 * nor data for them is present. beforeExecuteSqlWithResult calls upgrade, which first checks the
 * licensed modules and the TEN feature. It then checks for rows in t_bid_project, and only if both
 * checks fail calls disableApp for each app. All progress and failure text is accumulated in one
 * StringBuilder that becomes the upgrade log or error info.
 */
package kd.scm.pbd.service;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;

public class PbdBidAppDisableService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PbdBidAppDisableService.class);
    private static final String BID_APP_ID = "101/HIPCXLPU";
    private static final String TEN_APP_ID = "101/NKY=9OLA";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is set to warning before any outcome is known.
        result.setEl("warning");
        final StringBuilder resultMsg = new StringBuilder();
        try {
            // 执行开始
            result.setLog(ResManager.loadKDString("开始执行招投标应用禁用功能",
                    "PbdBidAppDisableService_0", "scm-pbd-mservice", new Object[0]));
            // upgrade returns true on every path, so the result is marked successful unless an
            // exception escapes.
            boolean upgradeResult = this.upgrade(dbKey, resultMsg);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(resultMsg.toString());
            }
            result.setLog(resultMsg.append(ResManager.loadKDString("执行招投标应用禁用功能升级完毕。",
                    "PbdBidAppDisableService_1", "scm-pbd-mservice", new Object[0])).toString());
        } catch (Exception e) {
            result.setErrorInfo(resultMsg.append(e.getMessage()).toString());
            result.setSuccess(false);

            String errorInfo = ResManager.loadKDString("执行招投标应用禁用功能执行异常",
                    "PbdBidAppDisableService_2", "scm-pbd-mservice", new Object[0]);
            logger.error(errorInfo, e);
            // After logging, the exception is rethrown as a business exception carrying the
            // messages accumulated so far.
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    public boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // 校验电子招投标、招投标模块许可
        Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
        Map<String, Object> checkRes = FeatureCheckUtil.checkTenFeature();
        // Disabling is skipped when the module set is non-empty and contains "BID" or "bid", or
        // when the TEN check reports hasLicense. With an empty module set, hasLicense is not
        // consulted and the data check runs next.
        if (!CollectionUtils.isEmpty(licenseModules) && (licenseModules.contains("BID") || licenseModules.contains("bid")
                || (boolean) checkRes.get("hasLicense"))) {
            pProcessInfo.append(ResManager.loadKDString("包含招投标相关许可，无需执行禁用",
                    "PbdBidAppDisableService_3", "scm-pbd-mservice", new Object[0]));
            return true;
        }
        // 校验是否存在电子招投标、招投标数据
        if (hasBidData(dbKey)) {
            pProcessInfo.append(ResManager.loadKDString("招标立项存在使用数据，无需执行禁用",
                    "PbdBidAppDisableService_4", "scm-pbd-mservice", new Object[0]));
            return true;
        }
        // 禁用招投标应用
        disableApp(BID_APP_ID, pProcessInfo, "BID");
        // 禁用电子招投标应用
        disableApp(TEN_APP_ID, pProcessInfo, "TEN");
        return true;
    }

    private boolean hasBidData(String dbKey) {
        String bidSql = "select fid from t_bid_project";
        DBRoute dbRoute = new DBRoute(dbKey);
        try (DataSet ds = DB.queryDataSet("PbdBidAppDisableService.beforeExecuteUnEqulesSqlWithResult", dbRoute, bidSql, null)) {
            // Any row in the project table counts as existing data.
            return !ds.isEmpty();
        }
    }

    private void disableApp(String bizAppId, StringBuilder pProcessInfo, String appNumber) {
        try {
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // Deploy status "1" is set on the cached metadata and then persisted by the save
            // below.
            metadata.getAppElement().setDeployStatus("1");
            // 服务调用，元数据保存
            AppWriter appWrite = new AppWriter();
            Map<String, Object> result = appWrite.save(metadata);
            if ("true".equalsIgnoreCase(result.get("success").toString())) {
                // User app caches are cleared only when the save reports success "true".
                PermissionServiceHelper.clearAllUserAppCache();
            }
        } catch (Exception e) {
            pProcessInfo.append(ResManager.loadKDString("应用", "PbdBidAppDisableService_5", "scm-pbd-mservice", new Object[0]))
                    .append(appNumber).append(ResManager.loadKDString("禁用失败，失败原因：", "PbdBidAppDisableService_6",
                    "scm-pbd-mservice", new Object[0])).append(ExceptionUtil.wrapExceptionErrorInfo(e));
            // Returning here keeps the success message from being appended. A failure for BID does
            // not prevent the TEN attempt, since upgrade calls both in turn.
            return;
        }
        pProcessInfo.append(ResManager.loadKDString("应用", "PbdBidAppDisableService_5", "scm-pbd-mservice", new Object[0]))
                .append(appNumber)
                .append(ResManager.loadKDString("禁用成功。", "PbdBidAppDisableService_7", "scm-pbd-mservice", new Object[0]));
    }
}
