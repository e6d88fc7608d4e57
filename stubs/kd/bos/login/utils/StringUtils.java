/* Stand-in for the host platform's string helpers in kd.bos.login.utils: the same helpers as kd.bos.dataentity.utils. */
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
