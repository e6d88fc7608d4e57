/*
 * Syncs goods sales totals from a sales search index into the goods search index as a scheduled
 * task. The task pages through audited sales documents and reads a "salesagg" aggregation whose
 * buckets map goods ids to summed quantities. Goods that have an active product-pool entry
 * (mallstatus "B") are written under the pool entry id; all other goods are written under their
 * goods id. Each page's values go to the goods index in one batch update. After the loop, the
 * trigger record that launched the task gets its run time and run counter updated and is saved.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsSearchService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * @Description 新版商品销量同步计划任务
 */
public class PbdEsGoodsSalesSyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PbdEsGoodsSalesSyncTask.class);

    /**
     * Used both as the page size requested from the sales index and as the threshold that ends
     * paging.
     */
    private static final int PAGE_SIZE = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.info("执行全文检索库数据同步任务开始：" + params);
        // The trigger id comes from the "trigger" job parameter; the trigger's esconfig reference
        // supplies the sales index configuration, while the goods index configuration below uses a
        // fixed id.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"), "pbd_data_sync_trigger");
        DynamicObject goodsSalesConfigDyn = trigger.getDynamicObject("esconfig");

        // 新商品es配置
        EsConfig esGoodsConfig = new EsConfig(1560871593289408512L);
        // 新商品销量es配置
        EsConfig esGoodsSalesConfig = new EsConfig(goodsSalesConfigDyn.getLong("id"));
        EsSearchParam saleEsSearchParam = new EsSearchParam();
        // 已经发布
        List<EsFilterField> esFilterFields = new ArrayList<>();
        // Only sales documents whose billstatus equals the audit value contribute to the
        // aggregation.
        EsFilterField billStatusFilter = new EsFilterField("billstatus", "=", new Object[] {BillStatusEnum.AUDIT.getVal()});
        esFilterFields.add(billStatusFilter);
        saleEsSearchParam.setEsFilterFields(esFilterFields);
        EsResultVo salesEsResultVo;
        int curPage = 0;
        boolean isContinue = true;
        while (isContinue) {
            // 根据订单分组，求和商品数量
            saleEsSearchParam.setPageNum(curPage);
            saleEsSearchParam.setPageSize(PAGE_SIZE);
            salesEsResultVo = PbdDomainServiceFactory.serviceOf(EsSearchService.class, esGoodsSalesConfig.getRegion())
                    .search(saleEsSearchParam, esGoodsSalesConfig);
            // Paging stops as soon as a page returns no more than PAGE_SIZE rows, so that page is
            // still processed before the loop exits.
            if (salesEsResultVo.getResultData().size() <= PAGE_SIZE) {
                isContinue = false;
            }
            curPage++;

            Map<String, Map<String, Object>> aggsData = salesEsResultVo.getAggsData();
            Map<String, Object> salesAggMap = aggsData.get("salesagg");
            // Each bucket's key is a goods id, and its entryQtyAgg value is that goods' summed
            // quantity.
            List<Map<String, Object>> buckets = (List)salesAggMap.get("buckets");
            // 商品id->销量
            Map<Long, Object> goodsIdToSalesMap = new HashMap<>((int)salesEsResultVo.getTotalHits());
            // 构造值
            if (!ObjectUtils.isEmpty(buckets)) {
                for (Map<String, Object> bucket : buckets) {
                    Map<String, Object> entryQtyAgg = (Map<String, Object>)bucket.get("entryQtyAgg");
                    if (entryQtyAgg != null) {
                        Object sales = entryQtyAgg.get("value");
                        // The key goes through String before Long, so a numeric or textual key
                        // such as 10 or "10" both become 10L; buckets without entryQtyAgg are
                        // skipped.
                        goodsIdToSalesMap.put(Long.valueOf(String.valueOf(bucket.get("key"))), sales);
                    }
                }
            }
            // 根据商品查询新商品
            List<EsBatchValue> esBatchValues = new ArrayList<>((int)salesEsResultVo.getTotalHits());
            // 需要上架商品
            List<Long> prodPoolGoodsIdList = new ArrayList<>((int)salesEsResultVo.getTotalHits());
            // Looks up pool entries for the aggregated goods, keeping only those with mallstatus
            // "B".
            try (DataSet prodPoolDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_prodpool", "id, goods.id",
                    new QFilter[] {new QFilter("goods.id", "in", goodsIdToSalesMap.keySet()).and("mallstatus", "=", "B")}, null)) {
                for (Row row : prodPoolDs) {
                    Object sales = goodsIdToSalesMap.get(row.getLong("goods.id"));
                    // 存在商品池
                    prodPoolGoodsIdList.add(row.getLong("goods.id"));
                    // The document id here is the pool entry id, not the goods id; for example,
                    // goods 10 with sales 5 and pool entry 900 yields the value (900, sales=5).
                    EsBatchValue esBatchValue = new EsBatchValue(row.getLong("id"),
                            new EsPropertyValue[] {new EsPropertyValue("sales", sales)});
                    esBatchValues.add(esBatchValue);
                }
            }
            // 移除需要上架的商品
            for (Long goodsId : prodPoolGoodsIdList) {
                // Removing pooled goods ensures they are not written a second time under their
                // goods id.
                goodsIdToSalesMap.remove(goodsId);
            }
            // 商品同步
            goodsIdToSalesMap.forEach((goodsId, sales) -> esBatchValues.add(new EsBatchValue(goodsId, new EsPropertyValue[] {new EsPropertyValue("sales", sales)})));
            // 更新数据
            try {
                EsStorageFactory.getStorage(esGoodsConfig.getRegion())
                        .batchUpdate(esGoodsConfig.getIndexName(), "_doc", esBatchValues.toArray(new EsBatchValue[0]));
            } catch (Exception e) {
                // A failed batch is only logged, so the loop continues and the trigger is still
                // updated.
                log.info("销量更新失败：" + e.getMessage());
            }
        }

        // 触发时间
        trigger.set("trigged_time", TimeServiceHelper.now());
        // total_count counts completed runs of this task.
        trigger.set("total_count", trigger.getInt("total_count") + 1);
        SaveServiceHelper.save(new DynamicObject[] {trigger});
    }
}
