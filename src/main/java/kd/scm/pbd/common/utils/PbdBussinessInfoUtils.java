/*
 * Looks up and stores standard bills kept as reusable business information. loadByDB builds one
 * equality filter per mapped source field, adds an optional minimum modifytime, and loads a single
 * matching bill of the given entity. save sets modifytime to the server's current time before
 * saving, so the age that loadByDB checks counts from the latest save made through this class.
 */
package kd.scm.pbd.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.common.entity.ParseFieldMapping;

/**
 * Stored standard bills (business information).
 */
public class PbdBussinessInfoUtils {

    /**
     * Kept long so that effectiveness * DAY is worked out in long arithmetic: 30 days gives
     * 2,592,000,000 ms, which is beyond the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** The standard bill whose input source fields hold the input values, saved (modifytime) within effectiveness days, -1 any age; else null. */
    public static DynamicObject loadByDB(List<ParseFieldMapping> inputMapping, Integer effectiveness, String standardBillKey, List<String> entityKeys) {
        List<QFilter> filters = new ArrayList<>(8);
        for (ParseFieldMapping row : inputMapping) {
            Object value = "3".equals(row.getFieldtype()) ? row.getTargetconstant() : row.getSourceValue();
            if (StringUtils.isBlank(row.getSourceField())) {
                continue;
            }
            // If one mapped field has no value, no stored bill can match, so no query runs.
            if (value == null) {
                return null;
            }
            filters.add(new QFilter(row.getSourceField(), "=", value));
        }
        if (filters.isEmpty() || StringUtils.isBlank(standardBillKey)) {
            return null;
        }
        // With effectiveness 2, only bills whose modifytime is at or after now minus 172,800,000
        // ms are kept; with 0, only bills saved from now on are kept.
        if (effectiveness != null && effectiveness >= 0) {
            filters.add(new QFilter("modifytime", ">=", new Date(TimeServiceHelper.now().getTime() - effectiveness * DAY)));
        }
        return BusinessDataServiceHelper.loadSingle(standardBillKey, filters.toArray(new QFilter[0]));
    }

    /** Saving stamps modifytime, the age loadByDB reads. */
    public static void save(DynamicObject bill) {
        bill.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
