/*
 * Fills in the stock ratio on each registered-stock entry of a bill, taken from the holder list in
 * a business-rules result and matched to holders by name. fillDyByResult changes the entries in
 * place and always returns an empty map.
 */
package kd.scm.pbd.service.credit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesFillParseService;

public class HolderPercentFillParseService implements IBusinessRulesFillParseService {

    private static Log log = LogFactory.getLog(HolderPercentFillParseService.class);

    /**
     * 自定义请求校验
     *
     * @param dy
     * @return
     */
    public Map<String, Object> assembelRequest(DynamicObject dy) {
        // Returns an empty map, so no request parameters are added.
        return new HashMap<>(8);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> fillDyByResult(DynamicObject dy, Object standardResult) {
        log.info("股权持股比例插件参数：{}",standardResult);
        Map<String, Object> map = new HashMap<>(8);
        // A result that is not a map, or that has no holder entry, leaves the bill unchanged.
        if (!(standardResult instanceof Map)){
            return map;
        }
        Map<String, Object> result = (Map<String, Object>) standardResult;
        Object holders = result.get("holder");
        if (Objects.isNull(holders)){
            return map;
        }
        DynamicObjectCollection regstockentry = dy.getDynamicObjectCollection("regstockentry");
        List<Map<String,Object>> list = (List<Map<String,Object>>) holders;
        // Each registered-stock entry is matched on its own, so one bad holder value affects only
        // that entry.
        for (DynamicObject dyentry : regstockentry) {
            setStockRatio(list, dyentry);
        }
        return map;
    }

    /**
     * Entries without a stock name, or with no holder whose holdername equals it, stay unchanged.
     * When several holders match, the first one wins.
     */
    private void setStockRatio(List<Map<String, Object>> list, DynamicObject dyentry) {
        try {
            String stockname = dyentry.getString("stockname");
            if (StringUtils.isNotEmpty(stockname)){
                Optional<Map<String, Object>> findFirst = list.stream().filter(m -> stockname.equals(m.get("holdername"))).findFirst();
                if (findFirst.isPresent()){
                    Map<String, Object> getmap = findFirst.get();
                    String icholderpercent = (String)getmap.get("icholderpercent");
                    // Percent strings are stored as written, while plain numbers are read as
                    // fractions and scaled by 100. For example, 12.5% gives 12.5 and 0.125 gives
                    // 12.500.
                    if (icholderpercent.endsWith("%")){
                        String holderpercentStr = icholderpercent.replace("%","");
                        if (StringUtils.isNotEmpty(holderpercentStr)){
                            BigDecimal percent = new BigDecimal(holderpercentStr);
                            dyentry.set("stockratio",percent);
                        }
                    }else{
                        BigDecimal percent = new BigDecimal(icholderpercent);
                        dyentry.set("stockratio",percent.multiply(BigDecimal.valueOf(100)));
                    }
                }
            }
        }catch (Exception e){
            log.warn("股权持股比例异常");
            log.warn(e);
        }
    }
}
