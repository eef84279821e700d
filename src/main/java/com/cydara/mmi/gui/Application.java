package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;

/**
 * The container's host: the Activity that shows the workbench and the apps' screens.
 */
public class Application {
    private static CuemeActivityHost host;
    /**
     * Both are set together by setHost and stay null until then; the getters below test context
     * for that.
     */
    private static Activity context;

    /** The host Activity, or null before the program has started. */
    public static Activity getContext() {
        return context;
    }

    public static void setHost(CuemeActivityHost activityHost) {
        host = activityHost;
        context = activityHost.getActivity();
    }

    public static CuemeActivityHost host() {
        return host;
    }

    /** The host while an app's screen is in front, else null. */
    public static Activity getDelegateContext() {
        // context is tested first because host is still null before setHost has run.
        return context != null && host.getFrontApp() != null ? context : null;
    }

    /** The app whose screen is in front, or null while the workbench shows. */
    public static String getCurrentAppName() {
        return context == null ? null : host.getFrontApp();
    }

    public static void runOnUiThread(Runnable action) {
        if (context != null) {
            context.runOnUiThread(action);
        } else {
            // Before setHost there is no Activity, so the action is posted to the main thread's
            // looper instead.
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /** Asks for the permissions; the answer reaches the callback with the given data. */
    public static void requestPermissions(int requestCode, String[] permissions, HashMap<String, Object> data,
            IRuntimePermissionsResult callback, Logger logger) {
        logger.debug("Application : requestPermissions() : code=%d", requestCode);
        // Must run after setHost, since host() is null until then.
        host().requestPermissions(requestCode, permissions, data, callback);
    }

    /** Starts the Activity; its result reaches the callback's onActivityResult. */
    public static void startActivityForResult(Intent intent, int requestCode, ICuemeStartActivityForResultCallback callback) {
        host().startActivityForResult(intent, requestCode, callback);
    }

    /** Brings the running app's screen back to the front. */
    public static void showAppActivity(String packageId, Activity parentActivity, boolean finishParent) {
        host().showApp(packageId);
    }

    /** Hosts the screen for the app: it is created with the params and put in front. */
    public static void startCuemeActivity(String appName, CuemeActivity activity, HashMap<String, Object> params) {
        // The name is set before the host sees the screen, because the host makes it the front app
        // from getAppName.
        activity.setAppName(appName);
        host().startCuemeActivity(activity, params);
    }
}
