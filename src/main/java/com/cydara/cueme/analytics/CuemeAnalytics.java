/*
 * Declares the hooks an analytics backend implements: setContext supplies the activity and logger,
 * seven callbacks mirror activity lifecycle transitions, and onAppEvent records an app-defined
 * key/value event.
 */
package com.cydara.cueme.analytics;

import android.app.Activity;

import com.cydara.mmi.log.Logger;

public abstract class CuemeAnalytics {
    public abstract void setContext(Activity activity, Logger logger);
    public abstract void onActivityCreated(Activity activity);
    public abstract void onActivityDestroyed(Activity activity);
    public abstract void onActivityPaused(Activity activity);
    public abstract void onActivityResumed(Activity activity);
    public abstract void onActivitySaveInstanceState(Activity activity);
    public abstract void onActivityStarted(Activity activity);
    public abstract void onActivityStopped(Activity activity);
    public abstract void onAppEvent(String eventKey, String eventValue);
}
