package kd.sdk.scm.pbd.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fill plug-in (purpose B): fills the business object from the standard result.
 */
public interface IBusinessRulesFillParseService {

    /**
     * Fills dy from standardResult and also answers with a map of its own.
     */
    Map<String, Object> fillDyByResult(DynamicObject dy, Object standardResult);
}
