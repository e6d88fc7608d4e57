/*
 * Before the upgrade SQL script runs, this hook walks every id in t_mal_goods in pages of 2000.
 * For each page it reads the matching rows of t_mal_goods_price and t_mal_goods_status and
 * batch-writes their fid into fpriceinfoid and fstatusinfoid on the goods rows.
 * beforeExecuteSqlWithResult wraps upgrade and turns its running counters, or an exception, into
 * the UpgradeResult. An exception is rethrown as KDBizException, so the failure reaches the
 * upgrade framework.
 */
package kd.scm.pbd.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PbdMallGoodsUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PbdMallGoodsUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog("start upgrade mallgoods");
            // pProcessInfo is shared with upgrade, which appends the price, status and total
            // counters that end up in the log and error text.
            boolean upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append("end upgrade mallgoods").toString());
            return result;

        } catch (Exception e) {
            // Whatever progress text was already appended stays in front of the exception message,
            // so the error shows how far the run got.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            logger.warn("end upgrade mallgoods", e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    public boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // One route is built from dbKey and used for every query and batch update in the run.
        DBRoute dbRoute = DBRoute.of(dbKey);
        int pageSize = 2000;
        boolean isContinue = true;
        int from = 0;
        int total = 0;
        int currentPage = 0;
        int priceTotal = 0;
        int statusTotal = 0;
        // The numbers are passed as strings because MessageFormat would format an Integer with
        // grouping, turning 2000 into "2,000" inside the SQL. The first page is "TOP 2000,0".
        String sql = MessageFormat.format("SELECT TOP {0},{1} fid FROM t_mal_goods order by fid", String.valueOf(pageSize), String.valueOf(from));

        // Each pass handles one page. With 4500 goods the pages hold 2000, 2000 and 500 rows, and
        // the loop stops after the 500-row page. With exactly 4000 goods a third, empty page ends
        // it through the isEmpty branch.
        while(isContinue) {
            // try-with-resources closes each page's DataSet before the next query is built.
            try (DataSet ecGoodsDs = this.getDataSet(dbRoute, sql)) {
                int count = 0;
                ++currentPage;
                // The set drops duplicate ids, so each goods id appears once in the IN lists
                // below.
                Set<Object> goodsIdSet = new HashSet<>(4096);
                for (Row row : ecGoodsDs) {
                    goodsIdSet.add(row.get("fid"));
                    ++count;
                    ++total;
                }

                if (!goodsIdSet.isEmpty()) {
                    // The same page of ids feeds both the price lookup and the status lookup.
                    String priceSql = "SELECT fid,fmallgoodsid FROM t_mal_goods_price where fmallgoodsid in (" + StringUtils.join(goodsIdSet.toArray(), ",") + ")";
                    Map<Object, Object> goodsId2priceIdMap = new HashMap<>(4096);
                    try (DataSet priceDs = this.getDataSet(dbRoute, priceSql)) {
                        for (Row priceRow : priceDs) {
                            // When one goods id has several price rows, later rows overwrite
                            // earlier ones, so the last row read decides the stored id.
                            goodsId2priceIdMap.put(priceRow.get("fmallgoodsid"), priceRow.get("fid"));
                        }
                    }

                    String statusSql = "SELECT fid,fmallgoodsid FROM t_mal_goods_status where fmallgoodsid in (" + StringUtils.join(goodsIdSet.toArray(), ",") + ")";
                    Map<Object, Object> goodsId2statusIdMap = new HashMap<>(4096);
                    try (DataSet statusDs = this.getDataSet(dbRoute, statusSql)) {
                        for (Row statusRow : statusDs) {
                            goodsId2statusIdMap.put(statusRow.get("fmallgoodsid"), statusRow.get("fid"));
                        }
                    }

                    // Status links are written before price links. Both updates key on the goods
                    // fid.
                    String updateStatusSql = "update t_mal_goods set fstatusinfoid = ? where fid = ?";
                    List<Object[]> statusParamsList = new ArrayList<>(2048);

                    for (Map.Entry<Object, Object> entry : goodsId2statusIdMap.entrySet()) {
                        // Rows whose fid is null are skipped, so a goods row is never set to a
                        // null link.
                        if (entry.getValue() != null) {
                            Object[] params = new Object[]{entry.getValue(), entry.getKey()};
                            statusParamsList.add(params);
                        }
                    }

                    if (!statusParamsList.isEmpty()) {
                        this.updateBatch(dbRoute, updateStatusSql, statusParamsList);
                        // statusTotal counts the parameter rows submitted, not the rows the
                        // database reports as changed.
                        statusTotal += statusParamsList.size();
                    }

                    String updatePriceSql = "update t_mal_goods set fpriceinfoid = ? where fid = ?";
                    List<Object[]> priceParamsList = new ArrayList<>(4096);

                    for (Map.Entry<Object, Object> entry : goodsId2priceIdMap.entrySet()) {
                        if (entry.getValue() != null) {
                            Object[] params = new Object[]{entry.getValue(), entry.getKey()};
                            priceParamsList.add(params);
                        }
                    }

                    if (!priceParamsList.isEmpty()) {
                        this.updateBatch(dbRoute, updatePriceSql, priceParamsList);
                        priceTotal += priceParamsList.size();
                    }

                    // A short page means the table is exhausted. A full page moves the offset on
                    // by 2000 and rebuilds the query, for example to "TOP 2000,2000".
                    if (count < pageSize) {
                        isContinue = false;
                    } else {
                        from += pageSize;
                        sql = MessageFormat.format("SELECT TOP {0},{1} fid FROM t_mal_goods order by fid", String.valueOf(pageSize), String.valueOf(from));
                    }
                } else {
                    isContinue = false;
                }

                logger.info("当前页数：" + currentPage);
            }
        }

        // The three counters are appended together with no separator, after any earlier text in
        // the builder.
        pProcessInfo.append("priceTotal：").append(priceTotal);
        pProcessInfo.append("statusTotal：").append(statusTotal);
        pProcessInfo.append("total：").append(total);
        return true;
    }

    private void updateBatch(DBRoute dbRoute, String updateSql, List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, updateSql, paramsList);
    }

    private DataSet getDataSet(DBRoute dbRoute, String sql) {
        // The current request's trace id is used as the DataSet's key for the query.
        return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
    }
}
