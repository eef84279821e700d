package com.cydara.mmi.gui;

import android.app.Activity;

/**
 * The container's host: the Activity that shows the workbench and the apps.
 */
public class Application {
    private static Activity context;

    /** The host Activity, or null before the program has started. */
    public static Activity getContext() {
        return context;
    }

    public static void setContext(Activity activity) {
        context = activity;
    }
}
