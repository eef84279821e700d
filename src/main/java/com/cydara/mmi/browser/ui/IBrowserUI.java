package com.cydara.mmi.browser.ui;

import android.content.Context;
import android.view.View;

/**
 * The frame x-html shows an app's pages in: it holds the browser view and shows help, messages,
 * progress and window changes. Apps name their own in their configuration (a class with a public
 * no-argument constructor); PlainBrowserUI is the default.
 */
public interface IBrowserUI {
    void setBrowserUIDelegate(IBrowserUIDelegate delegate);

    /**
     * An event sent from the app to the UI; the delegate's raiseUIEvent goes the other way.
     */
    void handleUIEvent(String target, String data);

    void setBrowserView(View browserView);

    View startRender(Context context);

    void showHelp(String helpText);

    void showMessage(String message);

    /**
     * May throw; callers handle the failure.
     */
    void closeView() throws Exception;

    void pageLoadProgress(String url, int progress);

    /**
     * True when the UI used the key.
     */
    boolean handleKeyPress(int keyCode);

    void onWindowOpened(String viewId);

    void onWindowClosed(String viewId);

    void onWindowVisible(String viewId);

    void onWindowHidden(String viewId);
}
