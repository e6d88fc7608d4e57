package kd.scm.pbd.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Logistics suppliers (carriers), known by their number. */
public class PbdLogSupplierInfoHelper {
    public static final String ENTITY = "pbd_logisticssupplier";

    /** The map's fields (number, name) are saved onto the supplier of that number, or a new one; its id is returned. */
    public static Long saveLogisticsSupplierInfo(Map<String, String> paramMap) {
        // The lookup by number comes first, so saving the same number twice updates one supplier
        // rather than adding a second.
        Long id = getLogisticsSupplierIdForNumber(paramMap.get("number"));
        DynamicObject supplier = id == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                : BusinessDataServiceHelper.loadSingle(id, ENTITY);
        // Every entry is set, so keys other than number and name also land on the supplier.
        paramMap.forEach(supplier::set);
        SaveServiceHelper.save(new DynamicObject[] {supplier});
        return supplier.getLong("id");
    }

    /** The id of the supplier with this number; null when there is none. */
    public static Long getLogisticsSupplierIdForNumber(String number) {
        DynamicObject supplier = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[] {new QFilter("number", "=", number)});
        return supplier == null ? null : supplier.getLong("id");
    }

    /** The supplier keeps its number and takes the new name. */
    public static void updateLogisticsSupplierInfo(Long id, String name) {
        // id must name a stored supplier; nothing is checked before the set.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        supplier.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {supplier});
    }
}
