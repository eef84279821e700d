package com.cydara.mmi.util;

public class StringUtil {

    /** True for null, empty or white space only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** As isBlank, and also true for the text "null" that JSON lookups give for a missing value. */
    public static boolean isBlankOrNull(String value) {
        // Trimmed too, so " NULL " also counts.
        return isBlank(value) || "null".equalsIgnoreCase(value.trim());
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String first, String second) {
        // Case matters here, unlike equalsIgnoreCase.
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
