/* Stand-in for the host platform's string helpers in kd.bos.config.client.util: the same helpers as kd.bos.dataentity.utils. */
package kd.bos.config.client.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
