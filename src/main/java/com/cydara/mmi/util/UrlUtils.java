/*
 * URL helpers for serving the app's own content. They strip queries and fragments, decide which
 * requests the container answers itself, guess a MIME type from the path, and limit file: URLs to
 * the app's files folder or its assets.
 */
package com.cydara.mmi.util;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class UrlUtils {

    /** The URL without its query and fragment. */
    public static String removeParameters(String url, Logger logger) {
        int end = url.length();
        for (char separator : new char[] {'?', '#'}) {
            // Whichever separator comes first wins, so a?b#c and a#b?c both give a.
            int index = url.indexOf(separator);
            if (index != -1 && index < end) {
                end = index;
            }
        }
        return url.substring(0, end);
    }

    /** True for the app's own URLs, which the container serves instead of the WebView. */
    public static boolean shouldInterceptRequest(String url, IApplicationContext context, Logger logger) {
        return url != null && (url.startsWith("resource://") || url.startsWith("cuemedata://"));
    }

    public static String getMimeTypeByUrl(String url) {
        String path = url.toLowerCase();
        // Web types are checked first, since the platform's guess may not know them; a type still
        // unknown is served as text/html.
        if (path.endsWith(".js")) {
            return "application/javascript";
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".json")) {
            return "application/json";
        }
        if (path.endsWith(".svg")) {
            return "image/svg+xml";
        }
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "text/html";
    }

    /** A file: URL is allowed only inside the app's own files folder or its assets. */
    public static boolean isAllowedFileUrl(String url) {
        String path = url.replaceFirst("^file:(//)?", "");
        if (path.startsWith("/android_asset/")) {
            return true;
        }
        try {
            // Canonical paths resolve .. and links, so a path such as files/../x that leads out of
            // the folder is refused; the trailing separator keeps a sibling such as files2 from
            // matching.
            String base = Application.getContext().getFilesDir().getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
