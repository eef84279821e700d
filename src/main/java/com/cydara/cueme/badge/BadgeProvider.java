package com.cydara.cueme.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Drives the launcher badge and keeps a copy of the count in private preferences, so reads never
 * query the launcher.
 */
public class BadgeProvider {

    /**
     * API to set badge count
     * @param context
     * @param count
     */
    public static void setBadgeCount(Context context, int count) {
        // On unsupported devices nothing is sent or stored, so the stored count keeps its last
        // value.
        if (BadgeUtils.isSupported(context)) {
            BadgeUtils.setBadge(context, count);
            storeBadgeCount(context, count);
        }
    }

    /**
     * API to determine if the badge count is supported in the device or not.
     * @param context
     * @return boolean - true if badge count is supported, else retuns false
     */
    public static boolean isBadgeCountSupported(Context context) {
        return BadgeUtils.isSupported(context);
    }

    /**
     * API to read the current badge count
     * @param context
     * @return int - returns current badge count
     */
    public static int getBadgeCount(Context context) {
        // Reads only the stored copy, so it works where badges are unsupported and returns 0 when
        // nothing was ever stored.
        return readBadgeCount(context);
    }

    /**
     * API to clear existing badge count
     * @param context
     */
    public static void clearBadgeCount(Context context) {
        if (BadgeUtils.isSupported(context)) {
            BadgeUtils.clearBadge(context);
            storeBadgeCount(context, 0);
        }
    }

    /**
     * API to increment badge count by number
     * @param context
     * @param value
     */
    public static void incrementBadgeCountBy(Context context, int value) {
        if (BadgeUtils.isSupported(context)) {
            // Arithmetic starts from the stored copy, e.g. stored 3 plus 2 sends and stores 5; the
            // result is passed on as is.
            int count = readBadgeCount(context);
            count = count + value;
            BadgeUtils.setBadge(context, count);
            storeBadgeCount(context, count);
        }
    }

    /**
     * API to decrement badge count by a number
     * @param context
     * @param value
     */
    public static void decrementBadgeCountBy(Context context, int value) {
        if (BadgeUtils.isSupported(context)) {
            // For example, stored 5 minus 2 sends and stores 3.
            int count = readBadgeCount(context);
            count = count - value;
            BadgeUtils.setBadge(context, count);
            storeBadgeCount(context, count);
        }
    }

    /**
     * File and key names must match readBadgeCount; apply() writes asynchronously and reports no
     * failure here.
     */
    private static void storeBadgeCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences("cuemeBadgeStorage", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            e.putInt("cuemeBadgeCount", count);
            e.apply();
        }

    }

    private static int readBadgeCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cuemeBadgeStorage", Context.MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getInt("cuemeBadgeCount",0);
        } else {
            return 0;
        }
    }
}
