/*
 * Drives BusinessRulesServiceImpl's process, query, input, load and loadBusinessInfos against an
 * HTTP server that answers from src/test/resources/companydata.json. The server is started once
 * for the class, and the entity store is wiped before each test. Each test first builds a rule
 * scheme with scheme(), then calls a service method and checks the returned map, the records left
 * in the store and the single call-log record. The failure test also reuses the link that scheme()
 * last saved.
 */
package kd.scm.pbd.service.credit;

import static kd.scm.pbd.HostData.rec;
import static kd.scm.pbd.HostData.row;
import static kd.scm.pbd.HostData.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import companydata.CompanyDataPlatform;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;
import kd.scm.pbd.common.helper.PbdProgrammeParserHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Business-rule schemes through BusinessRulesServiceImpl, against the company-data platform stand-in. */
class BusinessRulesServiceTest {

    /**
     * Shared by every test and started before any of them; scheme() reads its bound port to build
     * the link url.
     */
    static HttpServer platform;
    final BusinessRulesServiceImpl service = new BusinessRulesServiceImpl();
    /**
     * Holds the link saved by the latest scheme() call, so a test can change it afterwards, as the
     * failure test does with openstatus.
     */
    DynamicObject link;

    @BeforeAll
    static void start() throws Exception {
        // A relative path resolves against the working directory, so the tests must run from the
        // module root.
        platform = CompanyDataPlatform.start(Path.of("src/test/resources/companydata.json"));
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        platform.stop(0);
    }

    @BeforeEach
    void clear() {
        // Every test starts from an empty store; callLog() depends on this, because it expects
        // exactly one log record.
        EntityStore.clear();
    }

    /** Org 1, bill bd_supplier, operation save: one interface of the purpose, cache 1 day, with field plug-ins. */
    void scheme(String purpose, String... plugins) {
        // The url carries the actual port because the server may have bound to a free one.
        link = save(rec("isc_database_link", "number", "KD_LINK", "url", "http://localhost:" + platform.getAddress().getPort(), "openstatus", "2"));
        DynamicObject api = save(rec("pbd_platformapi", "number", "SRM_KD_CLOUD_GETCOMPANYINFO", "syssource", "KD_CLOUD", "datalink", link));
        // Declares two output entries: id 11 (entitykey bill) and id 12 (entitykey holder), each
        // with its field list. The rule row below points standardentry at 11.
        DynamicObject std = rec("pbd_standardapi", "billkey", "pbd_business_info");
        row(std, "outputsentity", "id", 11L, "entitykey", "bill", "fields", "name,creditcode,regcapital");
        row(std, "outputsentity", "id", 12L, "entitykey", "holder", "fields", "holdername,icholderpercent");
        DynamicObject scheme = rec("pbd_rulescheme", "org", 1L, "billentity", "bd_supplier", "operation", "save", "enable", "1");
        DynamicObject r = row(scheme, "entryentity", "apipurpose", purpose, "enable", true, "effectiveness", 1,
                "standardapi", save(std), "standardentry", 11L, "platformapi", api);
        row(r, "inputsfieldmap", "fieldtype", "0", "sourcefield", "suppliername", "targetfield", "name", "thirdfield", "name");
        row(r, "outputsfieldmap", "fieldtype", "0", "sourcefield", "creditcode", "targetfield", "societycreditcode", "thirdfield", "creditcode");
        // Dotted names map each holder row onto a regstockentry row's stockname.
        row(r, "outputsfieldmap", "fieldtype", "0", "sourcefield", "holder.holdername", "targetfield", "regstockentry.stockname", "thirdfield", "holder.holdername");
        // This mapping has no targetfield, unlike the ones above.
        row(r, "outputsfieldmap", "fieldtype", "0", "sourcefield", "holder.icholderpercent", "thirdfield", "holder.icholderpercent");
        // Each name becomes one enabled field plug-in row, kept in the order given.
        for (String p : plugins) {
            row(r, "plugins", "plclassname", p, "plisenable", true, "pltype", "field");
        }
        save(scheme);
    }

    /**
     * The service methods return Object, so tests cast through this before reading keys.
     */
    static Map<?, ?> map(Object o) {
        return (Map<?, ?>) o;
    }

    /**
     * Fails unless the store holds exactly one log record. Repeated calls must therefore update
     * that record, not add another.
     */
    static DynamicObject callLog() {
        List<DynamicObject> logs = EntityStore.find("pbd_service_calllog", null);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    void processChecksTheCreditCodeAgainstThePlatform() throws Exception {
        scheme("A");
        // The same supplier name is sent twice: with credit code 91A the call succeeds, and with
        // 91Z it returns success false and "check error".
        Map<?, ?> ok = map(service.process(1L, "bd_supplier", "save", rec("bd_supplier", "name", "ACME", "societycreditcode", "91A")));
        assertEquals(true, ok.get("success"));
        // This call answered from the platform is logged with isfree A; the stored-bill case in
        // the query test is logged with B.
        assertEquals("A", callLog().getString("isfree"));
        Map<?, ?> bad = map(service.process(1L, "bd_supplier", "save", rec("bd_supplier", "name", "ACME", "societycreditcode", "91Z")));
        assertEquals(List.of(false, "check error"), List.of(bad.get("success"), bad.get("message")));
        // Two process calls leave one log record, with callcount raised to 2.
        assertEquals(2, callLog().getInt("callcount"));
    }

    @Test
    void queryAsksWithPluginParamsOrReadsABillWithinItsEffectiveness() throws Exception {
        // Holds three cases, each run after clearing the store and rebuilding the scheme.
        scheme("E", KdCloudCompanyidParseService.class.getName(), KdCloudDefaultParamParseService.class.getName());
        // The stored bill has a companyid but no modifytime. The test expects the platform's 91B,
        // and the logged params must carry client_company_id "tenant", which is the default tenant
        // id when kd.tenant.id is unset.
        save(rec("pbd_business_info", "suppliername", "Beta", "companyid", "C9"));
        Map<?, ?> beta = map(service.query(1L, "bd_supplier", "save", rec("bd_supplier", "name", "Beta")));
        assertEquals("91B", map(beta.get("data")).get("creditcode"));
        assertTrue(callLog().getString("params").contains("\"client_company_id\":\"tenant\""));
        EntityStore.clear();
        scheme("E", KdCloudCompanyidParseService.class.getName());
        // The bill's modifytime is now, which is within the scheme's effectiveness of 1. The
        // stored 91G is returned and the log shows isfree B.
        save(rec("pbd_business_info", "suppliername", "Gamma", "companyid", "C7", "creditcode", "91G", "modifytime", new Date()));
        Map<?, ?> gamma = map(service.query(1L, "bd_supplier", "save", rec("bd_supplier", "name", "Gamma")));
        assertEquals("91G", map(gamma.get("data")).get("creditcode"));
        assertEquals("B", callLog().getString("isfree"));
        EntityStore.clear();
        scheme("E");
        // The scheme record is read back from the store so that a second entry row can be added to
        // it.
        DynamicObject stored = EntityStore.find(PbdProgrammeParserHelper.SCHEME, null).get(0);
        DynamicObject second = row(stored, "entryentity");
        // Copies every value of the first entry into the new row but leaves id null instead of
        // copying it.
        stored.getDynamicObjectCollection("entryentity").get(0).getValues().forEach((k, v) -> second.set(k, "id".equals(k) ? null : v));
        save(stored);
        service.query(1L, "bd_supplier", "save", rec("bd_supplier", "name", "ACME"));
        // With two entries of the same purpose, one query writes two log records.
        assertEquals(2, EntityStore.find("pbd_service_calllog", null).size());
    }

    @Test
    void inputFillsAndLoadBusinessInfosReadsTheStoredBill() throws Exception {
        // Purpose B, with plug-ins that fill registered capital and holder percentages.
        scheme("B", RegcapitalFillParseService.class.getName(), HolderPercentFillParseService.class.getName());
        DynamicObject dy = rec("bd_supplier", "name", "ACME");
        assertEquals(true, map(service.input(1L, "bd_supplier", "save", dy)).get("success"));
        // The input call writes into dy itself. compareTo is used because BigDecimal.equals also
        // compares scale, so 5000000 and 5000000.00 would differ.
        assertEquals(0, new BigDecimal(5000000).compareTo(dy.getBigDecimal("regcapital")));
        // Row order matters here: row 1 holds 40 and row 0 holds 60.
        assertEquals(0, new BigDecimal(40).compareTo(dy.getDynamicObjectCollection("regstockentry").get(1).getBigDecimal("stockratio")));
        assertEquals(0, new BigDecimal(60).compareTo(dy.getDynamicObjectCollection("regstockentry").get(0).getBigDecimal("stockratio")));
        // bd_other has no scheme in the list, yet the bd_supplier data still comes back.
        Map<?, ?> infos = map(service.loadBusinessInfos(1L, List.of("bd_other", "bd_supplier"), "save", rec("bd_supplier", "name", "ACME")));
        Map<?, ?> data = map(infos.get("data"));
        assertEquals("91A", data.get("societycreditcode"));
        // Each regstockentry row comes back as a map holding only stockname, because that is the
        // only mapped target.
        assertEquals(List.of(Map.of("stockname", "Alice"), Map.of("stockname", "Bob")), data.get("regstockentry"));
    }

    @Test
    void loadShowsTheSavedStandardBill() {
        scheme("C");
        // load returns its payload under "data", with keys billkeyMap, isBillView and entityKeys.
        Map<?, ?> data = map(map(service.load(1L, "bd_supplier", "save", rec("bd_supplier", "name", "ACME"))).get("data"));
        DynamicObject bill = EntityStore.find("pbd_business_info", null).get(0);
        // load saved exactly one pbd_business_info record; billkeyMap maps the bill key to that
        // record's primary key.
        assertEquals(Map.of("pbd_business_info", bill.getPkValue()), data.get("billkeyMap"));
        assertEquals("91A", bill.getString("creditcode"));
        // entityKeys is a Set and includes holder, the entity key of output entry 12.
        assertEquals(List.of(true, true), List.of(data.get("isBillView"), ((java.util.Set<?>) data.get("entityKeys")).contains("holder")));
    }

    @Test
    void failsWithoutSchemeWithLinkClosedOrWithAMissingPlugin() throws Exception {
        DynamicObject dy = rec("bd_supplier", "name", "ACME");
        // Before any scheme exists, process answers with the no-scheme message.
        assertTrue(map(service.process(1L, "bd_supplier", "save", dy)).get("message").toString().startsWith("未启用业务调用方案"));
        scheme("E");
        // scheme() saved the link with openstatus "2"; changing it to "1" makes query report the
        // unconnected-platform message.
        link.set("openstatus", "1");
        save(link);
        assertTrue(map(service.query(1L, "bd_supplier", "save", dy)).get("message").toString().startsWith("未连接第三方数据平台"));
        EntityStore.clear();
        // A plug-in class that cannot be found makes input fail with a message naming that class.
        scheme("B", "kd.scm.pbd.NoSuchPlugin");
        assertEquals("插件kd.scm.pbd.NoSuchPlugin不存在。", map(service.input(1L, "bd_supplier", "save", dy)).get("message"));
    }
}
