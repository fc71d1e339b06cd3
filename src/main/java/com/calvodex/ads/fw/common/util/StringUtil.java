/*
 * Tests a string for null or zero length; a string of blanks is not empty.
 */
package com.calvodex.ads.fw.common.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
