/* Stand-in for the host platform's org service: orgs are records of bos_org in the EntityStore; the root is the one without a parent. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {
    public static Long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("parent", "=", null)});
        if (root == null) {
            throw new KDBizException("no root org");
        }
        return root.getLong("id");
    }
}
