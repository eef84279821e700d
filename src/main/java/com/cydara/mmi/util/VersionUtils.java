package com.cydara.mmi.util;

public class VersionUtils {

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers:
     * negative, zero or positive as the first is older, the same or newer. A missing part is 0.
     */
    public static int compareVersion(String first, String second) {
        String[] a = first == null ? new String[0] : first.trim().split("\\.");
        String[] b = second == null ? new String[0] : second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int result;
            try {
                // Numeric parts compare as numbers, so "1.10" is newer than "1.9". "1.0" equals
                // "1", because the missing part is "0".
                result = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // A part that is not a number, or is too large for a long, on either side is
                // compared as text.
                result = x.compareTo(y);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
