package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;

/**
 * A screen of an app, shown on the container's host Activity instead of being an Activity of its
 * own. The host calls the lifecycle methods; the rest forward to the host.
 */
public abstract class CuemeActivity {
    public Logger mLogger_;
    private String appName;
    private View containerView;

    /** Called by the host once, with the map given to IApplicationContext.startActivity. */
    protected void onCreate(HashMap<String, Object> params) {
    }

    /**
     * Called when the screen starts, when it is back in front after the screen above it closed,
     * and when the host Activity resumes.
     */
    protected void onResume() {
    }

    /**
     * Called when another screen starts over it, when it closes, and when the host Activity
     * pauses.
     */
    protected void onPause() {
    }

    protected void onStop() {
    }

    /**
     * Called when the screen closes, and for every open screen when the host is destroyed.
     */
    protected void onDestroy() {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Reaches this screen only for results with no handler registered for their request code, and
     * only while it is in front.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returning false leaves the key to the host, which turns the back key into onBackPressed.
     */
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** The back key, when onKeyDown did not take it: the screen closes. */
    public void onBackPressed() {
        finish();
    }

    /** The app that owns this screen went to the background. */
    public void onApplicationPause() {
    }

    /** The app that owns this screen came back to the front. */
    public void onApplicationResume() {
    }

    public void finishActivity() {
        finish();
    }

    /** Closes this screen; the one below it, if any, comes back. */
    public void finish() {
        Application.host().finishCuemeActivity(this);
    }

    public String getAppName() {
        return appName;
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Null before the host is set, so the forwarding methods below need a started host; they act
     * on the shared host window, not on this screen alone.
     */
    public Activity getActivity() {
        return Application.getContext();
    }

    public View getContainerView() {
        return containerView;
    }

    /**
     * Shows the view but does not record it; call saveContainerView too, or the screen cannot be
     * shown again after the one above closes or the app returns.
     */
    public void setContentView(View view) {
        Application.host().showCuemeActivityView(this, view);
    }

    /** Records the view shown for this screen, so that the host can show it again. */
    public void saveContainerView(View view) {
        containerView = view;
    }

    public Window getWindow() {
        return getActivity().getWindow();
    }

    public WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    public Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    public android.app.Application getApplication() {
        return getActivity().getApplication();
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public Context getBaseContext() {
        return getActivity().getBaseContext();
    }

    public void setRequestedOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
    }

    public void setVolumeControlStream(int streamType) {
        getActivity().setVolumeControlStream(streamType);
    }

    public void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    public void setResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
    }

    public void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }
}
