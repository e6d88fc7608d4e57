/*
 * The example that does the host's part: puts a little data into the host stand-in, then calls
 * each job of JOBS.md from its entry class, as the host would, and prints each job's result.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.service.PbdBidAppDisableService;
import kd.scm.pbd.service.PbdGrayConfigUpgradeService;
import kd.scm.pbd.service.PbdMallGoodsUpgradeService;
import kd.scm.pbd.service.PbdSwParamUpgradeService;
import kd.scm.pbd.service.checker.SrmOrgBizCheckerImpl;

public class HostExample {

    public static void main(String[] args) throws Exception {
        java.util.logging.LogManager.getLogManager().reset();
        DBRoute route = DBRoute.of("scm");
        save("bos_devportal_bizapp", "id", "101/HIPCXLPU", "number", "BID", "deploystatus", "0");
        save("bos_devportal_bizapp", "id", "101/NKY=9OLA", "number", "TEN", "deploystatus", "0");
        DB.execute(route, "insert into t_mal_goods (fid) values (1), (2), (3)", null);
        DB.execute(route, "insert into t_mal_goods_price (fid, fmallgoodsid) values (11, 1), (12, 2)", null);
        DB.execute(route, "insert into t_mal_goods_status (fid, fmallgoodsid) values (21, 3)", null);
        save("bd_materialpurchaseinfo", "createorg", 100L);

        print("J5", upgradeLog(new PbdBidAppDisableService().beforeExecuteSqlWithResult("1", "1", "scm", null)));
        print("J6", "success=" + new PbdGrayConfigUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null).isSuccess()
                + " gray controls " + LicenseGrayServiceHelper.getGrayControls());
        print("J8", upgradeLog(new PbdMallGoodsUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null)));
        print("J9", upgradeLog(new PbdSwParamUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null)));
        print("J14", new SrmOrgBizCheckerImpl().checkBizClear(100L) + " / org 200: '" + new SrmOrgBizCheckerImpl().checkBizClear(200L) + "'");
    }

    private static String upgradeLog(UpgradeResult result) {
        return "success=" + result.isSuccess() + " " + result.getLog();
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
