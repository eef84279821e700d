package com.cydara.mmi.util;

public class FileUrlHandler {

    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file:");
    }

    /** A URL of a scheme the WebView hands on (tel:, mailto:, an app's own scheme...). */
    public static boolean isCustomProtocolUrl(String url) {
        int colon = url == null ? -1 : url.indexOf(':');
        // No colon, or a colon first (an empty scheme), means no scheme at all.
        if (colon <= 0) {
            return false;
        }
        String scheme = url.substring(0, colon).toLowerCase();
        // Every scheme the container or the WebView handles itself counts as not custom. Any other
        // scheme counts as custom.
        return !(scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("resource")
                || scheme.equals("cuemedata") || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("javascript"));
    }
}
