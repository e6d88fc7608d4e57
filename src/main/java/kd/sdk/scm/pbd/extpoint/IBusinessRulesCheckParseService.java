package kd.sdk.scm.pbd.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Check plug-in (purpose A): its answer's keys are added to the check result.
 */
public interface IBusinessRulesCheckParseService {

    /**
     * dy is the checked bill, and the keys of its answer go into the check result.
     */
    Map<String, Object> checkDyByResult(DynamicObject dy, Object standardResult);
}
