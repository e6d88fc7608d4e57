/* Stand-in for the shared library's data handling verifier: verify rules are records of sc_datahandleverify. */
package kd.scm.common.helper.scdatahandle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;

public final class ScHandleDataVerifyHelper {
    /** A rule (handlenumber, entity, field, cp, value) passes a bill of its entity that meets "field cp value". */
    public static final String VERIFY_ENTITY = "sc_datahandleverify";

    /** Maps each link bill that fails (or is missing) to the first named rule of the handling it fails. */
    public static Map<Long, Long> excuteVerify(String handleNumber, Set<String> handleVerifyIds, Set<Long> linkBillIds) {
        Map<Long, Long> failed = new LinkedHashMap<>();
        if (handleVerifyIds == null || handleVerifyIds.isEmpty() || linkBillIds == null) {
            return failed;
        }
        QFilter filter = new QFilter("id", "in", handleVerifyIds).and("handlenumber", "=", handleNumber);
        for (DynamicObject rule : EntityStore.find(VERIFY_ENTITY, new QFilter[] {filter})) {
            QFilter check = new QFilter(rule.getString("field"), rule.getString("cp"), rule.get("value"));
            for (Long billId : linkBillIds) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, rule.getString("entity"));
                if (!failed.containsKey(billId) && (bill == null || !check.test(bill))) {
                    failed.put(billId, rule.getLong("id"));
                }
            }
        }
        return failed;
    }
}
