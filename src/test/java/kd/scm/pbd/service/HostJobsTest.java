/*
 * Runs each upgrade step through beforeExecuteSqlWithResult with the same arguments, and the org
 * checker through checkBizClear. Both work against records saved with HostData and rows written by
 * SQL on the scm route, and the assertions read the result log, stored records, table rows or
 * helper counters.
 */
package kd.scm.pbd.service;

import static kd.scm.pbd.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pbd.service.checker.SrmOrgBizCheckerImpl;

/** The upgrade steps (PbdBidAppDisableService, PbdGrayConfigUpgradeService, PbdMallGoodsUpgradeService, PbdSwParamUpgradeService) and SrmOrgBizCheckerImpl from their entries. */
class HostJobsTest {
    private static final DBRoute ROUTE = DBRoute.of("scm");

    @BeforeEach
    void reset() {
        EntityStore.clear();
        // Rows written by SQL are also deleted before each test, so the mall goods totals count
        // only the current test's rows.
        for (String table : new String[]{"t_bid_project", "t_mal_goods", "t_mal_goods_price", "t_mal_goods_status"}) {
            DB.execute(ROUTE, "delete from " + table, null);
        }
    }

    private static String deployStatus(String appId) {
        return BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp").getString("deploystatus");
    }

    @Test
    void bidAppsAreDisabledWithoutLicenceOrBidData() {
        save("bos_devportal_bizapp", "id", "101/HIPCXLPU", "number", "BID", "deploystatus", "0");
        save("bos_devportal_bizapp", "id", "101/NKY=9OLA", "number", "TEN", "deploystatus", "0");
        // Counted before the run so the check sees only the permission clears made by this run.
        int cleared = PermissionServiceHelper.getClearedCount();
        UpgradeResult result = new PbdBidAppDisableService().beforeExecuteSqlWithResult("1", "1", "scm", null);
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("应用BID禁用成功。应用TEN禁用成功。"), result.getLog());
        // With no t_bid_project rows, both apps are disabled: deploystatus goes from 0 to 1, and
        // permissions are cleared once per app.
        assertEquals("1", deployStatus("101/HIPCXLPU"));
        assertEquals("1", deployStatus("101/NKY=9OLA"));
        assertEquals(cleared + 2, PermissionServiceHelper.getClearedCount());
    }

    @Test
    void bidAppsStayWithBidDataAndAMissingAppFailsAlone() {
        save("bos_devportal_bizapp", "id", "101/HIPCXLPU", "number", "BID", "deploystatus", "0");
        UpgradeResult result = new PbdBidAppDisableService().beforeExecuteSqlWithResult("1", "1", "scm", null);
        // Only BID exists, so TEN's failure is written to the log while BID is still disabled.
        assertTrue(result.getLog().contains("应用BID禁用成功。应用TEN禁用失败，失败原因："), result.getLog());

        // BID is saved back with status 0, because the run above set it to 1.
        save("bos_devportal_bizapp", "id", "101/HIPCXLPU", "number", "BID", "deploystatus", "0");
        // A single bid project row makes the step skip disabling altogether, leaving BID at 0.
        DB.execute(ROUTE, "insert into t_bid_project (fid) values (1)", null);
        result = new PbdBidAppDisableService().beforeExecuteSqlWithResult("1", "1", "scm", null);
        assertTrue(result.getLog().startsWith("招标立项存在使用数据，无需执行禁用"), result.getLog());
        assertEquals("0", deployStatus("101/HIPCXLPU"));
    }

    @Test
    void grayConfigIsHandedToTheHost() {
        UpgradeResult result = new PbdGrayConfigUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null);
        assertTrue(result.isSuccess());
        // The step records the gray control value gray under the key pbd.
        assertEquals("gray", LicenseGrayServiceHelper.getGrayControls().getProperty("pbd"));
    }

    @Test
    void mallGoodsGetPriceAndStatusIdsOverSeveralPages() {
        List<Object[]> goods = new ArrayList<>();
        // Creates 2003 goods rows; price links sit on goods 1 and 2002, and the status link sits
        // on goods 2003.
        for (long id = 1; id <= 2003; id++) {
            goods.add(new Object[]{id});
        }
        DB.executeBatch(ROUTE, "insert into t_mal_goods (fid) values (?)", goods);
        DB.execute(ROUTE, "insert into t_mal_goods_price (fid, fmallgoodsid) values (501, 1), (502, 2002)", null);
        DB.execute(ROUTE, "insert into t_mal_goods_status (fid, fmallgoodsid) values (601, 2003)", null);
        UpgradeResult result = new PbdMallGoodsUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null);
        assertTrue(result.isSuccess());
        // The log reports two price links, one status link and 2003 goods in total.
        assertTrue(result.getLog().startsWith("priceTotal：2statusTotal：1total：2003"), result.getLog());
        // The links on the last goods ids are written too, so the step reads to the end of the
        // table.
        assertEquals(502L, DB.queryDataSet("t", ROUTE, "select fpriceinfoid from t_mal_goods where fid = 2002").next().getLong("fpriceinfoid"));
        assertEquals(601L, DB.queryDataSet("t", ROUTE, "select fstatusinfoid from t_mal_goods where fid = 2003").next().getLong("fstatusinfoid"));
    }

    @Test
    void swParamUpgradeIsSkippedWithoutLicence() {
        UpgradeResult result = new PbdSwParamUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null);
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().startsWith("未购买供应商协同云相关许可，无需执行参数升级"), result.getLog());
        // Without the licence, the step reports success but writes no bos_sysparameter record.
        assertTrue(EntityStore.find("bos_sysparameter", null).isEmpty());
    }

    @Test
    void purchaseOrgCheckIsBlockedByPurchaseInfoThenByRegisteredChecks() {
        SrmOrgBizCheckerImpl checker = new SrmOrgBizCheckerImpl();
        DynamicObject entity = save("bos_entityobject", "number", "pm_purorder");
        // This registered check reports its msg when a pm_purorder record has the org in its org
        // field.
        save("pbd_org_checkerregister", "entity", entity, "orgfield", "org", "msg", "有采购订单", "enable", "1", "preset", "1");
        // With no business data, the checker returns an empty string, not null.
        assertEquals("", checker.checkBizClear(7L));

        // A purchase order of org 7 triggers the registered message.
        save("pm_purorder", "org", 7L);
        assertEquals("有采购订单", checker.checkBizClear(7L));

        // Material purchase info created by org 7 takes precedence: its fixed message replaces the
        // registered one.
        save("bd_materialpurchaseinfo", "createorg", 7L);
        assertEquals("当前采购组织下已维护物料采购信息，不允许取消其采购组织职能", checker.checkBizClear(7L));
    }
}
