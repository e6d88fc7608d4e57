package kd.scm.pbd.business.bdcontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A control scheme's handler: which of the bills the scheme controls, keyed by bill id. */
public interface IBasedataControl {
    @SuppressWarnings("rawtypes")
    Map<String, Map<String, Object>> process(DynamicObject scheme, String billname, Set billidSet,
            DynamicObjectCollection objcol) throws Exception;
}
