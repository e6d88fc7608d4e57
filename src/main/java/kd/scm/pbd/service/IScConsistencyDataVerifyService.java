/*
 * Two checks take a handling number, verify ids and bill ids and return maps between ids; the
 * third acts on configuration text alone.
 */
package kd.scm.pbd.service;

import java.util.Map;
import java.util.Set;

/** Consistency checks of a data handling's bills. */
public interface IScConsistencyDataVerifyService {
    Map<Long, Long> excuteScDataVerifyLinkBill(String handleNumber, Set<String> handleVerifyIds, Set<Long> linkBillIds);

    Map<Long, Long> excuteScDataVerifyCoreBill(String handleNumber, Set<String> handleVerifyIds, Set<Long> coreBillIds);

    void forceExecuteUpdateState(String configValue);
}
