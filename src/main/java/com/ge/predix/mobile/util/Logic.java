/*
 * Static helpers that compare values with null handling and read a string as a boolean flag.
 */
package com.ge.predix.mobile.util;

import java.util.Arrays;
import java.util.List;

public class Logic {

    public static boolean isEqual(Object expectedValue, Object actualValue) {

        // Two nulls are equal; equals is called on the actual value, so a null actual never
        // matches a non-null expected.
        return (expectedValue == null && actualValue == null) || actualValue != null && actualValue.equals(expectedValue);

    }

    static List<String> trueValues = Arrays.asList("true", "on", "yes", "1");

    public static boolean isTrue(final String value) {
        // Case is ignored, so "YES" returns true; null or other text such as "0" returns false.
        return value != null && trueValues.contains(value.toLowerCase());
    }

}
