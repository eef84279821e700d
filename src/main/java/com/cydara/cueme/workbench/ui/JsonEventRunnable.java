/*
 * Forwards an event raised from page script to the session manager, parsing its optional JSON
 * payload first.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method. 
 */
final class JsonEventRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;
    private String jsonString;
    private String eventName;
    private String eventData;

    JsonEventRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface, String jsonString, String eventName, String eventData) {
        this.jsInterface = jsInterface;
        this.jsonString = jsonString;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public final void run() {
        JSONObject jsonObject = null;
        // A null or blank string skips parsing, so the handler receives a null object.
        if (StringUtil.isNotBlank(jsonString)) {
            try {
                // Malformed JSON is only logged; the event is still delivered below, with a null
                // object.
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException je) {
                jsInterface.workbenchView.logger.error("Exception : ", je);
            }
        }
        jsInterface.workbenchView.sessionManager.handleEvent(eventName, eventData, jsonObject);
    }
}
