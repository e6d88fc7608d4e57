/* Stand-in for the host platform's org business checker extension point. */
package kd.bos.org.api;

public interface IOrgBizChecker {
    String checkBizClear(long orgId);
}
