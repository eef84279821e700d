/*
 * A WebView client that serves resource URLs through the handler UrlAgent picks and pushes the
 * user's application list into each finished page. For every other URL, and for any failed or
 * non-2xx fetch, shouldInterceptRequest returns null so the WebView loads normally.
 */
package com.cydara.cueme.workbench.ui;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.InputStream;

import org.json.JSONArray;

final class ResourceWebViewClient extends WebViewClient {

    private WorkbenchView view;

    ResourceWebViewClient(WorkbenchView workbenchView) {
        view = workbenchView;
    }

    @Override
    public final void onPageFinished(WebView webview, String str) {
        try {

            // Runs on every page finish; an empty list sends nothing, and any error is only
            // logged.
            JSONArray appJSONArray = view.getApplicationsForUser();
             // The script guard makes pages without customUpdateApplications ignore the call.
             if (JSONUtils.isNotEmpty(appJSONArray)) {
                // Pass the user's applications to the page.
                webview.loadUrl("javascript:if(window.customUpdateApplications) customUpdateApplications("
                        + appJSONArray.toString() + ");");
            }
        } catch (Exception exception) {
            view.logger.error(exception);
        }
    }

    // Serve cueme resource urls through the url handler
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {

        WebResourceResponse webResourceResponse = null;
        // Only resource URLs are fetched here; anything else returns null and is loaded by the
        // WebView itself.
        if (ResourceUrlHandler.isResourceUrl(url)) {
            view.logger
                    .debug(" WebViewClientHandler: shouldInterceptRequest :: url : %s",
                            url);
            if (url != null) {
                try {

                    String mimeType = UrlUtils.getMimeTypeByUrl(url);
                    IURLHandler urlHandler = UrlAgent.getUrlHandler(url,
                            view.urlContext, view.logger);

                    urlHandler.setProcessOutput(false);
                    urlHandler.execute();

                    InputStream is = urlHandler.getResponseStream();
                    int statusCode = urlHandler.getStatus();
                    // Integer division keeps the hundreds digit: 200 and 206 give 2 and are
                    // served, while 304 and 404 give 3 and 4 and leave null.
                    int statusCodeFamily = statusCode / 100;

                    // A 2xx status with a null stream is also left to the WebView; the body is
                    // declared UTF-8 whatever the resource is.
                    if (statusCodeFamily == 2 && is != null) {
                        webResourceResponse = new WebResourceResponse(mimeType,
                                "utf-8", is);
                    }

                } catch (Exception ex) {
                    // Only the exception message is logged, and null is returned, so the WebView
                    // tries the URL itself.
                    view.logger
                            .error(
                                    "WebViewClientHandler: shouldInterceptRequest :: Warning , Requested cueme resource not found : %s Error:%s",
                                    url, ex.getMessage());
                }
            }
        }

        return (webResourceResponse);
    }

}
