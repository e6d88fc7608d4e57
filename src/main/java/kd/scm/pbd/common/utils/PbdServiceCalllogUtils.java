package kd.scm.pbd.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pbd.common.entity.PbdServiceCalllogEntity;
import kd.scm.pbd.common.entity.ProgrammeParserModel;

/**
 * Call logs (pbd_service_calllog), one record per scheme interface.
 */
public class PbdServiceCalllogUtils {

    public static final String ENTITY = "pbd_service_calllog";

    /** A call's log holds its APIs, isFree ("A" platform, "B" stored bill), params, result and time. */
    public static PbdServiceCalllogEntity buildPbdServiceCalllogEntity(Long standardapi, Long platformapi, String isFree,
            Map<String, Object> params, Object result) {
        // The call time is fixed here, when the log entity is built, not when the record is saved.
        return new PbdServiceCalllogEntity(standardapi, platformapi, isFree, params, result, TimeServiceHelper.now());
    }

    /** The record given, else the interface's stored one, else a new one, takes the last call and counts it. */
    public static DynamicObject buildCallLog(ProgrammeParserModel model, DynamicObject existing, PbdServiceCalllogEntity entity) {
        // A record that is passed in skips the lookup by interfaceid.
        DynamicObject callLog = existing != null ? existing
                : BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("interfaceid", "=", model.getId())});
        // The first call of an interface gets a new record keyed by its interfaceid.
        if (callLog == null) {
            callLog = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            callLog.set("interfaceid", model.getId());
        }
        callLog.set("standardapi", entity.standardapi);
        callLog.set("platformapi", entity.platformapi);
        callLog.set("isfree", entity.isFree);
        // params and result are stored as JSON text, replacing the previous call's.
        callLog.set("params", SerializationUtils.toJsonString(entity.params));
        callLog.set("result", SerializationUtils.toJsonString(entity.result));
        callLog.set("calltime", entity.calltime);
        // The count goes up by one on each call. Nothing is saved here, so the caller saves the
        // returned record.
        callLog.set("callcount", callLog.getInt("callcount") + 1);
        return callLog;
    }
}
