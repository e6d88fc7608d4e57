/* Stand-in for the host platform's app metadata service: apps are records of bos_devportal_bizapp in the EntityStore. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withReference) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        if (app == null) {
            throw new KDBizException("app metadata not found: " + appId);
        }
        return new AppMetadata(app);
    }
}
