package com.cydara.cueme.workbench.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Why an application could not be launched: its error code, message and details, and whether
 * the container should be restarted before trying again.
 */
final class LaunchApplicationException extends Exception {
    private final int code;
    private final String details;
    private final boolean restartRequired;

    LaunchApplicationException(int code, String message, String details) {
        // No restart is asked for unless the four-argument constructor says so.
        this(code, message, details, false);
    }

    LaunchApplicationException(int code, String message, String details, boolean restartRequired) {
        super(message);
        this.code = code;
        this.details = details;
        this.restartRequired = restartRequired;
    }

    boolean isApplicationRestartRequired() {
        return restartRequired;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        // With the Android JSON library, putting a null details removes the key, so the page then
        // gets no "details".
        try {
            json.put("code", code);
            json.put("message", getMessage());
            json.put("details", details);
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
