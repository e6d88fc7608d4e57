package kd.scm.pbd.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Base data control: which bills an operation's control schemes hold back. */
public interface IBasedataControlService {
    /**
     * Keys are the held bill ids as text, each mapped to its controlmode and tooltips.
     */
    @SuppressWarnings("rawtypes")
    Map validator(String billname, String actiontype, Set billidSet, DynamicObjectCollection objcol) throws Exception;
}
