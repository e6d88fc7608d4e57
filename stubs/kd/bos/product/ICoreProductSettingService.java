/* Stand-in for the host platform's product setting service. */
package kd.bos.product;

public interface ICoreProductSettingService {
    void clearAllCache();
}
