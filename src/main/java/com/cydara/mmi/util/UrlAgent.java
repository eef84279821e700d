package com.cydara.mmi.util;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;

/**
 * Gives the handler that fetches a URL: http(s) over the network, the app's own files
 * (resource://, cuemedata://, file:) through its context.
 */
public class UrlAgent {

    public static IURLHandler getUrlHandler(String url, IApplicationContext context, Logger logger) {
        if (HttpAgent.isHttpUrl(url)) {
            return new HttpAgent(url, logger);
        }
        // Every URL that is not http(s) goes to the context, custom schemes included.
        return new ResourceUrlHandler(url, context, logger);
    }

    /** As above; mode 1 reads the whole content at execute, for getResponse. */
    public static IURLHandler getUrlHandler(String url, int mode, IApplicationContext context, Logger logger) {
        IURLHandler handler = getUrlHandler(url, context, logger);
        // Any mode other than 1 leaves the content as a stream only.
        handler.setProcessOutput(mode == 1);
        return handler;
    }
}
