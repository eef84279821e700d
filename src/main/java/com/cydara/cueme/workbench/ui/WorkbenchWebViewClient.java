/*
 * Drives the workbench WebView. After each finished page it fills in container, authentication and
 * launch data, and it watches page starts for the authentication return URL. It leaves SSL error
 * handling to BrowserConfiguration, and it blocks file URLs that UrlUtils does not allow, both for
 * navigation and for subresources. Requests UrlUtils selects are served through a UrlAgent
 * handler, and anything else or any failure falls back to default loading.
 */
package com.cydara.cueme.workbench.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.cueme.config.BrowserConfiguration;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class WorkbenchWebViewClient extends WebViewClient {

    private WorkbenchView view;

    WorkbenchWebViewClient(WorkbenchView workbenchView) {
        view = workbenchView;
    }

    public final void onPageFinished(WebView webview, String str) {
        view.logger.debug("WebViewClientHandler : onPageFinished url=%s", str);
        super.onPageFinished(webview, str);

        // Updated for every finished page, whatever its type.
        view.currentUrl = str;

        // Application pages get the full data set in this order, starting with the app array
        // refresh; login pages get only the container information; other pages get none.
        if (view.isApplicationPage()) {
            view.updateAppArray();

            // Set container information.
            view.setCuemeInfo();

            // Set authentication information.
            view.setAuthInfo();

            // Set token information.
            view.setAuthTokenInfo();

            // Set container launch information.
            view.setContainerLaunchData();
        }
        else if (view.isLoginPage()) {
            // Set container information (LoginPage)
            view.setCuemeInfo();
        }
        // Called after every finished page, whether or not the page matched a known type.
        view.workbenchReady();
    }

    public final void onPageStarted(WebView webview, String url, Bitmap bitmap) {
        super.onPageStarted(webview, url, bitmap);
        view.logger
                .debug(
                        "WebViewClientHandler: onPageStarted :: Pageloading url=%s",
                        url);
        if ((view.mAuthenticationUrl_ != null)) {
            // Only the incoming URL is trimmed, and the match must be exact.
            if (url.trim().equals(view.mAuthenticationUrl_)) {
                webview.stopLoading();
                // Cleared before reRegister so re-registration fires once per authentication, even
                // if the URL loads again.
                view.mAuthenticationUrl_ = null;
            	view.logger
			            .debug(
                                        "onPageStarted :: Authentication Complete : Trying to re-register");
				view.sessionManager.reRegister();
                }
		 }

    }

    public final void onReceivedError(WebView webview, int errorCode,
            String description, String failingUrl) {
        super.onReceivedError(webview, errorCode, description, failingUrl);
        view.logger
                .debug(
                        "WebViewClientHandler: onReceivedError :: errorcode : %d , description :%s , url :%s",
                        errorCode, description, failingUrl);
    }

    public final void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError ssl) {

        // True makes the WebView proceed despite the certificate error; false keeps the default
        // client handling, which cancels the load.
        if (BrowserConfiguration.onSslError(webview, sslerrorhandler, ssl)) {
            view.logger.debug("Custom Configurator returned true, so ignoring ssl error.");
            sslerrorhandler.proceed();
        } else {
            view.logger.debug("Custom Configurator returned false, so default behavoir for ssl error.");
            super.onReceivedSslError(webview, sslerrorhandler, ssl);
        }
    }

    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // Returning true keeps the WebView from loading the URL; false lets it load normally.
        boolean stopLoading = false;

        // Do not stop loading custom protocol urls
        if (!FileUrlHandler.isCustomProtocolUrl(url)) {
            // If it is a file URL and NOT an allowed file URL
            if (FileUrlHandler.isFileUrl(url) && !UrlUtils.isAllowedFileUrl(url)) {
                view.logger.debug("Stopping url %s from loading. Access Denied", url);
                webview.stopLoading();
                stopLoading = true;
            }
        }

        return stopLoading;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {

        WebResourceResponse webResourceResponse = null;

        view.logger.debug(" WebViewClientHandler: shouldInterceptRequest :: url : %s", url);

        // The stripped URL drives the checks and the handler lookup, while each fallback to super
        // passes the original url.
        String resUrl = UrlUtils.removeParameters(url, view.logger);

        view.logger.debug("shouldInterceptRequest resUrl : %s", resUrl);

        try {

            if (UrlUtils.shouldInterceptRequest(resUrl, view.urlContext, view.logger)) {

                view.logger.debug("WebViewClientHandler Intercepting resource request : url : %s", resUrl);

                IURLHandler urlHandler = UrlAgent.getUrlHandler(resUrl, view.urlContext, view.logger);

                urlHandler.setProcessOutput(false);
                urlHandler.execute();

                InputStream is = urlHandler.getResponseStream();
                int statusCode = urlHandler.getStatus();
                // Integer division keeps the hundreds digit: 200 gives 2 and is served, while 404
                // gives 4 and falls back to default loading.
                int statusCodeFamily = statusCode / 100;

                if (statusCodeFamily == 2 && is != null) {

                    String mimeType = UrlUtils.getMimeTypeByUrl(resUrl);
                    webResourceResponse = new WebResourceResponse(mimeType, "utf-8", is);

                } else {

                    webResourceResponse = super.shouldInterceptRequest(webview, url);
                }

            } else if (FileUrlHandler.isFileUrl(resUrl) && !UrlUtils.isAllowedFileUrl(resUrl)) {
                view.logger.debug("unathorized accesss. Resource  will not be loaded- %s", resUrl);
                // Serve an empty page instead of the denied file
                byte[] bytes = " ".getBytes();
                // A one-space text/html body replaces the denied file, so the page gets an empty
                // response instead of its content.
                ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
                webResourceResponse = new WebResourceResponse("text/html", "utf-8", bas);
            } else {

                webResourceResponse = super.shouldInterceptRequest(webview, url);
            }

        } catch (Exception ex) {
            view.logger.error(
                    "WebViewClientHandler: shouldInterceptRequest :: Warning , Requested cueme resource not found : %s Error:%s", url, ex
                            .getMessage());
            // Any exception falls back to default loading of the original URL, after logging only
            // the exception message.
            webResourceResponse = super.shouldInterceptRequest(webview, url);
        }

        return webResourceResponse;
    }

}
