/*
 * Each call is keyed by org id, bill name and operation, and returns an untyped Object that the
 * caller must cast.
 */
package kd.scm.pbd.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Business-rule schemes: calls the interfaces a scheme configures for one org, bill and operation.
 */
public interface IBusinessRulesService {

    Object process(Long orgId, String billname, String operator, DynamicObject dy) throws Exception;

    Object query(Long orgId, String billname, String operator, DynamicObject dy) throws Exception;

    Object input(Long orgId, String billname, String operator, DynamicObject dy) throws Exception;

    /**
     * Unlike process, query and input, this declares no checked exception.
     */
    Object load(Long orgId, String billname, String operator, DynamicObject dy);

    Object loadBusinessInfos(Long orgId, List<String> billnames, String operator, DynamicObject dy);

    /**
     * Takes monitor JSON text where the other calls take a business object.
     */
    Object callback(Long orgId, String billname, String operator, String monitorJson) throws Exception;
}
