package com.cydara.mmi.launchapp.helper;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.cydara.mmi.log.Logger;

/**
 * Builds the Custom Tab that shows a web page over the app.
 */
public class CustomTabHelper {
    private final Logger logger;

    public CustomTabHelper(Context context, Logger logger) {
        this.logger = logger;
    }

    /** A builder for a tab that will show the URI. */
    public CustomTabsIntent.Builder createTabBuilder(Uri uri) {
        logger.debug("CustomTabHelper : createTabBuilder() : %s", uri);
        // The URI is only logged; the caller still has to launch the built intent with it.
        return new CustomTabsIntent.Builder();
    }
}
