package kd.scm.pbd.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts pushed text to field values.
 */
public class FieldTypeUtil {

    /** For "datetime", text (yyyy-MM-dd[ HH:mm:ss]) or epoch millis become a Date, blank or unreadable text null; other types keep the value. */
    public static Object transferFieldValue(String fieldType, Object value) {
        if (!"datetime".equals(fieldType) || value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            // Numbers are taken as epoch millis, and any fraction is dropped.
            return new Date(((Number) value).longValue());
        }
        // A 'T' separator, as in ISO text, is read as the space form; a 'T' anywhere else is
        // replaced too.
        String text = value.toString().trim().replace('T', ' ');
        try {
            // Text over 10 characters needs the full time pattern, so text with a time but no
            // seconds fails and gives null.
            return text.isEmpty() ? null : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
