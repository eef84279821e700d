package com.cydara.cueme.workbench.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.InstallFailure;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workbench: the WebView page that lists and launches the installed apps, and the
 * container's side of it. Install and update results reach the page as workbench events
 * (cuemeworkbench.internal_onEvent(name, data)).
 */
public class WorkbenchView {
    Logger logger = CuemeLogger.getLogger("com.cydara");
    Activity parentActivity;
    WebView webView;
    FileStore fileStore;

    public WorkbenchView(Activity activity) {
        this.parentActivity = activity;
        this.webView = new WebView(activity);
    }

    /** The view the host shows. */
    public View getView() {
        return webView;
    }

    public void setWBAppContext(FileStore store) {
        this.fileStore = store;
    }

    /** Fires the event on the workbench page; data is JSON (or null). */
    void raiseWorkbenchEvent(String name, String data) {
        final String script = "javascript:if(window.cuemeworkbench&&cuemeworkbench.internal_onEvent){"
                + "cuemeworkbench.internal_onEvent(" + JSONObject.quote(name) + "," + data + ");}";
        logger.debug("WorkbenchView : raiseWorkbenchEvent() : %s", name);
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    private void raiseFailure(String event, String name, String version, boolean isComponent, InstallFailure failure) {
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            data.put("version", version);
            data.put("component", isComponent);
            data.put("code", failure.getCode());
            data.put("message", failure.getMessage());
        } catch (JSONException e) {
            logger.error(e);
        }
        raiseWorkbenchEvent(event, data.toString());
    }

    public void installFailed(String name, String version, boolean isComponent, InstallFailure failure) {
        raiseFailure("installFailed", name, version, isComponent, failure);
    }

    public void unistallFailed(String name, String version, boolean isComponent, InstallFailure failure) {
        raiseFailure("uninstallFailed", name, version, isComponent, failure);
    }

    public void updateComplete(String status, boolean componentInstalled, boolean restartRequired) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", status);
            data.put("componentInstalled", componentInstalled);
            data.put("restartRequired", restartRequired);
        } catch (JSONException e) {
            logger.error(e);
        }
        raiseWorkbenchEvent("updateComplete", data.toString());
    }

    public void showErrorMsg(String message, int type) {
        raiseWorkbenchEvent("error", "{\"message\":" + JSONObject.quote(message) + ",\"type\":" + type + "}");
    }

    public void patchInstallationStarted() {
        raiseWorkbenchEvent("patchInstallationStarted", null);
    }
}
