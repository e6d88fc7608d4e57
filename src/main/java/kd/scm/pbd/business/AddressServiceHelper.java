package kd.scm.pbd.business;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Matches the host's addresses to the mall addresses of one mall type. */
public class AddressServiceHelper {
    /** The host's addresses: id, name, parent (the address above). */
    public static final String HOST_ADDRESS_ENTITY = "bd_address";

    /**
     * The node and every address below it (through parent) is matched by name to a mall address
     * (pbd_emaladdress) of that mall type; each match writes or rewrites the one pbd_maladdressrel row of
     * that address and mall type, carrying the mall address's long number.
     */
    public Map<String, Integer> matchAddressByEcType(String currentNodeId, String ecType) {
        int matched = 0;
        int unmatched = 0;
        // A queue, so the walk goes level by level. Each node's children are queued before its own
        // match, so the children of an unmatched address are still matched.
        Deque<DynamicObject> todo = new ArrayDeque<>();
        DynamicObject node = QueryServiceHelper.queryOne(HOST_ADDRESS_ENTITY, "id,name",
                new QFilter[] {new QFilter("id", "=", currentNodeId)});
        // An unknown id leaves the queue empty, and both counts are 0.
        if (node != null) {
            todo.add(node);
        }
        while (!todo.isEmpty()) {
            DynamicObject address = todo.poll();
            todo.addAll(QueryServiceHelper.query(HOST_ADDRESS_ENTITY, "id,name",
                    new QFilter[] {new QFilter("parent", "=", address.getPkValue())}));
            DynamicObject mall = QueryServiceHelper.queryOne("pbd_emaladdress", "id,longnumber",
                    new QFilter[] {new QFilter("emaltype", "=", ecType), new QFilter("name", "=", address.getString("name"))});
            if (mall == null) {
                unmatched++;
                continue;
            }
            // Found by mall type and address, so a second match rewrites the same row instead of
            // adding one.
            QFilter relFilter = new QFilter("emaltype", "=", ecType).and("address", "=", address.getString("id"));
            DynamicObject rel = BusinessDataServiceHelper.loadSingle("pbd_maladdressrel", new QFilter[] {relFilter});
            if (rel == null) {
                rel = BusinessDataServiceHelper.newDynamicObject("pbd_maladdressrel");
            }
            rel.set("emaltype", ecType);
            rel.set("address", address.getString("id"));
            rel.set("emaladdress", mall.getPkValue());
            rel.set("longnumber", mall.getString("longnumber"));
            SaveServiceHelper.save(new DynamicObject[] {rel});
            matched++;
        }
        Map<String, Integer> counts = new HashMap<>();
        counts.put("matched", matched);
        counts.put("unmatched", unmatched);
        return counts;
    }
}
