/* Stand-in for the host platform's licence service. It holds no licence: it always refuses, and nothing can change that. */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

public final class LicenseServiceHelper {
    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }

    public static LicenseCheckResult checkGroup(String group) {
        return new LicenseCheckResult();
    }

    public static final class LicenseCheckResult {
        private LicenseCheckResult() {
        }

        public Boolean getHasLicense() {
            return Boolean.FALSE;
        }
    }
}
