/*
 * These methods implement the consistency-verify interface by forwarding calls. Link-bill
 * verification goes to ScHandleDataVerifyHelper.excuteVerify, and the forced state update goes to
 * PbdScDataHandleFailHelper. Core-bill verification does no work.
 */
package kd.scm.pbd.service;

import java.util.Map;
import java.util.Set;

import kd.scm.common.helper.scdatahandle.ScHandleDataVerifyHelper;
import kd.scm.pbd.business.PbdScDataHandleFailHelper;

public class ScConsistencyDataVerifyService implements IScConsistencyDataVerifyService {

	@Override
	public Map<Long, Long> excuteScDataVerifyLinkBill(String handleNumber, Set<String> handleVerifyIds,
			Set<Long> linkBillIds) {
		// The arguments and the resulting map pass through unchanged.
		return ScHandleDataVerifyHelper.excuteVerify(handleNumber, handleVerifyIds, linkBillIds);
	}

	@Override
	public Map<Long, Long> excuteScDataVerifyCoreBill(String handleNumber, Set<String> handleVerifyIds,
			Set<Long> coreBillIds) {
		// Callers get null here, not an empty map, and must check for it.
		return null;
	}

	@Override
	public void forceExecuteUpdateState(String configValue) {
		// configValue goes straight to forceUpdateFail.
		PbdScDataHandleFailHelper.forceUpdateFail(configValue);
	}
	
}
