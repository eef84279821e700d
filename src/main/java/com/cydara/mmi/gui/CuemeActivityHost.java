package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Hosts the apps' screens (CuemeActivity) and the home view (the workbench) on the container's
 * Activity. The screens are kept in a stack: the app whose screen is in front gets the lifecycle,
 * keys, menu and configuration changes; Activity and permission results go to the handlers that
 * asked for them.
 */
public class CuemeActivityHost {
    private final Activity activity;
    /**
     * Open screens of all apps, oldest first; an app's top screen is its last entry.
     */
    private final ArrayList<CuemeActivity> screens = new ArrayList<>();
    /**
     * Keyed by request code: a new request with the same code replaces the earlier handler, and
     * each entry is removed when its result arrives.
     */
    private final SparseArray<ICuemeStartActivityForResultCallback> resultHandlers = new SparseArray<>();
    private final SparseArray<Object[]> permissionRequests = new SparseArray<>();
    private View homeView;
    /**
     * Null while the home view shows; otherwise the app whose top screen is in front.
     */
    private String frontApp;
    private Consumer<String> lastScreenClosed;

    public CuemeActivityHost(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Hears the name of an app whose last screen closed. */
    public void setLastScreenClosedListener(Consumer<String> listener) {
        lastScreenClosed = listener;
    }

    public void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    /**
     * Lets the screen turn to the orientations named in the JSON list ("portrait", "landscape"):
     * one of them locks the screen to it, both or none let it follow the sensor.
     */
    public void setOrientations(String orientations) {
        // Null counts as no orientation named. Names are matched as substrings, not parsed:
        // ["portrait"] gives sensor portrait, [] gives full sensor.
        String names = orientations == null ? "" : orientations.toLowerCase();
        boolean portrait = names.contains("portrait");
        boolean landscape = names.contains("landscape");
        activity.setRequestedOrientation(portrait == landscape ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** The app whose screen is in front, or null while the home view (the workbench) shows. */
    public String getFrontApp() {
        return frontApp;
    }

    /** The screen in front, or null. */
    public CuemeActivity getFrontScreen() {
        return frontApp == null ? null : topScreen(frontApp);
    }

    /**
     * Searches from the end so the app's newest screen wins; null when the app has no screen.
     */
    private CuemeActivity topScreen(String app) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (app.equals(screens.get(i).getAppName())) {
                return screens.get(i);
            }
        }
        return null;
    }

    /** Shows the home view (the workbench); the app in front goes to the background. */
    public void showHome(View view) {
        // Taken before frontApp is cleared, since getFrontScreen depends on it.
        CuemeActivity front = getFrontScreen();
        homeView = view;
        frontApp = null;
        if (front != null) {
            front.onApplicationPause();
        }
        activity.setContentView(view);
    }

    /** Shows the home view again, if there is one. */
    public void showWorkbench() {
        if (homeView != null) {
            showHome(homeView);
        }
    }

    public void startCuemeActivity(CuemeActivity screen, HashMap<String, Object> params) {
        // The covered screen gets onPause only, not onStop, and onResume again when it comes back.
        CuemeActivity front = getFrontScreen();
        if (front != null) {
            front.onPause();
        }
        // Added and made front before onCreate, so a view the screen shows from onCreate belongs
        // to its app.
        screens.add(screen);
        frontApp = screen.getAppName();
        screen.onCreate(params);
        screen.onResume();
    }

    public void showCuemeActivityView(CuemeActivity screen, View view) {
        frontApp = screen.getAppName();
        activity.setContentView(view);
    }

    /** Closes the screen, on the UI thread when called from another thread. */
    public void finishCuemeActivity(final CuemeActivity screen) {
        // Screens and their callbacks are touched only on the main thread; calls from other
        // threads are posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    finishCuemeActivity(screen);
                }
            });
            return;
        }
        // A screen already closed, or never started, is ignored, so finishing it twice has no
        // further effect.
        if (!screens.remove(screen)) {
            return;
        }
        screen.onPause();
        screen.onStop();
        screen.onDestroy();
        // The display changes only when the closed screen's app was in front; closing a background
        // screen leaves it as it is.
        if (screen.getAppName() != null && screen.getAppName().equals(frontApp)) {
            CuemeActivity below = topScreen(frontApp);
            // A screen below without a saved view cannot be shown, so the home view is used
            // instead.
            if (below != null && below.getContainerView() != null) {
                activity.setContentView(below.getContainerView());
                below.onResume();
            } else if (homeView != null) {
                showHome(homeView);
            } else {
                // With no home view the display stays as it was, but no app counts as in front.
                frontApp = null;
            }
        }
        // Checked after the removal, so the listener hears an app only once its last screen is
        // gone.
        if (lastScreenClosed != null && screen.getAppName() != null && topScreen(screen.getAppName()) == null) {
            lastScreenClosed.accept(screen.getAppName());
        }
    }

    /** Closes every screen of the app. */
    public void finishApp(String app) {
        // Iterates a copy because finishCuemeActivity removes from screens.
        for (CuemeActivity screen : new ArrayList<>(screens)) {
            if (app.equals(screen.getAppName())) {
                finishCuemeActivity(screen);
            }
        }
    }

    /** Brings the app's top screen back to the front. */
    public void showApp(String app) {
        CuemeActivity screen = topScreen(app);
        // Without a saved view nothing changes and the app stays in the background.
        if (screen != null && screen.getContainerView() != null) {
            frontApp = app;
            activity.setContentView(screen.getContainerView());
            screen.onApplicationResume();
        }
    }

    public void requestPermissions(int requestCode, String[] permissions, HashMap<String, Object> data,
            IRuntimePermissionsResult callback) {
        synchronized (permissionRequests) {
            // A later request with the same code replaces this callback and its data.
            permissionRequests.put(requestCode, new Object[] {callback, data});
        }
        activity.requestPermissions(permissions, requestCode);
    }

    @SuppressWarnings("unchecked")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] request;
        synchronized (permissionRequests) {
            request = permissionRequests.get(requestCode);
            // Removed together with the lookup, so a repeated answer for the code no longer
            // reaches the callback.
            permissionRequests.remove(requestCode);
        }
        if (request != null) {
            ((IRuntimePermissionsResult) request[0]).onRequestPermissionsResult(requestCode, permissions,
                    grantResults, (HashMap<String, Object>) request[1]);
        }
    }

    /** Starts the Activity; its result reaches the callback. */
    public void startActivityForResult(Intent intent, int requestCode, ICuemeStartActivityForResultCallback handler) {
        synchronized (resultHandlers) {
            resultHandlers.put(requestCode, handler);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ICuemeStartActivityForResultCallback handler;
        synchronized (resultHandlers) {
            handler = resultHandlers.get(requestCode);
            resultHandlers.remove(requestCode);
        }
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        } else if (getFrontScreen() != null) {
            getFrontScreen().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        if (getFrontScreen() != null) {
            getFrontScreen().onResume();
        }
    }

    public void onPause() {
        if (getFrontScreen() != null) {
            getFrontScreen().onPause();
        }
    }

    public void onStop() {
        if (getFrontScreen() != null) {
            getFrontScreen().onStop();
        }
    }

    public void onDestroy() {
        // Newest screen first; only onDestroy is called here, not onPause or onStop.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).onDestroy();
        }
        screens.clear();
    }

    /** False when no screen is in front or the screen left the key to the host. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CuemeActivity front = getFrontScreen();
        if (front == null) {
            return false;
        }
        if (front.onKeyDown(keyCode, event)) {
            return true;
        }
        // The back key not taken by the screen closes it, through onBackPressed by default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            front.onBackPressed();
            return true;
        }
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        CuemeActivity front = getFrontScreen();
        return front != null && front.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        CuemeActivity front = getFrontScreen();
        return front != null && front.onOptionsItemSelected(item);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (getFrontScreen() != null) {
            getFrontScreen().onConfigurationChanged(newConfig);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (getFrontScreen() != null) {
            getFrontScreen().onSaveInstanceState(outState);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (getFrontScreen() != null) {
            getFrontScreen().onRestoreInstanceState(savedInstanceState);
        }
    }
}
