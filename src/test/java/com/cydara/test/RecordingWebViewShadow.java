package com.cydara.test;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a WebView loaded, so tests see each script the code sends to a page. */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    /**
     * Synchronized so a test can read the list while other threads load URLs.
     */
    public final List<String> loadedUrls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Recorded first, then passed on, so getLastLoadedUrl still tracks the load.
        loadedUrls.add(url);
        super.loadUrl(url);
    }
}
