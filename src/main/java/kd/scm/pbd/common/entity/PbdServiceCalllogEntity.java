package kd.scm.pbd.common.entity;

import java.util.Date;
import java.util.Map;

/**
 * What one interface call leaves for its call log; isFree "A" platform call, "B" stored bill.
 */
public class PbdServiceCalllogEntity {

    public final Long standardapi;
    public final Long platformapi;
    public final String isFree;
    public final Map<String, Object> params;
    public final Object result;
    public final Date calltime;

    public PbdServiceCalllogEntity(Long standardapi, Long platformapi, String isFree, Map<String, Object> params, Object result, Date calltime) {
        this.standardapi = standardapi;
        this.platformapi = platformapi;
        this.isFree = isFree;
        this.params = params;
        this.result = result;
        this.calltime = calltime;
    }
}
