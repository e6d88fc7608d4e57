/* Stand-in for the host platform's time service: this machine's clock. */
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
