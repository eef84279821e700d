package com.cydara.cueme.platform.util;

/**
 * Null-safe equality.
 */
public final class EqualityUtils {

    /** True when both are null or equal. */
    public static boolean areEqual(Object first, Object second) {
        // Only the first argument's equals is consulted, so its equals decides the result.
        return first == null ? second == null : first.equals(second);
    }
}
