package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Reads what the app's configuration (the "configuration" of its definition) says to a
 * component: its custom views {"customViews": {"key": "class", ...}, "defaultView": "key"}.
 */
public class DMUtils {

    /** True for an init that only hands a refreshed authToken to a running component. */
    public static boolean isCuemeRefreshRequest(Hashtable<String, Object> config) {
        // Only a Boolean true counts; the text "true" does not.
        return Boolean.TRUE.equals(config.get("cuemeRefresh"));
    }

    public static JSONObject getCustomViewsConfiguration(Hashtable<String, Object> config, Logger logger) {
        Object configuration = config.get("configuration");
        // Null when there is no configuration object or it has no customViews object.
        return configuration instanceof JSONObject ? ((JSONObject) configuration).optJSONObject("customViews") : null;
    }

    /** The views whose class loads and is of the type, by key. */
    public static HashMap<String, Class<?>> validateCustomViews(JSONObject views, Class<?> type, Logger logger) {
        HashMap<String, Class<?>> valid = new HashMap<>();
        // A null views object gives an empty map.
        for (Iterator<String> keys = views == null ? null : views.keys(); keys != null && keys.hasNext();) {
            String key = keys.next();
            try {
                // A value that is missing or not text gives an empty class name. That fails as
                // ClassNotFoundException and is logged.
                Class<?> cls = Class.forName(views.optString(key));
                if (type.isAssignableFrom(cls)) {
                    valid.put(key, cls);
                } else {
                    logger.error("DMUtils : view %s : %s is no %s", key, cls, type);
                }
            } catch (ClassNotFoundException e) {
                logger.error("DMUtils : view %s : %s", key, e);
            }
        }
        return valid;
    }

    public static String getAppDefaultView(Hashtable<String, Object> config, JSONObject views, Logger logger) {
        Object configuration = config.get("configuration");
        // Null when the configuration or its defaultView is missing.
        return configuration instanceof JSONObject ? ((JSONObject) configuration).optString("defaultView", null) : null;
    }
}
