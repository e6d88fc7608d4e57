/*
 * The example that does the host's part: puts a little data into the host stand-in, then calls
 * each job of JOBS.md from its entry class, as the host would, and prints each job's result.
 */
package example;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsGoodsSalesSyncTask;
import kd.scm.pbd.service.PbdBidAppDisableService;
import kd.scm.pbd.service.PbdEsSearchServiceImpl;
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

        DynamicObject salesConfig = save("pbd_esconfig", "id", 2L, "region", "local", "indexname", "goodssales", "aggs",
                "{\"salesagg\":{\"terms\":{\"field\":\"goodsid\"},\"aggs\":{\"entryQtyAgg\":{\"sum\":{\"field\":\"qty\"}}}}}");
        save("pbd_esconfig", "id", 1560871593289408512L, "region", "local", "indexname", "goods");
        save("pbd_data_sync_trigger", "id", 3L, "esconfig", salesConfig, "total_count", 0);
        save("pmm_prodpool", "id", 30L, "goods", save("bd_goods", "id", 31L), "mallstatus", "B");
        EsStorageFactory.getStorage("local").batchUpdate("goodssales", "_doc", new EsBatchValue[]{
            doc(1L, "goodsid", 31L, "qty", 2, "billstatus", "C"), doc(2L, "goodsid", 32L, "qty", 5, "billstatus", "C"),
            doc(3L, "goodsid", 31L, "qty", 7, "billstatus", "A")});

        new PbdEsGoodsSalesSyncTask().execute(RequestContext.get(), Collections.singletonMap("trigger", 3L));
        PbdEsSearchServiceImpl search = new PbdEsSearchServiceImpl();
        print("J1", search.search(new EsSearchParam(), 1560871593289408512L).getResultData()
                + " trigger total_count=" + BusinessDataServiceHelper.loadSingle(3L, "pbd_data_sync_trigger").getInt("total_count"));
        search.updateIndexDoc(1560871593289408512L, Arrays.asList(doc(31L, "name", "chair"), doc(32L, "name", "chalk")));
        EsSuggestParam suggest = new EsSuggestParam();
        suggest.setField("name");
        suggest.setPrefix("ch");
        print("J17", search.apiSearch(1560871593289408512L, Collections.singletonMap("pageSize", 1)) + " suggest " + search.suggest(suggest, 1560871593289408512L));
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

    private static EsBatchValue doc(long id, Object... fields) {
        EsPropertyValue[] values = new EsPropertyValue[fields.length / 2];
        for (int i = 0; i < fields.length; i += 2) {
            values[i / 2] = new EsPropertyValue((String) fields[i], fields[i + 1]);
        }
        return new EsBatchValue(id, values);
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
