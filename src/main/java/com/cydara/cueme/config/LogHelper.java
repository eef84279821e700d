/*
 * Writes messages to logcat under the tag "Cue-me", but only when BuildConfig.ENABLE_LOGCAT_DEBUG
 * is true; with it false, as BuildConfig sets it, both methods do nothing. writeConsoleLog maps
 * its level constants to logcat priorities.
 */
package com.cydara.cueme.config;

import android.util.Log;

public class LogHelper {
    public static final int TRACE = 1;
    public static final int DEBUG = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    private static final String APPLICATION = "Cue-me";

    /**
     * Only the throwable's toString() is logged, at info level, without its stack trace.
     */
    public static void logException(Throwable exception) {
        if (BuildConfig.ENABLE_LOGCAT_DEBUG) {
            Log.i(APPLICATION, exception.toString());
        }
    }

    public static void writeConsoleLog(int level, String message, Object... messageInfo) {

        // Writing to console only when logcat debugging is enabled
        if (BuildConfig.ENABLE_LOGCAT_DEBUG) {
            // Formatting runs only when arguments are given, so ("Size %d", 5) logs "Size 5" while
            // "100%" with no arguments is logged as is.
            if((messageInfo != null) && (messageInfo.length > 0)) {
                message = String.format(message, messageInfo);
            }
            switch (level) {
                case LogHelper.DEBUG:
                    Log.d(APPLICATION, message);
                    break;

                case LogHelper.WARNING:
                    Log.w(APPLICATION, message);
                    break;

                case LogHelper.ERROR:
                    Log.e(APPLICATION, message);
                    break;

                // TRACE and any unlisted level, such as 0 or 7, log at verbose.
                case LogHelper.TRACE:
                default:
                    Log.v(APPLICATION, message);
                    break;
            }
        }
    }
}
