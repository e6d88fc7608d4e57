/*
 * Tests the goods sales sync task and PbdEsSearchServiceImpl using records saved through HostData
 * and documents written straight to index storage. EntityStore.clear() runs before each test, and
 * the two tests use different regions.
 */
package kd.scm.pbd.domain;

import static kd.scm.pbd.HostData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.scm.common.es.storage.*;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsGoodsSalesSyncTask;
import kd.scm.pbd.service.PbdEsSearchServiceImpl;

class EsJobsTest {
    private final PbdEsSearchServiceImpl service = new PbdEsSearchServiceImpl();

    @BeforeEach
    void reset() {
        EntityStore.clear();
    }

    private static EsBatchValue doc(long id, Object... kv) {
        EsPropertyValue[] values = new EsPropertyValue[kv.length / 2];
        // Each key-value pair becomes one EsPropertyValue, so six arguments fill three slots under
        // the given document id.
        for (int i = 0; i < kv.length; i += 2) {
            values[i / 2] = new EsPropertyValue((String) kv[i], kv[i + 1]);
        }
        return new EsBatchValue(id, values);
    }

    @Test
    void goodsSalesSyncWritesAuditedSums() {
        save("pbd_esconfig", "id", 1560871593289408512L, "region", "i4j1", "indexname", "goods");
        // The aggregation groups documents by goodsid and sums qty within each group.
        DynamicObject salesConfig = save("pbd_esconfig", "id", 41001L, "region", "i4j1", "indexname", "goodssales", "aggs",
                "{\"salesagg\":{\"terms\":{\"field\":\"goodsid\"},\"aggs\":{\"entryQtyAgg\":{\"sum\":{\"field\":\"qty\"}}}}}");
        // The trigger points at the sales config and starts with a total_count of 2.
        save("pbd_data_sync_trigger", "id", 41002L, "esconfig", salesConfig, "total_count", 2);
        // Goods 41101 sits in pool entry 41010 with mallstatus B; goods 41102 sits in entry 41011
        // with mallstatus A.
        save("pmm_prodpool", "id", 41010L, "goods", save("bd_goods", "id", 41101L), "mallstatus", "B");
        save("pmm_prodpool", "id", 41011L, "goods", save("bd_goods", "id", 41102L), "mallstatus", "A");
        // Only billstatus C counts toward the sums: goods 41101 gets 3 + 5 = 8 and its status-A
        // quantity of 100 is left out; goods 41103, which has only a B document and no pool entry,
        // gets no result.
        EsStorageFactory.getStorage("i4j1").batchUpdate("goodssales", "_doc", new EsBatchValue[] {
            doc(1, "goodsid", 41101L, "qty", 3, "billstatus", "C"), doc(2, "goodsid", 41101L, "qty", 5, "billstatus", "C"),
            doc(3, "goodsid", 41101L, "qty", 100, "billstatus", "A"), doc(4, "goodsid", 41102L, "qty", 4, "billstatus", "C"),
            doc(5, "goodsid", 41103L, "qty", 9, "billstatus", "B")});

        new PbdEsGoodsSalesSyncTask().execute(RequestContext.get(), Map.of("trigger", 41002L));

        Map<Object, Object> sales = new HashMap<>();
        service.search(new EsSearchParam(), 1560871593289408512L).getResultData().forEach(d -> sales.put(d.get("id"), d.get("sales")));
        // Results are keyed by id: goods 41101 appears under its pool id 41010 and goods 41102
        // under its own id, and both sums come back as doubles.
        assertEquals(Map.of(41010L, 8.0, 41102L, 4.0), sales);
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(41002L, "pbd_data_sync_trigger");
        // The run raises total_count from 2 to 3 and stamps trigged_time.
        assertEquals(3, trigger.getInt("total_count"));
        assertNotNull(trigger.getDate("trigged_time"));
    }

    @Test
    void searchSuggestAndUpdate() {
        save("pbd_esconfig", "id", 41020L, "region", "i4j17", "indexname", "goods");
        service.updateIndexDoc(41020L, List.of(doc(1, "name", "chair", "status", "B"), doc(2, "name", "chalk", "status", "B"),
                doc(3, "name", "desk", "status", "A")));
        EsSearchParam param = new EsSearchParam();
        // Status B matches documents 1 and 2 but not desk.
        param.setEsFilterFields(List.of(new EsFilterField("status", "=", new Object[] {"B"})));
        param.setPageSize(1);
        param.setPageNum(1);
        EsResultVo result = service.search(param, 41020L);
        // totalHits counts every match (2), while a page of size 1 holds only one; page 1 returns
        // the second hit, chalk, so page numbers start at 0.
        assertEquals(2, result.getTotalHits());
        assertEquals(List.of(Map.of("id", 2L, "name", "chalk", "status", "B")), result.getResultData());

        // apiSearch reads the same parameters from a map; the filter name != chalk leaves chair
        // and desk, with chair first.
        Map<String, Object> api = service.apiSearch(41020L, JSON.parseObject(
                "{\"esFilterFields\":[{\"field\":\"name\",\"op\":\"!=\",\"values\":[\"chalk\"]}],\"pageNum\":0,\"pageSize\":5}"));
        assertEquals(2, ((Number) api.get("totalHits")).intValue());
        assertEquals("chair", ((List<Map<String, Object>>) api.get("resultData")).get(0).get("name"));

        EsSuggestParam suggest = new EsSuggestParam();
        suggest.setField("name");
        suggest.setPrefix("ch");
        // The prefix ch completes to chair and chalk, but not desk.
        assertEquals(List.of("chair", "chalk"), service.suggest(suggest, 41020L));

        // Updating doc 3 with status alone keeps its name, so a batch update merges fields into
        // the existing document.
        service.updateIndexDoc(41020L, List.of(doc(3, "status", "B")));
        param.setPageSize(10);
        param.setPageNum(0);
        // All three documents now have status B, and page 0 of size 10 holds them all, with desk
        // last.
        assertEquals(3, service.search(param, 41020L).getTotalHits());
        assertEquals("desk", service.search(param, 41020L).getResultData().get(2).get("name"));
        // A config id with no pbd_esconfig record raises KDBizException.
        assertThrows(KDBizException.class, () -> service.search(param, 41099L));
    }
}
