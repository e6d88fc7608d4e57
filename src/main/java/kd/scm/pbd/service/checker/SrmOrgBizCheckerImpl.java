/*
 * Checks whether a purchasing organization still has business data before its purchasing role is
 * removed, and returns message text that is empty when nothing blocks the change. Material
 * purchase info created by the org is checked first. Only when none exists are the enabled preset
 * registrations scanned; each registration names an entity and the org field to test.
 */
package kd.scm.pbd.service.checker;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description:采购组织业务数据实现类
 *
 */
public class SrmOrgBizCheckerImpl implements IOrgBizChecker {

    private static final String BD_MATERIALPURCHASEINFO = "bd_materialpurchaseinfo";
    private static final String PBD_ORG_CHECKERREGISTER = "pbd_org_checkerregister";
    private static final String CREATEORG = "createorg";
    private static final String ORG = "org";
    private static final String PRESET = "preset";

    @Override
    public String checkBizClear(long orgId) {
        StringBuilder checkMsg = new StringBuilder();

        QFilter[] bdOrgFilter = new QFilter[]{new QFilter(CREATEORG, "=", orgId)};
        // A hit here ends the check with a single message, and the registrations are not scanned.
        boolean isExist = QueryServiceHelper.exists(BD_MATERIALPURCHASEINFO, bdOrgFilter);
        if (isExist) {
            checkMsg.append(ResManager.loadKDString("当前采购组织下已维护物料采购信息，不允许取消其采购组织职能", "SrmOrgBizCheckerImpl_0", "scm-pbd-mservice", new Object[0]));
        } else {
            // 取出需要校验的单据
            QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter(PRESET, "=", "1")};
            DynamicObjectCollection dyoCol = QueryServiceHelper.query(PBD_ORG_CHECKERREGISTER, "entity.number,orgfield,msg", filters);
            String orgField = ORG;
            String entity = "";
            // With nothing registered there is nothing to block, so the empty text is returned.
            if (CollectionUtils.isEmpty(dyoCol)) {
                return checkMsg.toString();
            }
            for (int i = 0; i < dyoCol.size(); i++) {
                orgField = dyoCol.get(i).getString("orgfield");
                entity = dyoCol.get(i).getString("entity.number");
                // Rows without an entity number are skipped. orgField is read from each row, so
                // each entity can be tested on its own org field.
                if (StringUtils.isBlank(entity)) {
                    continue;
                }
                QFilter[] orgFilter = new QFilter[]{new QFilter(orgField, "=", orgId)};
                if (QueryServiceHelper.exists(entity, orgFilter)) {
                    checkMsg.append(dyoCol.get(i).getString("msg"));
                    // 组装校验错误内容
                    if (i != dyoCol.size() - 1) {
                        checkMsg.append("。\n");
                    }
                }
            }
        }

        return checkMsg.length() > 0 ? checkMsg.toString() : "";
    }
}
