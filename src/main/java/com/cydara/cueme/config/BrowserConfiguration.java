/*
 * Stubs for browser hooks: onSslError returns false for every input without touching the handler
 * or the error.
 */
package com.cydara.cueme.config;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public class BrowserConfiguration {
    public static boolean onSslError(WebView webView, SslErrorHandler handler, SslError error) {
        return false;
    }

    /**
     * Only writes three debug log lines and changes no WebView setting.
     */
    public static void enableWebViewChromeDebug() {
        Log.d("Cueme", "BrowserConfiguration : setChromeDebug Called");
        Log.d("Cueme", "BrowserConfiguration : ChromeDebug is not enabled.");
        Log.d("Cueme", "BrowserConfiguration : setChromeDebug end");
    }
}
