/*
 * Saves logistics suppliers, and resolves a tracking number to a logistics supplier id. It matches
 * the number through KuaidiMatchNumberHelper, then finds or creates the supplier record keyed by
 * the matched company code.
 */
package kd.scm.pbd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.scm.common.kuaidi100.util.KuaidiMatchNumberHelper;
import kd.scm.pbd.business.PbdLogSupplierInfoHelper;

public final class PbdLogSupplierInfoService implements IPbdLogisticsSupplierInfoService {
    @Override
    public Long saveSupplierInfo(Map<String, String> paramMap) {
        // 调用Helper保存物流公司
        return PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(paramMap);
    }

    @Override
    public Long matchFullLogisticsSupplierId(String logisticsNum) {
        Long logisticsSupplierId = null;
        // The match helper may return several candidate carriers for one tracking number.
        List<Map<String, String>> matchLogisticsInfo = KuaidiMatchNumberHelper.executeMatchLogisticsInfo(logisticsNum);
        if (!matchLogisticsInfo.isEmpty()) {
            // 只保留一个结果
            Map<String, String> map = matchLogisticsInfo.get(0);
            String comCode = map.get("comCode");
            String name = map.get("name");
            // The matched comCode serves as the supplier number for lookup and creation.
            logisticsSupplierId = PbdLogSupplierInfoHelper.getLogisticsSupplierIdForNumber(comCode);
            if(logisticsSupplierId == null) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("number", comCode);
                paramMap.put("name", name);
                // 不存在.新增一条
                logisticsSupplierId = PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(paramMap);
            }else {
                // 存在,更新名称
                PbdLogSupplierInfoHelper.updateLogisticsSupplierInfo(logisticsSupplierId, name);
            }
        } else {
            String message = ResManager.loadKDString("查无结果，请检查您输入的物流单号是否有误。", "PbdLogSupplierInfoService_0", "scm-pbd-mservice",
                    new Object[] {});
            // An unmatched tracking number raises an exception instead of returning null.
            throw new KDException(new ErrorCode("exception", message), new Object[] {message});
        }
        return logisticsSupplierId;
    }
}
