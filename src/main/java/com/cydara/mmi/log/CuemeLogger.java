/*
 * Caches one Logger per category and appends their messages to a rolling log file in the host
 * Activity's files folder. Loggers call write, which drops messages below log.level or sent before
 * the host is set, rolls the file over when it passes the size limit, and appends a timestamped
 * line. getLogger and write share one lock, the single instance.
 */
package com.cydara.mmi.log;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.PropertyReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Hands out one Logger per category and keeps the log files in the app's files folder
 * (logs/cueme.log, cueme.log.1, ...), with the level, size (KB) and count of the log properties.
 */
public class CuemeLogger {
    private static final CuemeLogger INSTANCE = new CuemeLogger();
    private final HashMap<String, Logger> loggers = new HashMap<>();
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static Logger getLogger(String category) {
        synchronized (INSTANCE) {
            Logger logger = INSTANCE.loggers.get(category);
            if (logger == null) {
                logger = new Logger(category, INSTANCE);
                INSTANCE.loggers.put(category, logger);
            }
            return logger;
        }
    }

    synchronized void write(int level, String category, String message) {
        if (level < intProperty("log.level", 4) || Application.getContext() == null) {
            return;
        }
        File folder = new File(Application.getContext().getFilesDir(), "logs");
        File file = new File(folder, "cueme.log");
        try {
            folder.mkdirs();
            // With log.file.size 1024 the file rolls once it passes 1048576 bytes; the long
            // multiply keeps large sizes from overflowing.
            if (file.length() > intProperty("log.file.size", 1024) * 1024L) {
                // With count 3, cueme.log.2 is deleted, .1 becomes .2 and cueme.log becomes .1,
                // leaving three files; a count of 1 moves the file to cueme.log.0.
                int count = intProperty("log.file.count", 3);
                new File(folder, "cueme.log." + (count - 1)).delete();
                for (int i = count - 2; i >= 1; i--) {
                    new File(folder, "cueme.log." + i).renameTo(new File(folder, "cueme.log." + (i + 1)));
                }
                file.renameTo(new File(folder, count > 1 ? "cueme.log.1" : "cueme.log.0"));
            }
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(timeFormat.format(new Date()) + " " + level + " " + category + " " + message + "\n");
            }
        } catch (IOException e) {
            // the log file is best effort: logcat already has the message
        }
    }

    private static int intProperty(String key, int defaultValue) {
        try {
            // Integer.parseInt rejects null as well as non-numbers, so either gives the default.
            return Integer.parseInt(PropertyReader.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
