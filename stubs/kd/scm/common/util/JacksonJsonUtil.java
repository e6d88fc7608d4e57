/* Stand-in for the shared library's JSON helper, handing on to Jackson. */
package kd.scm.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSON(Object value) throws Exception {
        return MAPPER.writeValueAsString(value);
    }
}
