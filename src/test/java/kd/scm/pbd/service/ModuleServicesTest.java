/*
 * Tests one module service per test on records saved through HostData, reading results back with
 * QueryServiceHelper or EntityStore.find after EntityStore.clear(). The services cover address
 * matching and lookups, schema import from zip and JSON, logistics suppliers, purchase data
 * handling with retry and skip, consistency checks with forced failure, base data control and
 * link-bill config.
 */
package kd.scm.pbd.service;

import static kd.scm.pbd.HostData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.service.bdcontrol.BasedataControlService;
import kd.scm.pbd.service.billrelation.PbdBusinessTrackingService;

class ModuleServicesTest {
    @BeforeEach
    void reset() {
        EntityStore.clear();
    }

    /**
     * Loads the first record whose key equals value, selecting only a fixed set of fields.
     */
    private static DynamicObject one(String entity, String key, Object value) {
        return QueryServiceHelper.queryOne(entity, "id,number,name,status,message", new QFilter[] {new QFilter(key, "=", value)});
    }

    @Test
    void addressesMatchAndLookUp() {
        DynamicObject root = save("bd_address", "id", 31L, "name", "Province");
        save("bd_address", "id", 32L, "name", "City", "parent", root);
        // City hangs under the root through a record, Nowhere hangs under City through a bare id,
        // and Other sits outside the tree.
        save("bd_address", "id", 33L, "name", "Nowhere", "parent", 32L);
        save("bd_address", "id", 39L, "name", "Other");
        save("pbd_emaladdress", "id", 41L, "name", "City", "fullname", "Province City", "longnumber", "p.c", "emaltype", "jd");
        save("pbd_emaladdress", "id", 42L, "name", "Province", "fullname", "Province", "longnumber", "p", "emaltype", "jd");
        // Mall address 43 has type other, so Nowhere has no jd counterpart.
        save("pbd_emaladdress", "id", 43L, "name", "Nowhere", "longnumber", "n", "emaltype", "other");
        AddressServiceImp service = new AddressServiceImp();
        // From node 31 the tree holds Province, City and Nowhere: the first two match jd names and
        // Nowhere does not, giving 2 matched and 1 unmatched, while Other is not counted.
        assertEquals(Map.of("matched", 2, "unmatched", 1), service.matchAddressByEcType("31", "jd"));
        assertEquals(Map.of("matched", 2, "unmatched", 1), service.matchAddressByEcType("31", "jd"));
        // Matching twice still leaves 2 relation records, so a rerun does not duplicate them.
        assertEquals(2, QueryServiceHelper.query("pbd_maladdressrel", "id", null).size());
        assertEquals("p.c", service.getLongNumber("32", "jd"));
        // For the long number p.c, the number returned is c.
        assertEquals("c", service.getNumber("32", "jd"));
        assertEquals("Province City", service.getFullName("32", "jd"));
        assertEquals("City", service.getName("32", "jd"));
        // no relation
        assertNull(service.getNumber("33", "jd"));
        // Without a relation, getNumber returns null but getLongNumber returns an empty string, as
        // getName does for a type with no relation.
        assertEquals("", service.getLongNumber("33", "jd"));
        assertEquals("", service.getName("32", "other"));
    }

    @Test
    void schemaFilesImport(@TempDir Path dir) throws Exception {
        String link = "{\"entity\":\"isc_database_link\",\"records\":[{\"number\":\"SCM-TYC-MONITOR\",\"appsecret_new\":\"%s\"}]}";
        Path zip = dir.resolve("schema.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("link.json"));
            out.write(String.format(link, "s1").getBytes(StandardCharsets.UTF_8));
        }
        IscSchemaImportUtils utils = new IscSchemaImportUtils();
        // Importing the zip stores the link record with secret s1.
        utils.decompressionFileAndImport(zip.toString());
        assertEquals("s1", QueryServiceHelper.queryOne("isc_database_link", "appsecret_new",
                new QFilter[] {new QFilter("number", "=", "SCM-TYC-MONITOR")}).getString("appsecret_new"));
        Path file = Files.writeString(dir.resolve("link.json"), String.format(link, "s2"));
        utils.realImport(file.toString());
        List<DynamicObject> links = EntityStore.find("isc_database_link", null);
        // There is still one record, now holding s2, so importing an existing number updates that
        // record.
        assertEquals(1, links.size());
        assertEquals("s2", links.get(0).getString("appsecret_new"));
    }

    @Test
    void logisticsSuppliers() {
        PbdLogSupplierInfoService service = new PbdLogSupplierInfoService();
        Long id = service.saveSupplierInfo(Map.of("number", "jd", "name", "JD old"));
        // A tracking number starting with JD resolves to the supplier saved under number jd.
        assertEquals(id, service.matchFullLogisticsSupplierId("JD0123456789ABC"));
        // The stored name is no longer the JD old value that was passed in.
        assertEquals("京东物流", one("pbd_logisticssupplier", "id", id).getString("name"));
        // An sf tracking number yields a different supplier, stored under number shunfeng with its
        // own name.
        Long sf = service.matchFullLogisticsSupplierId("sf123456789012");
        assertEquals("顺丰速运", one("pbd_logisticssupplier", "number", "shunfeng").getString("name"));
        assertNotEquals(id, sf);
        // A two-digit number matches no supplier and throws KDException with the no-result
        // message.
        KDException e = assertThrows(KDException.class, () -> service.matchFullLogisticsSupplierId("12"));
        assertEquals("查无结果，请检查您输入的物流单号是否有误。", e.getMessage());
    }

    @Test
    void purDataHandleRunsRetriesSkips() {
        // Only order 51 exists, while the handling lists orders 51 and 52.
        save("pur_order", "id", 51L, "status", "A");
        PurDataHandleServiceImpl service = new PurDataHandleServiceImpl();
        String args = "{\"handleNumber\":\"H%s\",\"entity\":\"pur_order\",\"billIds\":[51,52],\"values\":{\"status\":\"C\"}}";
        service.doPurDataHandle(String.format(args, 1));
        DynamicObject result = one("pbd_datahandleresult", "handlenumber", "H1");
        // The handling fails and order 51 keeps status A, so nothing is written when one bill is
        // missing.
        assertEquals("failed", result.getString("status"));
        assertEquals("A", one("pur_order", "id", 51L).getString("status"));
        save("pur_order", "id", 52L, "status", "A");
        // Once order 52 exists, retrying the same result succeeds and sets order 52's status to C.
        service.retryPurDataHandle(result.getLong("id"));
        assertEquals("success", one("pbd_datahandleresult", "id", result.get("id")).getString("status"));
        assertEquals("C", one("pur_order", "id", 52L).getString("status"));
        // Replacing 52 with the absent 53 under number H2 produces a failed result, which is then
        // skipped.
        service.doPurDataHandle(String.format(args.replace("52", "53"), 2));
        Long failed = one("pbd_datahandleresult", "handlenumber", "H2").getLong("id");
        service.skipPurDataHandle(failed);
        assertEquals("skipped", one("pbd_datahandleresult", "id", failed).getString("status"));
    }

    @Test
    void consistencyVerifyAndForceFail() {
        save("pur_order", "id", 61L, "qty", 0);
        save("pur_order", "id", 62L, "qty", 5);
        // The check requires qty > 0 on pur_order for handling H1.
        save("sc_datahandleverify", "id", 71L, "handlenumber", "H1", "entity", "pur_order", "field", "qty", "cp", ">", "value", 0);
        save("pbd_datahandleresult", "id", 81L, "handlenumber", "H1", "status", "running");
        save("pbd_datahandleresult", "id", 82L, "handlenumber", "H9", "status", "running");
        ScConsistencyDataVerifyService service = new ScConsistencyDataVerifyService();
        // Failing bills map to verify id 71: order 61 has qty 0 and order 63 has no record, while
        // order 62 passes.
        assertEquals(Map.of(61L, 71L, 63L, 71L), service.excuteScDataVerifyLinkBill("H1", Set.of("71"), Set.of(61L, 62L, 63L)));
        // The core-bill check returns null here rather than a map.
        assertNull(service.excuteScDataVerifyCoreBill("H1", Set.of("71"), Set.of(61L)));
        // The list names H1 and H2: H1's running result becomes failed, while H9's, which is not
        // named, stays running.
        service.forceExecuteUpdateState("H1, H2");
        assertEquals("failed", one("pbd_datahandleresult", "id", 81L).getString("status"));
        assertEquals("running", one("pbd_datahandleresult", "id", 82L).getString("status"));
    }

    @Test
    void basedataControl() throws Exception {
        DynamicObject register = save("pbd_billregister", "id", 91L, "billentity", save("bos_entityobject", "id", "bd_material", "number", "bd_material"));
        // Scheme 92 is enabled with status C on the save operation of bd_material, and its filter
        // text matches type X.
        DynamicObject scheme = save("pbd_scheme", "id", 92L, "status", "C", "enable", "1", "operationfield", "save", "billentity", register,
                "group", save("pbd_schemegroup", "id", 93L, "controltype", "1"), "controlmode", "1", "tooltips", "held",
                "filtergridtext_tag", "{\"type\":\"X\"}", "defaultclass", "kd.scm.pbd.business.bdcontrol.DefaultBasedataControl");
        DynamicObjectCollection bills = new DynamicObjectCollection("bd_material");
        for (long id = 1; id <= 2; id++) {
            DynamicObject bill = bills.addNew();
            bill.set("id", id);
            bill.set("type", id == 1 ? "X" : "Y");
        }
        BasedataControlService service = new BasedataControlService();
        // Only bill 1 passes the filter, so the answer maps its id, as a String, to the scheme's
        // control mode and tooltip.
        assertEquals(Map.of("1", Map.of("controlmode", "1", "tooltips", "held")), service.validator("bd_material", "save", Set.of(1L, 2L), bills));
        // No scheme covers audit, so the answer is an empty map.
        assertTrue(service.validator("bd_material", "audit", Set.of(), bills).isEmpty());
        scheme.set("defaultclass", "kd.scm.pbd.NoSuchControl");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // A control class that cannot be loaded throws during validation, even for an empty id
        // set, and the message names the class.
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.validator("bd_material", "save", Set.of(), bills));
        assertEquals("kd.scm.pbd.NoSuchControl初始化失败。", e.getMessage());
    }

    @Test
    void linkEntityConfig() {
        save("pbd_linkbillconfig", "id", 101L, "number", "L1", "sourceentity", "pur_order", "targetentity", "pur_receipt",
                "sourceFiledKey", "billno", "targetLinkFiledKey", "srcbillno", "remark", "x");
        PbdBusinessTrackingService service = new PbdBusinessTrackingService();
        // The config comes back as a map of strings, with the id included as "101" and remark left
        // out.
        assertEquals(Map.of("id", "101", "number", "L1", "sourceentity", "pur_order", "targetentity", "pur_receipt",
                "sourceFiledKey", "billno", "targetLinkFiledKey", "srcbillno"), service.getLinkEntityConfig("101"));
        // An unknown id gives an empty map, not null.
        assertTrue(service.getLinkEntityConfig("102").isEmpty());
    }
}
