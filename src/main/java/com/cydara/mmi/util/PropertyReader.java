package com.cydara.mmi.util;

import com.cydara.cueme.config.CuemeConfigurator;

import java.util.Hashtable;

/**
 * Serves the container settings: the tables of CuemeConfigurator (workbench, log, browser),
 * read once on first use.
 */
public class PropertyReader {
    private static Hashtable<String, String> properties;

    private static synchronized Hashtable<String, String> properties() {
        // Loaded once. For the same key the browser table overrides the log table, which overrides
        // the workbench table.
        if (properties == null) {
            properties = new Hashtable<>();
            properties.putAll(CuemeConfigurator.getCuemeWorkbenchProperties());
            properties.putAll(CuemeConfigurator.getLogProperties());
            properties.putAll(CuemeConfigurator.getMMIBrowserProperties());
        }
        return properties;
    }

    /** The setting's value, or null when there is none. */
    public static String getProperty(String key) {
        // A null key gives null; Hashtable would throw on it.
        return key == null ? null : properties().get(key);
    }

    /** Changes a setting for the rest of the run. */
    public static void setProperty(String key, String value) {
        // The tables are loaded first, so the change is not lost on a later first load. Hashtable
        // refuses a null key or value with NullPointerException.
        properties().put(key, value);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        // Only "true" in any case is true; any other text is false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
