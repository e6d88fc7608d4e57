/*
 * The example that does the host's part: puts a little data into the host stand-in, then calls
 * each entry class of the module, as the host would, and prints each result after the entry's name.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import companydata.CompanyDataPlatform;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.business.bdcontrol.DefaultBasedataControl;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsGoodsSalesSyncTask;
import kd.scm.pbd.service.AddressServiceImp;
import kd.scm.pbd.service.IscSchemaImportUtils;
import kd.scm.pbd.service.PbdBidAppDisableService;
import kd.scm.pbd.service.PbdEsSearchServiceImpl;
import kd.scm.pbd.service.PbdGrayConfigUpgradeService;
import kd.scm.pbd.service.PbdMallGoodsUpgradeService;
import kd.scm.pbd.service.PbdLogSupplierInfoService;
import kd.scm.pbd.service.PbdSwParamUpgradeService;
import kd.scm.pbd.service.PurDataHandleServiceImpl;
import kd.scm.pbd.service.ScConsistencyDataVerifyService;
import kd.scm.pbd.service.credit.BusinessRulesServiceImpl;
import kd.scm.pbd.service.credit.HolderPercentFillParseService;
import kd.scm.pbd.service.credit.QiXinBaoCallBackApiServiceImpl;
import kd.scm.pbd.service.credit.QiXinBaoKTanCallbackServiceImpl;
import kd.scm.pbd.service.credit.RegcapitalFillParseService;
import kd.scm.pbd.service.credit.TycCallBackApiServiceImpl;
import kd.scm.pbd.service.bdcontrol.BasedataControlService;
import kd.scm.pbd.service.billrelation.PbdBusinessTrackingService;
import kd.scm.pbd.service.checker.SrmOrgBizCheckerImpl;

/**
 * Runs every entry against one shared store in a fixed order. The store is cleared only inside the
 * business-rule loop, so rows saved later stay for everything after them, and some entries read
 * rows an earlier section left, such as org 100's purchase info and the pur_order bills.
 */
public class HostExample {
    /**
     * signed hashes callback data with this value, and the schema import writes the same value as
     * the link record's appsecret_new, so the two stay equal by construction.
     */
    private static final String SECRET = "example-secret";

    public static void main(String[] args) throws Exception {
        // Resetting the log manager removes the root logger's handlers, so library logging does
        // not interleave with the printed results.
        java.util.logging.LogManager.getLogManager().reset();
        DBRoute route = DBRoute.of("scm");
        // The HTTP server answers from companydata.json; scheme puts its port into the link url,
        // and the server is stopped once the business-rule calls are done.
        HttpServer platform = CompanyDataPlatform.start(Path.of("example/companydata.json"));
        BusinessRulesServiceImpl rules = new BusinessRulesServiceImpl();
        for (String purpose : new String[]{"A", "E", "C", "B"}) {
            // Clearing first leaves only this purpose's scheme in the store; nothing clears it
            // after the loop, so loadBusinessInfos runs against the purpose B scheme.
            EntityStore.clear();
            scheme(purpose, platform.getAddress().getPort());
            DynamicObject supplier = supplierNamed("ACME");
            supplier.set("societycreditcode", "91A");
            // A calls process, E query, B input, and any other letter (here only C) load; for B
            // the supplier is read back after input, and regstockentry.get(0) needs input to have
            // added at least one stock row.
            Object result = purpose.equals("A") ? rules.process(1L, "bd_supplier", "save", supplier)
                    : purpose.equals("E") ? rules.query(1L, "bd_supplier", "save", supplier)
                    : purpose.equals("B") ? rules.input(1L, "bd_supplier", "save", supplier) + " regcapital=" + supplier.get("regcapital")
                            + " stockratio=" + supplier.getDynamicObjectCollection("regstockentry").get(0).get("stockratio")
                    : rules.load(1L, "bd_supplier", "save", supplier);
            print("BusinessRulesServiceImpl, purpose " + purpose, result);
        }
        // This supplier is new and has no societycreditcode set, unlike the one used in the loop.
        print("BusinessRulesServiceImpl.loadBusinessInfos", rules.loadBusinessInfos(1L, Collections.singletonList("bd_supplier"), "save", supplierNamed("ACME")));
        // Stops with no delay; the scheme rows left in the store still carry this server's port.
        platform.stop(0);

        save("bos_devportal_bizapp", "id", "101/HIPCXLPU", "number", "BID", "deploystatus", "0");
        save("bos_devportal_bizapp", "id", "101/NKY=9OLA", "number", "TEN", "deploystatus", "0");
        // Mall goods 1 and 2 get a price row each and goods 3 only a status row, so each of the
        // three is linked to exactly one of the two tables.
        DB.execute(route, "insert into t_mal_goods (fid) values (1), (2), (3)", null);
        DB.execute(route, "insert into t_mal_goods_price (fid, fmallgoodsid) values (11, 1), (12, 2)", null);
        DB.execute(route, "insert into t_mal_goods_status (fid, fmallgoodsid) values (21, 3)", null);
        // Org 100 gets a material purchase row and org 200 none; the checkBizClear calls near the
        // end compare those two orgs.
        save("bd_materialpurchaseinfo", "createorg", 100L);

        // The aggs group the sales docs by goodsid (salesagg) and sum qty within each group
        // (entryQtyAgg).
        DynamicObject salesConfig = save("pbd_esconfig", "id", 2L, "region", "local", "indexname", "goodssales", "aggs",
                "{\"salesagg\":{\"terms\":{\"field\":\"goodsid\"},\"aggs\":{\"entryQtyAgg\":{\"sum\":{\"field\":\"qty\"}}}}}");
        save("pbd_esconfig", "id", 1560871593289408512L, "region", "local", "indexname", "goods");
        // The task is given this trigger's id 3; total_count starts at 0 and is read back after
        // the task.
        save("pbd_data_sync_trigger", "id", 3L, "esconfig", salesConfig, "total_count", 0);
        // Product pool 30 offers goods 31 with mallstatus B; goods 32 has sales docs but no pool
        // row.
        save("pmm_prodpool", "id", 30L, "goods", save("bd_goods", "id", 31L), "mallstatus", "B");
        // Summed over all three docs, goods 31 totals 9 and goods 32 totals 5; counting only
        // billstatus C would give 2 and 5, so the printed result shows which docs the task counts.
        EsStorageFactory.getStorage("local").batchUpdate("goodssales", "_doc", new EsBatchValue[]{
            doc(1L, "goodsid", 31L, "qty", 2, "billstatus", "C"), doc(2L, "goodsid", 32L, "qty", 5, "billstatus", "C"),
            doc(3L, "goodsid", 31L, "qty", 7, "billstatus", "A")});

        new PbdEsGoodsSalesSyncTask().execute(RequestContext.get(), Collections.singletonMap("trigger", 3L));
        PbdEsSearchServiceImpl search = new PbdEsSearchServiceImpl();
        print("PbdEsGoodsSalesSyncTask.execute", search.search(new EsSearchParam(), 1560871593289408512L).getResultData()
                + " trigger total_count=" + BusinessDataServiceHelper.loadSingle(3L, "pbd_data_sync_trigger").getInt("total_count"));
        // Docs 31 and 32 get names that both start with ch, the suggest prefix set below.
        search.updateIndexDoc(1560871593289408512L, Arrays.asList(doc(31L, "name", "chair"), doc(32L, "name", "chalk")));
        EsSuggestParam suggest = new EsSuggestParam();
        suggest.setField("name");
        suggest.setPrefix("ch");
        print("PbdEsSearchServiceImpl", search.apiSearch(1560871593289408512L, Collections.singletonMap("pageSize", 1)) + " suggest " + search.suggest(suggest, 1560871593289408512L));
        // Province (40) is the parent of City (41), and only City has a mall address of the same
        // name and type, so of the two addresses reached from node 40 one can match and one
        // cannot.
        DynamicObject province = save("bd_address", "id", 40L, "name", "Province");
        save("bd_address", "id", 41L, "name", "City", "parent", province);
        save("pbd_emaladdress", "id", 42L, "name", "City", "fullname", "Province City", "longnumber", "p.c", "emaltype", "jd");
        AddressServiceImp address = new AddressServiceImp();
        print("AddressServiceImp.matchAddressByEcType", address.matchAddressByEcType("40", "jd"));
        print("AddressServiceImp getters", address.getLongNumber("41", "jd") + " " + address.getNumber("41", "jd") + " " + address.getFullName("41", "jd") + " " + address.getName("41", "jd"));

        Path zip = Files.createTempFile("schema", ".zip");
        // The zip is closed before the import reads it, since ZipOutputStream writes its central
        // directory only on close.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("link.json"));
            // The record carries no id, so IscSchemaImUtils looks it up by number and adds it when
            // no link of that number is stored.
            out.write(("{\"entity\":\"isc_database_link\",\"records\":[{\"number\":\"SCM-TYC-MONITOR\",\"appsecret_new\":\"" + SECRET + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        new IscSchemaImportUtils().decompressionFileAndImport(zip.toString());
        Files.delete(zip);
        // The query also returns the KD_LINK row the last scheme call saved, since the store was
        // not cleared after the loop.
        print("IscSchemaImportUtils", QueryServiceHelper.query("isc_database_link", "number", null));

        PbdLogSupplierInfoService logistics = new PbdLogSupplierInfoService();
        // Only number and name are passed; under PbdLogSupplierInfoHelper a second save with the
        // same number would update that supplier instead of adding one.
        print("PbdLogSupplierInfoService", "saved " + logistics.saveSupplierInfo(Map.of("number", "jd", "name", "JD")) + ", matched SF123456789012 to "
                + logistics.matchFullLogisticsSupplierId("SF123456789012") + ", " + QueryServiceHelper.query("pbd_logisticssupplier", "number,name", null));

        // Bill 50 exists but 51 does not yet, and the handling args list both.
        save("pur_order", "id", 50L, "qty", 0);
        PurDataHandleServiceImpl handle = new PurDataHandleServiceImpl();
        // With a listed bill missing, PurDataHandleServiceHelper changes no bill and records the
        // run as failed with the reason.
        handle.doPurDataHandle("{\"handleNumber\":\"H1\",\"entity\":\"pur_order\",\"billIds\":[50,51],\"values\":{\"qty\":1}}");
        // Exactly one result row exists here, so queryOne finds this run's row; its status is read
        // now, before the retry.
        DynamicObject handled = QueryServiceHelper.queryOne("pbd_datahandleresult", "id,status,message", null);
        // Saving bill 51 only now lets the retry find both bills; a retry runs only a failed row,
        // again from its stored args and in the same row.
        save("pur_order", "id", 51L, "qty", 0);
        handle.retryPurDataHandle(handled.getLong("id"));
        print("PurDataHandleServiceImpl", handled.getString("status") + " then " + QueryServiceHelper.query("pbd_datahandleresult", "status,message", null));

        // Verify rule 60 of handling H1 holds field qty, cp > and value 1; after the retry bill 50
        // holds qty 1, and bill 52 was never saved.
        save("sc_datahandleverify", "id", 60L, "handlenumber", "H1", "entity", "pur_order", "field", "qty", "cp", ">", "value", 1);
        // A running H2 result; forceExecuteUpdateState is given H2 and this row's status is read
        // back afterwards.
        save("pbd_datahandleresult", "id", 61L, "handlenumber", "H2", "status", "running");
        ScConsistencyDataVerifyService verify = new ScConsistencyDataVerifyService();
        verify.forceExecuteUpdateState("H2");
        print("ScConsistencyDataVerifyService", verify.excuteScDataVerifyLinkBill("H1", Collections.singleton("60"), new HashSet<>(Arrays.asList(50L, 52L)))
                + " H2 " + BusinessDataServiceHelper.loadSingle(61L, "pbd_datahandleresult").getString("status"));

        // The scheme controls bd_material saves through its bill register; its filter tag names
        // type X, the type set on the one bill passed to validator.
        DynamicObject register = save("pbd_billregister", "billentity", save("bos_entityobject", "id", "bd_material", "number", "bd_material"));
        save("pbd_scheme", "status", "C", "enable", "1", "operationfield", "save", "billentity", register, "group", save("pbd_schemegroup", "controltype", "1"),
                "controlmode", "1", "tooltips", "controlled", "filtergridtext_tag", "{\"type\":\"X\"}", "defaultclass", DefaultBasedataControl.class.getName());
        DynamicObjectCollection bills = new DynamicObjectCollection("bd_material");
        bills.addNew().set("type", "X");
        bills.get(0).set("id", 70L);
        print("BasedataControlService.validator", new BasedataControlService().validator("bd_material", "save", Collections.singleton(70L), bills));

        // The keys are stored as written, sourceFiledKey spelling included; parseLinkBillConfigMap
        // returns every field as text, so remark appears too.
        save("pbd_linkbillconfig", "id", 80L, "number", "L1", "sourceentity", "pur_order", "targetentity", "pur_receipt",
                "sourceFiledKey", "billno", "targetLinkFiledKey", "srcbillno", "remark", "not listed");
        print("PbdBusinessTrackingService.getLinkEntityConfig", new PbdBusinessTrackingService().getLinkEntityConfig("80"));

        print("PbdBidAppDisableService", upgradeLog(new PbdBidAppDisableService().beforeExecuteSqlWithResult("1", "1", "scm", null)));
        print("PbdGrayConfigUpgradeService", "success=" + new PbdGrayConfigUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null).isSuccess()
                + " gray controls " + LicenseGrayServiceHelper.getGrayControls());
        print("PbdMallGoodsUpgradeService", upgradeLog(new PbdMallGoodsUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null)));
        print("PbdSwParamUpgradeService", upgradeLog(new PbdSwParamUpgradeService().beforeExecuteSqlWithResult("1", "1", "scm", null)));
        // The org 200 result is quoted so an empty string stays visible.
        print("SrmOrgBizCheckerImpl.checkBizClear", new SrmOrgBizCheckerImpl().checkBizClear(100L) + " / org 200: '" + new SrmOrgBizCheckerImpl().checkBizClear(200L) + "'");

        save("bos_org", "id", 100L);
        EntityStore.defineFields("bd_supplier", "org", "suppliername");
        DynamicObject monitor = new DynamicObject("pbd_rulescheme");
        monitor.set("org", 100L);
        monitor.set("billentity", "pbd_business_info");
        monitor.set("operation", "callback");
        monitor.set("enable", "1");
        // Interface 201 has fullname 3, the type in the post callback below, and maps
        // change.changeitem to changeentry.item.
        monitorInterface(monitor, 201L, "TYC", null, "3", "change", "changeitem,contentafter", null, "change.changeitem", "changeentry.item");
        // Interface 202 is named t_ktan, the changeTablename of the second callback, and adds a
        // field plugin and two mappings.
        monitorInterface(monitor, 202L, "QiXinBao", "t_ktan", null, "ktan", "related_companies,ktplaintiff,ktdefendant,ktlitigant",
                QiXinBaoKTanCallbackServiceImpl.class.getName(), "ktan.ktplaintiff", "lawsuit.plaintiff", "ktan.ktdefendant", "lawsuit.defendant");
        // Stored only after both interfaces have added their entries to this in-memory scheme.
        store(monitor);
        save("pbd_business_info", "suppliername", "ACME", "billstatus", "C", "monitorstatus", "B");
        TycCallBackApiServiceImpl tyc = new TycCallBackApiServiceImpl();
        // The first get carries a sign built by signed; the second carries sign bad for the same
        // method.
        print("TycCallBackApiServiceImpl.doAction get", tyc.doAction(signed("get", "verify-me")) + " / bad sign: " + tyc.doAction(Map.of("method", "get", "data", "x", "sign", "bad")));
        print("TycCallBackApiServiceImpl.doAction post", tyc.doAction(signed("post", "{\"type\":3,\"items\":[{\"companyName\":\"ACME\",\"changeitem\":\"capital\",\"contentafter\":\"9\"}]}")));
        String related = "[{\"role\":\"原告\",\"name\":\"ACME\"},{\"role\":\"被告\",\"name\":\"Foo\"}]";
        print("QiXinBaoCallBackApiServiceImpl.doAction", new QiXinBaoCallBackApiServiceImpl().doAction(JSON.toJSONString(Map.of("changeTablename", "t_ktan",
                "changeType", "新增", "name", "ACME", "changeAfter", Map.of("related_companies", related)))));
        print("callback standard bill", QueryServiceHelper.query("pbd_business_info", "suppliername,monitorstatus,change,ktan", null));
        print("callback supplier bill", QueryServiceHelper.query("bd_supplier", "billno,org,suppliername,changeentry,lawsuit", null));
        print("callback events", EventServiceHelper.getEvents().size());

    }

    /** A business-rule scheme of org 1 for bd_supplier/save with one interface of the purpose, on the platform stand-in. */
    private static void scheme(String purpose, int port) {
        DynamicObject link = save("isc_database_link", "number", "KD_LINK", "url", "http://localhost:" + port, "openstatus", "2");
        DynamicObject api = save("pbd_platformapi", "number", "SRM_KD_CLOUD_GETCOMPANYINFO", "syssource", "KD_CLOUD", "datalink", link);
        DynamicObject std = new DynamicObject("pbd_standardapi");
        std.set("billkey", "pbd_business_info");
        // The standard api has two output entities: the bill fields (id 11), which the entry picks
        // as its standardentry, and the holder fields (id 12).
        row(std, "outputsentity", "id", 11L, "entitykey", "bill", "fields", "name,creditcode,regcapital");
        row(std, "outputsentity", "id", 12L, "entitykey", "holder", "fields", "holdername,icholderpercent");
        DynamicObject scheme = new DynamicObject("pbd_rulescheme");
        scheme.set("org", 1L);
        scheme.set("billentity", "bd_supplier");
        scheme.set("operation", "save");
        scheme.set("enable", "1");
        DynamicObject entry = row(scheme, "entryentity", "apipurpose", purpose, "enable", true, "effectiveness", 1,
                "standardapi", store(std), "standardentry", 11L, "platformapi", api);
        // The input map sends suppliername as name, and the three output maps bring back
        // creditcode, the holder name and the holder percent.
        row(entry, "inputsfieldmap", "fieldtype", "0", "sourcefield", "suppliername", "targetfield", "name", "thirdfield", "name");
        row(entry, "outputsfieldmap", "fieldtype", "0", "sourcefield", "creditcode", "targetfield", "societycreditcode", "thirdfield", "creditcode");
        row(entry, "outputsfieldmap", "fieldtype", "0", "sourcefield", "holder.holdername", "targetfield", "regstockentry.stockname", "thirdfield", "holder.holdername");
        // This percent mapping has no targetfield; for purpose B, stockratio is read back after
        // input with HolderPercentFillParseService registered.
        row(entry, "outputsfieldmap", "fieldtype", "0", "sourcefield", "holder.icholderpercent", "thirdfield", "holder.icholderpercent");
        if ("B".equals(purpose)) {
            row(entry, "plugins", "plclassname", RegcapitalFillParseService.class.getName(), "plisenable", true, "pltype", "field");
            row(entry, "plugins", "plclassname", HolderPercentFillParseService.class.getName(), "plisenable", true, "pltype", "field");
        }
        store(scheme);
    }

    /** A callback interface (purpose D) of the monitor scheme filling bd_supplier; out: standard field, target field pairs. */
    private static void monitorInterface(DynamicObject scheme, long id, String syssource, String name, String fullname, String entity,
            String fields, String plugin, String... out) {
        // The platform api number is MON plus the id, e.g. MON201; name or fullname may be null.
        DynamicObject api = save("pbd_platformapi", "number", "MON" + id, "name", name, "fullname", fullname, "syssource", syssource);
        DynamicObject std = new DynamicObject("pbd_standardapi");
        std.set("billkey", "pbd_business_info");
        // The output entity, the scheme entry and standardentry all reuse the interface id, which
        // ties the entry to its output entity.
        row(std, "outputsentity", "id", id, "entitykey", entity, "fields", fields);
        DynamicObject entry = row(scheme, "entryentity", "id", id, "apipurpose", "D", "enable", true, "billentity", "bd_supplier",
                "standardapi", store(std), "standardentry", id, "platformapi", api);
        row(entry, "inputsfieldmap", "fieldtype", "0", "sourcefield", "suppliername", "targetfield", "suppliername");
        // out is read in pairs: out[i] is both source and third field and out[i + 1] the target;
        // an odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < out.length; i += 2) {
            row(entry, "outputsfieldmap", "fieldtype", "0", "sourcefield", out[i], "thirdfield", out[i], "targetfield", out[i + 1]);
        }
        if (plugin != null) {
            row(entry, "plugins", "plclassname", plugin, "plisenable", true, "pltype", "field");
        }
    }

    private static Map<String, Object> signed(String method, String data) {
        // The sign is the md5 hex of data followed by SECRET; Map.of rejects nulls, so data must
        // not be null.
        return Map.of("method", method, "data", data, "sign", CommonUtil.md5Hex(data + SECRET));
    }

    private static DynamicObject supplierNamed(String name) {
        DynamicObject supplier = new DynamicObject("bd_supplier");
        supplier.set("name", name);
        return supplier;
    }

    /**
     * Adds one row to the named entry collection and sets it from name, value pairs; returning the
     * row lets callers add nested entries to it.
     */
    private static DynamicObject row(DynamicObject parent, String entry, Object... fields) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    private static String upgradeLog(UpgradeResult result) {
        return "success=" + result.isSuccess() + " " + result.getLog();
    }

    private static void print(String entry, Object result) {
        System.out.println(entry + ": " + result);
    }

    private static EsBatchValue doc(long id, Object... fields) {
        // Half as many values as arguments; an odd argument count throws
        // ArrayIndexOutOfBoundsException.
        EsPropertyValue[] values = new EsPropertyValue[fields.length / 2];
        for (int i = 0; i < fields.length; i += 2) {
            values[i / 2] = new EsPropertyValue((String) fields[i], fields[i + 1]);
        }
        return new EsBatchValue(id, values);
    }

    /**
     * Builds a record from name, value pairs and saves it at once; the returned object can be set
     * as a reference field of a later save.
     */
    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        return store(obj);
    }

    private static DynamicObject store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
