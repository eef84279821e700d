package com.cydara.cueme.workbench.store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an application's definition from an "applications" list (prepackage or update
 * information).
 */
public class AppDefinitionBuilder {

    /**
     * A copy of the named application's entry, marked as an application, with its "components"
     * names (an empty list when it names none); null when the list has no such application.
     */
    public static JSONObject build(String appName, JSONArray applications) throws JSONException {
        for (int i = 0; applications != null && i < applications.length(); i++) {
            JSONObject entry = applications.optJSONObject(i);
            if (entry != null && appName.equals(entry.optString("name"))) {
                JSONObject app = new JSONObject(entry.toString());
                app.put("isApplication", true);
                if (app.optJSONArray("components") == null) {
                    app.put("components", new JSONArray());
                }
                return app;
            }
        }
        return null;
    }
}
