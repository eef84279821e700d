package com.cydara.mmi.fileservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the result objects the file service sends to a page.
 */
enum ResultFactory {
    INSTANCE;

    /** A new failure result, to which the caller adds its details. */
    JSONObject createResult() {
        // Starts with success false, so a result sent without further changes reports a failure.
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
        } catch (JSONException e) {
            // keys are never null
        }
        return result;
    }
}
