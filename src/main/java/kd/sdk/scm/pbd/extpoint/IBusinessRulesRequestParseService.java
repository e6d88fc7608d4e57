package kd.sdk.scm.pbd.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Request plug-in: its answer is added to the platform call's params.
 */
public interface IBusinessRulesRequestParseService {

    /**
     * Called with the business object before the platform call.
     */
    Map<String, Object> assembelRequest(DynamicObject dy);
}
