/*
 * A null-tolerant emptiness check; a string of spaces is not empty.
 */
package com.gardenor.afast.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
