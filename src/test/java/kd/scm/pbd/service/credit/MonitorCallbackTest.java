/*
 * Exercises the monitoring callbacks. TycCallBackApiServiceImpl.doAction takes a method, data and
 * an MD5 sign of data plus the secret of link SCM-TYC-MONITOR.
 * QiXinBaoCallBackApiServiceImpl.doAction takes a change JSON. BusinessRulesServiceImpl.callback
 * reports a missing callback interface. Each test starts from a store holding org 7, that link
 * with secret s3, and the bd_supplier fields org and suppliername. scheme() ties one interface to
 * pbd_business_info with operation callback, filling bd_supplier. The static helpers map and
 * callLog come from BusinessRulesServiceTest.
 */
package kd.scm.pbd.service.credit;

import static kd.scm.pbd.service.credit.BusinessRulesServiceTest.callLog;
import static kd.scm.pbd.service.credit.BusinessRulesServiceTest.map;
import static kd.scm.pbd.HostData.rec;
import static kd.scm.pbd.HostData.row;
import static kd.scm.pbd.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.util.CommonUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Monitoring callbacks through TycCallBackApiServiceImpl.doAction, QiXinBaoCallBackApiServiceImpl.doAction and BusinessRulesServiceImpl.callback. */
class MonitorCallbackTest {

    final TycCallBackApiServiceImpl tyc = new TycCallBackApiServiceImpl();

    @BeforeEach
    void clear() {
        EntityStore.clear();
        // Org 7 is the org that scheme() puts on the rule scheme, and it becomes the org of the
        // created supplier.
        save(rec("bos_org", "id", 7L));
        // s3 is the secret call() signs with in the good cases.
        save(rec("isc_database_link", "number", "SCM-TYC-MONITOR", "appsecret_new", "s3"));
        // Declared so that containsProperty reports org and suppliername on bd_supplier records
        // before either is set.
        EntityStore.defineFields("bd_supplier", "org", "suppliername");
    }

    /** Root org 7: one callback interface (standard entity 21) filling bd_supplier; out: standard field, target field pairs. */
    static void scheme(String syssource, String name, String fullname, String entity, String fields, String plugin, String... out) {
        // Interface name and fullname decide which callbacks match. The TYC post test passes
        // fullname 3 and posts type 3. The callback test passes 4 against type 3 and gets the
        // callback-interface message. QiXinBao passes name t_ktan, matching changeTablename.
        DynamicObject api = save(rec("pbd_platformapi", "number", "MON", "name", name, "fullname", fullname, "syssource", syssource));
        DynamicObject std = rec("pbd_standardapi", "billkey", "pbd_business_info");
        row(std, "outputsentity", "id", 21L, "entitykey", entity, "fields", fields);
        DynamicObject scheme = rec("pbd_rulescheme", "org", 7L, "billentity", "pbd_business_info", "operation", "callback", "enable", "1");
        // The entry id is fixed at 201.
        DynamicObject r = row(scheme, "entryentity", "id", 201L, "apipurpose", "D", "enable", true, "billentity", "bd_supplier",
                "standardapi", save(std), "standardentry", 21L, "platformapi", api);
        row(r, "inputsfieldmap", "fieldtype", "0", "sourcefield", "suppliername", "targetfield", "suppliername");
        // out must hold an even count: each standard field is followed by its bill target, and an
        // odd count throws at out[i + 1].
        for (int i = 0; i < out.length; i += 2) {
            row(r, "outputsfieldmap", "fieldtype", "0", "sourcefield", out[i], "thirdfield", out[i], "targetfield", out[i + 1]);
        }
        // A null plugin adds no plug-in row.
        if (plugin != null) {
            row(r, "plugins", "plclassname", plugin, "plisenable", true, "pltype", "field");
        }
        save(scheme);
    }

    /**
     * Saves an approved info bill (billstatus C). In the post test, monitorstatus B is updated and
     * A is left unchanged.
     */
    static DynamicObject info(String name, String monitorstatus) {
        return save(rec("pbd_business_info", "suppliername", name, "billstatus", "C", "monitorstatus", monitorstatus));
    }

    /**
     * Reloads from the store so that assertions see the saved state, not the object in hand.
     */
    static DynamicObject load(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getEntityName());
    }

    static Map<String, Object> call(String method, String data, String secret) {
        // For example, call("get", "v1", "s3") signs the text "v1s3".
        return Map.of("method", method, "data", data, "sign", CommonUtil.md5Hex(data + secret));
    }

    @Test
    void getAnswersTheHandshakeOnlyWithAGoodSign() throws Exception {
        JSONObject ok = JSON.parseObject(tyc.doAction(call("get", "v1", "s3")));
        // A good handshake returns a 16-character verifyCode signed the same way: MD5 of the code
        // followed by s3.
        assertEquals(16, ok.getString("verifyCode").length());
        assertEquals(CommonUtil.md5Hex(ok.getString("verifyCode") + "s3"), ok.getString("sign"));
        // Both a wrong secret and an unknown method answer "fail".
        assertEquals(List.of("fail", "fail"), List.of(tyc.doAction(call("get", "v1", "bad")), tyc.doAction(call("put", "v1", "s3"))));
    }

    @Test
    void postUpdatesTheMonitoredCompanyOnly() throws Exception {
        scheme("TYC", null, "3", "change", "changeitem,contentafter", null, "change.changeitem", "changeentry.item");
        DynamicObject acme = info("ACME", "B");
        DynamicObject beta = info("Beta", "A");
        String data = "{\"type\":3,\"items\":[{\"companyName\":\"ACME\",\"changeitem\":\"capital\",\"contentafter\":\"9\"},"
                + "{\"companyName\":\"Beta\",\"changeitem\":\"name\"}]}";
        assertEquals("ok", tyc.doAction(call("post", data, "s3")));
        assertEquals("9", load(acme).getDynamicObjectCollection("change").get(0).getString("contentafter"));
        // Beta's monitorstatus is A, so its saved values stay exactly as before.
        assertEquals(beta.getValues(), load(beta).getValues());
        List<DynamicObject> bills = EntityStore.find("bd_supplier", null);
        // Exactly one supplier is created, for ACME, carrying org 7 and the change item mapped
        // into changeentry.item.
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(List.of("ACME", 7L, "capital"), List.of(bill.get("suppliername"), bill.get("org"),
                bill.getDynamicObjectCollection("changeentry").get(0).get("item")));
        assertEquals(1, callLog().getInt("callcount"));
        // Each event is flattened to key plus value. One event must be the callback message
        // holding contentafter, and another must be the after-handler holding "contentafter":"9".
        List<String> events = EventServiceHelper.getEvents().stream().map(e -> e.getKey() + e.getValue()).toList();
        assertTrue(events.stream().anyMatch(e -> e.startsWith("srm_pbd_monitor_callback_msg{") && e.contains("contentafter")));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("srm_pbd_monitor_callback_msg_after_handler") && e.contains("\"contentafter\":\"9\"")));
    }

    @Test
    void qiXinBaoCourtHearingSplitsPlaintiffsAndDefendants() throws Exception {
        scheme("QiXinBao", "t_ktan", null, "ktan", "related_companies,ktplaintiff,ktdefendant,ktlitigant",
                QiXinBaoKTanCallbackServiceImpl.class.getName(), "ktan.ktplaintiff", "lawsuit.plaintiff", "ktan.ktdefendant", "lawsuit.defendant");
        DynamicObject delta = info("Delta", "B");
        // The first role's name goes to ktplaintiff, the second and third are joined as "Foo,Bar"
        // in ktdefendant, and the fourth goes to ktlitigant.
        String related = JSON.toJSONString(List.of(Map.of("role", "原告", "name", "Delta"), Map.of("role", "被告", "name", "Foo"),
                Map.of("role", "被告人", "name", "Bar"), Map.of("role", "第三人", "name", "Qux")));
        String data = JSON.toJSONString(Map.of("changeTablename", "t_ktan", "changeType", "新增", "name", "Delta",
                "changeAfter", Map.of("related_companies", related)));
        // This callback answers "200" instead of "ok".
        assertEquals("200", new QiXinBaoCallBackApiServiceImpl().doAction(data));
        DynamicObject ktan = load(delta).getDynamicObjectCollection("ktan").get(0);
        assertEquals(List.of("Delta", "Foo,Bar", "Qux"), List.of(ktan.get("ktplaintiff"), ktan.get("ktdefendant"), ktan.get("ktlitigant")));
        // The plug-in's split values also reach the supplier's lawsuit row through the two output
        // mappings.
        DynamicObject lawsuit = EntityStore.find("bd_supplier", null).get(0).getDynamicObjectCollection("lawsuit").get(0);
        assertEquals(List.of("Delta", "Foo,Bar"), List.of(lawsuit.get("plaintiff"), lawsuit.get("defendant")));
    }

    @Test
    void callbackWithoutACallbackInterfaceSaysSo() throws Exception {
        BusinessRulesServiceImpl service = new BusinessRulesServiceImpl();
        // With no scheme, callback gives the no-scheme message. With a scheme whose interface does
        // not match type 3, it gives the callback-interface message. Neither case writes a call
        // log.
        assertTrue(map(service.callback(7L, "pbd_business_info", "callback", "{\"type\":3}")).get("message").toString().startsWith("未启用业务调用方案"));
        scheme("TYC", null, "4", "change", "changeitem", null);
        assertTrue(map(service.callback(7L, "pbd_business_info", "callback", "{\"type\":3}")).get("message").toString().contains("回调类接口"));
        assertTrue(EntityStore.find("pbd_service_calllog", null).isEmpty());
    }
}
