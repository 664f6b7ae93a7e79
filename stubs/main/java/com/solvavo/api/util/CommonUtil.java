// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// only the members the module calls.
package com.solvavo.api.util;

public class CommonUtil {
    /** Type 1 is a number: a Double, or null when the value is not a number. */
    public static Object convertToType(Object value, int type) {
        if (type == 1 && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return null;
    }

    public static Object i(Object value, int type) {
        return convertToType(value, type);
    }
}
