/*
 * These methods forward each call to PurDataHandleServiceHelper. doPurDataHandle uses a fresh
 * helper instance per call, while retry and skip call its static methods with a handle-result id.
 */
package kd.scm.pbd.service;

import kd.scm.pbd.business.PurDataHandleServiceHelper;

/**
 * 采购数据处理服务的门面类
 */
public class PurDataHandleServiceImpl implements PurDataHandleService {
    public void doPurDataHandle(String abstractDataHandleArgs) {
        // No helper state survives between calls, because each call builds its own instance.
        PurDataHandleServiceHelper helper = new PurDataHandleServiceHelper();
        helper.doPurDataHandle(abstractDataHandleArgs);
    }
    
   public void retryPurDataHandle(Long purDataHandleResultId) {
 	 PurDataHandleServiceHelper.retryPurDataHandle(purDataHandleResultId);
   }


	@Override
	public void skipPurDataHandle(Long purDataHandleResultId) {
		PurDataHandleServiceHelper.skipPurDataHandle(purDataHandleResultId);
	}
}
