/* Stand-in for the host platform's string helpers in kd.bos.dataentity.utils. */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Blank means null or whitespace; join applies String.valueOf to each element.
 */
public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static String join(Object[] values, String separator) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
