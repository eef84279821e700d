package com.cydara.mmi.util;

public class ResourceUrlHandler {

    /** True for a resource:// URL (a file of the installed resources). */
    public static boolean isResourceUrl(String url) {
        return url != null && url.startsWith("resource://");
    }
}
