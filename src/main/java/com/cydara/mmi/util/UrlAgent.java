package com.cydara.mmi.util;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;

/**
 * Gives the handler that fetches a URL: the app's own files (resource://, cuemedata://, file:)
 * through its context.
 */
public class UrlAgent {

    public static IURLHandler getUrlHandler(String url, IApplicationContext context, Logger logger) {
        return new ResourceUrlHandler(url, context, logger);
    }
}
