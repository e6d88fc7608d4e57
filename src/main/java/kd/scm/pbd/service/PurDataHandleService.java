package kd.scm.pbd.service;

/** Purchase data handling: run, retry a failed result, skip a result. */
public interface PurDataHandleService {
    /**
     * Args are JSON text. A failing run is recorded as a failed result and does not throw.
     */
    void doPurDataHandle(String abstractDataHandleArgs);

    void retryPurDataHandle(Long purDataHandleResultId);

    void skipPurDataHandle(Long purDataHandleResultId);
}
