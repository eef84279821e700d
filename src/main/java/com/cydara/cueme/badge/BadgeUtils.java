/*
 * Sets the app's launcher-icon badge by sending a badge-count broadcast naming this app's package
 * and launcher activity. isSupported lazily runs init, which looks the launcher activity up once
 * and caches it in static fields; support just means that lookup found a class. setBadge and
 * clearBadge check support, then send the same broadcast, clearing with a count of 0. Logging uses
 * a lazily obtained logger and is skipped while none is available.
 */
package com.cydara.cueme.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.List;

public class BadgeUtils {

    /**
     * Null means unsupported; otherwise it is sent as the class extra of every badge broadcast.
     */
    private static String sLauncherClassName_ = null;
    /**
     * Set after the first lookup even when it found nothing, so a failed lookup is never retried
     * in this process.
     */
    private static boolean sInitialized_ = false;

    private static Logger mLogger_ = null;

    /**
     * API to initialize badge support information once.
     * @param context
     */
    public static void init(Context context) {
        // A null context leaves the class uninitialized, so a later call with a real context can
        // still do the lookup.
        if (context == null || sInitialized_) {
            return;
        }
        sLauncherClassName_ = initializeLauncherClassName(context);
        sInitialized_ = true;
    }

    /**
     * Returns the first activity resolving MAIN with the LAUNCHER category whose package equals
     * this app's, ignoring case, or null when none matches or any Exception or Error is thrown.
     */
    private static String initializeLauncherClassName(Context context) {
        String className = null;

        log("BadgeUtils : initializeLauncherClassName() : begin");

        try {

            if (context == null) {
                log("BadgeUtils : initializeLauncherClassName() : context is null.");
                return null;
            } else {
                PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent,0);
                String pkgName;
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
                    if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                        className = resolveInfo.activityInfo.name;
                        log("BadgeUtils : initializeLauncherClassName : className : " + className);
                        return className;
                    }
                }
            }

        } catch (Exception e) {
            logError("BadgeUtils : initializeLauncherClassName() : exception " + e);
        } catch (Error e) {
            logError("BadgeUtils : initializeLauncherClassName() : exception " + e);
        }

        log("BadgeUtils : initializeLauncherClassName() : end");

        return className;
    }

    /**
     * API to determine if the badge count is supported in the device or not.
     * @param context
     * @return boolean - true if badge count is supported, else retuns false
     */
    public static boolean isSupported(Context context) {
        boolean isSupported = false;
        if (context != null) {
            init(context);
            if (sLauncherClassName_ != null) {
                isSupported = true;
            }
        }

        return isSupported;
    }

    /**
     * API to set badge count to the provided value.
     * @param context
     * @param badgeCount
     */
    public static void setBadge(Context context, int badgeCount) {

        log("BadgeUtils : setBadge : begin");

        if (isSupported(context)) {
            setBadgeSamsung(context, badgeCount);
        } else {
            log("BadgeUtils : setBadge : badge is not supported.");
        }

        log("BadgeUtils : setBadge : end");
    }

    /**
     * API to clear badge count - set to 0.
     * @param context
     */
    public static void clearBadge(Context context) {

        log("BadgeUtils : clearBadge() : begin");

        if (isSupported(context)) {
            clearBadgeSamsung(context);
        } else {
            // Unlike setBadge, an unsupported device is logged here at error level.
            logError("BadgeUtils : clearBadge() : badge is not supported.");
        }
    }

    private static void clearBadgeSamsung(Context context) {
        log("BadgeUtils : clearBadgeSamsung() : begin");

        setBadgeSamsung(context,0);

        log("BadgeUtils : clearBadgeSamsung() : end");
    }

    private static void setBadgeSamsung(Context context, int badgeCount) {

        log("BadgeUtils : setBadgeSamsung() : begin : count=" + badgeCount);

        // The broadcast only has an effect if a component on the device handles this action; the
        // count goes out as given, including negative values from a decrement.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", sLauncherClassName_);
        context.sendBroadcast(intent);

        log("BadgeUtils : setBadgeSamsung() : end");
    }
    private static void log(String msg, Object... args) {
        getLogger();
        if (mLogger_ != null) {
            mLogger_.debug(msg, args);
        }
    }
    private static void logError(String msg, Object... args) {
        getLogger();
        if (mLogger_ != null) {
            mLogger_.error(msg, args);
        }
    }
    /**
     * Synchronized so concurrent first log calls do not race on the static field. It tries only
     * once an Application context exists, and swallows failures, leaving the field null so the
     * next call retries.
     */
    private static synchronized void getLogger() {
        if (mLogger_ == null && Application.getContext() != null) {
            try {
                mLogger_ = CuemeLogger.getLogger("com.cydara");
            } catch (Exception ignored) {

            }
        }
    }
}
