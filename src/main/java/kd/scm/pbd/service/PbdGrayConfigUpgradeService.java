/*
 * Upgrade hook that loads the license gray-control configuration from a fixed classpath file.
 */
package kd.scm.pbd.service;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

/**
 * @Description 导入许可灰度配置的升级服务
 */
public class PbdGrayConfigUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 导入灰度配置
        LicenseGrayServiceHelper.parseLicenseGrayControlFile("/grayConfig/licenseGrayControl_constellation_scm3.config");
        // Success is set unconditionally; an exception from the parse call propagates out instead
        // of being recorded in the result.
        result.setSuccess(true);
        return result;
    }
}
