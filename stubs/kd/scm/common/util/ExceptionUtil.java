/* Stand-in for the shared library's exception helpers. */
package kd.scm.common.util;

public final class ExceptionUtil {
    public static String wrapExceptionErrorInfo(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
