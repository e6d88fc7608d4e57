package kd.scm.pbd.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.common.entity.ProgrammeParserModel;

/**
 * Reads business-rule schemes (pbd_rulescheme: org, billentity, operation, enable, entryentity).
 */
public class PbdProgrammeParserHelper {

    public static final String SCHEME = "pbd_rulescheme";

    /** The enabled interfaces of one purpose, in the enabled schemes of this org, bill and operation, keyed by row id; empty when none. */
    public static Map<Long, ProgrammeParserModel> parse(Long orgId, String billname, String operator, String apiPurpose) {
        Map<Long, ProgrammeParserModel> models = new LinkedHashMap<>(8);
        QFilter qf = new QFilter("org", "=", orgId).and("billentity", "=", billname).and("operation", "=", operator);
        for (DynamicObject found : BusinessDataServiceHelper.load(SCHEME, "id,enable", new QFilter[]{qf})) {
            if (!found.getBoolean("enable")) {
                continue;
            }
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(found.getPkValue(), SCHEME);
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                if (apiPurpose.equals(row.getString("apipurpose")) && row.getBoolean("enable")) {
                    models.put(row.getLong("id"), new ProgrammeParserModel(scheme, row));
                }
            }
        }
        return models;
    }
}
