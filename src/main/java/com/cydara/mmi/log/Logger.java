package com.cydara.mmi.log;

import android.util.Log;

import com.cydara.cueme.config.LogHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

/**
 * A category's logger. Messages are printf-style: they are formatted only when arguments are
 * given, and a format that does not match its arguments is logged as it stands with them.
 * Every message goes to logcat; those at or above the configured level also go to the log file.
 */
public class Logger {
    private final String category;
    private final CuemeLogger owner;

    Logger(String category, CuemeLogger owner) {
        this.category = category;
        this.owner = owner;
    }

    public void trace(String message, Object... args) {
        log(LogHelper.TRACE, format(message, args));
    }

    public void debug(String message, Object... args) {
        log(LogHelper.DEBUG, format(message, args));
    }

    public void warn(String message, Object... args) {
        log(LogHelper.WARNING, format(message, args));
    }

    public void error(String message, Object... args) {
        log(LogHelper.ERROR, format(message, args));
    }

    public void error(Throwable throwable) {
        StringWriter trace = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(trace));
        }
        log(LogHelper.ERROR, trace.toString());
    }

    private static String format(String message, Object[] args) {
        // With no arguments, the message is not formatted, so a bare '%' in it stays as written.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            // The arguments are appended after the unformatted text, so nothing passed is lost.
            StringBuilder text = new StringBuilder(message);
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            return text.toString();
        }
    }

    private void log(int level, String message) {
        // Levels other than error, warning and debug go to logcat as verbose. A null message is
        // logged as the text "null".
        Log.println(level == LogHelper.ERROR ? Log.ERROR : level == LogHelper.WARNING ? Log.WARN
                : level == LogHelper.DEBUG ? Log.DEBUG : Log.VERBOSE, category, String.valueOf(message));
        // The file writer applies the level threshold; logcat gets everything.
        owner.write(level, category, message);
    }
}
