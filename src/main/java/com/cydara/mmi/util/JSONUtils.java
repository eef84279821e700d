/*
 * Null-tolerant helpers around org.json: emptiness checks, puts and parses that log instead of
 * throwing, and conversions between JSON arrays and Java lists. Most take their Logger only to
 * report failures. copyData and getKeys need non-null arguments and let their errors through.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static boolean isNotEmpty(JSONArray array) {
        return array != null && array.length() > 0;
    }

    public static boolean isNotEmpty(JSONObject object) {
        return object != null && object.length() > 0;
    }

    /** Puts the value, logging instead of throwing when JSON refuses it. */
    public static void addValue(JSONObject object, String key, Object value, Logger logger) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            logger.error(e);
        }
    }

    /** Appends the items of the second array to the first and returns the first. */
    public static JSONArray addAll(JSONArray target, JSONArray items, Logger logger) {
        if (target == null) {
            // A null target gets a new array, so the caller has to use the returned array to see
            // the items.
            target = new JSONArray();
        }
        // A null items array adds nothing and leaves the target as it was.
        for (int i = 0; items != null && i < items.length(); i++) {
            target.put(items.opt(i));
        }
        return target;
    }

    /** The object the text holds, or null (logged) when it is no JSON object. */
    public static JSONObject getJsonObject(String text, Logger logger) {
        // isBlankOrNull also rejects the text "null", so a missing value that was turned into text
        // gives null without a logged error.
        if (StringUtil.isBlankOrNull(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            logger.error("JSONUtils : getJsonObject() : not a JSON object : %s", text);
            return null;
        }
    }

    public static boolean isJSON(String text) {
        // Unlike getJsonObject, the text "null" is not screened out here; it fails to parse as an
        // object and gives false.
        if (StringUtil.isBlank(text)) {
            return false;
        }
        try {
            // Only an object counts: an array such as [1] throws here and gives false.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Copies every key of the source into the target. */
    public static void copyData(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key already in the target is overwritten by the source's value.
            target.put(key, source.get(key));
        }
    }

    public static JSONArray getJSONArray(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static List<String> getKeys(JSONObject object) {
        List<String> names = new ArrayList<>();
        // A null object throws NullPointerException here; the names come in the order of the
        // object's key iterator.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        return names;
    }
}
