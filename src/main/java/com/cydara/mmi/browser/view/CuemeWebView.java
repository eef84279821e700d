/*
 * Builds a JavaScript- and DOM-storage-enabled WebView, optionally wrapped in a vertical layout
 * with a title and a close button. It wires the WebView to PageClient, to a chrome client that
 * forwards load progress, and to the Bridge. Every script and load goes through runOnUiThread,
 * because the WebView is driven from the main thread. Each finished page is set up again from
 * scratch: script, init data, custom script, then the DOM listeners from a table that may hold
 * other windows' listeners and is filtered by mine. Bridge calls are ignored unless the window is
 * ready and interaction is on. The first media command creates the CuemeMediaPlayerManager. The
 * player view is inflated once and added over the activity's content view.
 */
package com.cydara.mmi.browser.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.media.CuemeMediaHelper;
import com.cydara.eva.media.CuemeMediaPlayerManager;
import com.cydara.mmi.browser.R;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoListener;

import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One window of x-html, main or child: an android.webkit.WebView showing an app page, with the
 * page's bridge to the component. On each page load the cueme script (raw/androidmmi) is injected
 * and given the init data; the page then reaches x-html through window.cuemeBridge: raiseEvent
 * and raiseUIEvent send IM events, fieldValue answers getField (event getFieldResponse), and
 * domEvent reports a DOM event someone listens to. The app's own URLs (resource://,
 * cuemedata://) are served through the app's context. The page's media player commands
 * (mediaPlayer) go to its CuemeMediaPlayerManager, whose player view this window shows over the
 * activity, and its answers come back through cueme.internal.mediaPlayerResponse.
 */
public class CuemeWebView {
    /**
     * Any other view id makes the window a child, which changes which DOM listeners it owns.
     */
    public static final String MAIN_WEBVIEW_NAME = "_main";
    static final String BRIDGE_NAME = "cuemeBridge";

    /**
     * The id is also put into each page's init data, so the page knows which window it is in.
     */
    private final String viewId;
    private final BrowserViewComponent component;
    private final IApplicationContext appContext;
    private final Logger logger;
    private final WebView webView;
    private final View view;
    private final boolean child;
    private boolean targetJsonMode;
    /**
     * These flags are volatile because Bridge methods run on the WebView's JavaScript thread, not
     * on the main thread that sets them.
     */
    private volatile boolean cuemeReady;
    private volatile boolean interactionDisabled;
    private boolean closeable;
    private String customScriptUrl;
    /**
     * Keyed by event type plus node id. The table may be shared with other windows, so mine
     * decides which entries this window attaches or dispatches.
     */
    private Hashtable<String, BrowserListener> domEvents = new Hashtable<>();
    /**
     * Kept so that every later page load gets the token again in its init data.
     */
    private JSONObject authToken;
    private String currentUrl;
    private CuemeMediaPlayerManager mediaPlayer;
    private final CookieManager cookieManager = new CookieManager();
    private View playerView;
    private boolean playerFullscreen;
    private Player player;
    /**
     * ExoPlayer resize-mode values, as read by fitVideo.
     */
    private int resizeMode;
    /**
     * Display size of the video after the pixel aspect ratio is applied; zero until the player
     * reports a size.
     */
    private int videoWidth;
    private int videoHeight;
    private final VideoListener videoSize = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Non-square pixels are folded into the width: 720 wide at ratio 1.3333 becomes 960.
            videoWidth = Math.round(width * pixelWidthHeightRatio);
            videoHeight = height;
            fitVideo();
        }
    };

    public CuemeWebView(Context context, BrowserViewComponent component, BrowserActivity activity,
            IApplicationContext appContext, Logger logger, boolean targetJsonMode) {
        // The main window has no close button and no toolbar, so its view is the bare WebView.
        this(MAIN_WEBVIEW_NAME, context, component, activity, appContext, logger, targetJsonMode, false, null);
    }

    public CuemeWebView(String viewId, Context context, BrowserViewComponent component, BrowserActivity activity,
            IApplicationContext appContext, Logger logger, boolean targetJsonMode, boolean showCloseButton,
            JSONObject toolbarConfig) {
        this.viewId = viewId;
        this.component = component;
        this.appContext = appContext;
        this.logger = logger;
        this.targetJsonMode = targetJsonMode;
        this.child = !MAIN_WEBVIEW_NAME.equals(viewId);
        this.closeable = showCloseButton;
        webView = new WebView(context);
        // JavaScript is required for the injected cueme script and the bridge; DOM storage gives
        // pages their localStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                CuemeWebView.this.component.onProgressChanged(view.getUrl(), progress);
            }
        });
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        // The WebView is used bare only when neither a close button nor a toolbar is asked for.
        if (!showCloseButton && toolbarConfig == null) {
            view = webView;
        } else {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            if (toolbarConfig != null) {
                TextView title = new TextView(context);
                // optString gives an empty title when the config has none.
                title.setText(toolbarConfig.optString("title"));
                layout.addView(title);
            }
            if (showCloseButton) {
                Button close = new Button(context);
                close.setText("Close");
                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Closing goes through the component, so it is handled like any other
                            // window close, with null as the close data.
                            CuemeWebView.this.component.closeWindow(CuemeWebView.this.viewId, null);
                        } catch (Exception e) {
                            CuemeWebView.this.logger.error(e);
                        }
                    }
                });
                layout.addView(close);
            }
            // Height 0 with weight 1 makes the WebView take all the space left below the title and
            // the button.
            layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            view = layout;
        }
    }

    public String getViewId() {
        return viewId;
    }

    /** The view to attach: the WebView, or the window holding it with its toolbar and close button. */
    public View getWebView() {
        return view;
    }

    public boolean isChildWebview() {
        return child;
    }

    public void setUrl(String url) {
        setUrl(url, null);
    }

    /** Loads the page; a relative URL is taken against the app's base. */
    public void setUrl(String pageUrl, JSONObject childWindowConfig) {
        // A relative page URL is resolved against the component's base before it is recorded and
        // loaded.
        final String url = BrowserViewUtil.getCompleteUrl(component.getBase(), pageUrl, logger);
        logger.debug("CuemeWebView : setUrl() : %s : %s", viewId, url);
        // The URL is recorded before the load starts, so getStateInfo reports the requested page
        // even before it finishes.
        currentUrl = url;
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private void runOnUiThread(Runnable action) {
        // On the main thread, the action runs inline; from any other thread it is posted. Posted
        // actions run in posting order, after the caller has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /** Runs the script in the page. */
    void loadScript(String script) {
        // A javascript: URL runs the script in the current page without navigating.
        final String url = "javascript:" + script;
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private static String quote(String text) {
        // JSONObject.quote yields a double-quoted, escaped JavaScript string literal; null becomes
        // the literal null, so the page receives null rather than "null".
        return text == null ? "null" : JSONObject.quote(text);
    }

    // ---------------------------------------------------------------- state

    public void setCuemeReady(boolean ready) {
        cuemeReady = ready;
    }

    public void disableCuemeInteraction(boolean disabled) {
        interactionDisabled = disabled;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isCloseable() {
        return closeable;
    }

    /** A script the window's pages load after the cueme script. */
    public void setCustomScriptUrl(String url) {
        customScriptUrl = url;
    }

    public void setTargetJsonMode(boolean jsonMode) {
        targetJsonMode = jsonMode;
    }

    public void setAuthToken(JSONObject token) {
        authToken = token;
        // The token JSON is written in as an object literal. The guard makes the call a no-op
        // while the page has no cueme script yet; pageLoaded then passes the stored token.
        loadScript("if(window.cueme&&cueme.setAuthToken){cueme.setAuthToken(" + token + ");}");
    }

    /** Tells the page: "showWindow", "hideWindow", "cuemeOnline". */
    public void windowStatusUpdate(String status) {
        // Each call is guarded in the page, so a page without the handler ignores it.
        loadScript("if(window.cueme&&cueme.onWindowStatus){cueme.onWindowStatus(" + quote(status) + ");}");
    }

    public void handleScreenOrientationChange(String orientation) {
        loadScript("if(window.cueme&&cueme.onOrientationChange){cueme.onOrientationChange(" + quote(orientation) + ");}");
    }

    /** The window's state to save: its target mode and page. */
    public JSONObject getStateInfo() {
        JSONObject state = new JSONObject();
        try {
            state.put("targetJSONMode", targetJsonMode);
            // putOpt leaves the page key out while no URL has been set.
            state.putOpt("curPageUrl", currentUrl);
        } catch (JSONException e) {
            logger.error(e);
        }
        return state;
    }

    public void clearStateInfo() {
        removeAllEventListeners();
    }

    public void clearWebViewCache() {
        webView.clearCache(true);
    }

    /** The back key: the page's history first. */
    public boolean handleKeyPress(int keyCode) {
        // Returns true only when the page had history to go back to, so the caller handles the
        // back key otherwise.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void dispose() {
        onDestroy();
    }

    public void onDestroy() {
        // The manager is shut down, then un-initialised. Its errors are logged so the WebView is
        // still destroyed.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.shutdown();
                mediaPlayer.unInit();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        runOnUiThread(new Runnable() {
            public void run() {
                webView.destroy();
            }
        });
    }

    // ---------------------------------------------------------------- page calls

    /** Calls the page function named by the target with the data (the script is not logged when secure). */
    public void executeScript(String eventTarget, String derivedTarget, Object data, boolean isSecure) {
        String script = BrowserViewUtil.getTargetScript(derivedTarget, data, logger);
        // Secure data is kept out of the debug log.
        if (!isSecure) {
            logger.debug("CuemeWebView : executeScript() : %s", script);
        }
        loadScript(script);
    }

    /** Asks the page for the element's value; it answers through fieldValue. */
    public void getField(String eventTarget, String derivedTarget) {
        // The page answers through Bridge.fieldValue with the event target, which becomes a
        // getFieldResponse event.
        loadScript("cueme.internal.getField(" + quote(eventTarget) + "," + quote(derivedTarget) + ");");
    }

    public void setField(String eventTarget, String derivedTarget, String value) {
        loadScript("cueme.internal.setField(" + quote(derivedTarget) + "," + quote(value) + ");");
    }

    // ---------------------------------------------------------------- DOM listeners

    public void setDOMEvents(Hashtable<String, BrowserListener> events) {
        // A null table is replaced by an empty one, so later lookups and puts need no null checks.
        domEvents = events == null ? new Hashtable<String, BrowserListener>() : events;
        resetDomEvents();
    }

    private boolean mine(BrowserListener listener) {
        // A child window owns the listeners whose view id is its own. The main window owns every
        // listener not marked as a child event. For example, a listener for view "help" is
        // attached only in the "help" window.
        return child ? viewId.equals(listener.getViewId()) : !listener.isChildEvent();
    }

    /** Attaches the listeners of this window to the page again (after a load or a mode change). */
    public void resetDomEvents() {
        // A newly loaded page has no listeners, so this runs at the end of every page load.
        for (BrowserListener listener : domEvents.values()) {
            if (mine(listener)) {
                attach(listener);
            }
        }
    }

    private void attach(BrowserListener listener) {
        loadScript("cueme.internal.addListener(" + quote(listener.getEventType()) + ","
                + quote(listener.getDerivedNodeId()) + ");");
    }

    public boolean addEventListener(BrowserListener listener) {
        // The same event type and node id replace the earlier entry. The page is told the derived
        // node id, not the node id.
        domEvents.put(listener.getEventType() + listener.getNodeId(), listener);
        attach(listener);
        return true;
    }

    public boolean removeEventListener(String derivedNodeId, String eventType) {
        // The loop walks a copy of the entries so it can remove while iterating. It matches on the
        // derived node id, which may differ from the key's node id.
        for (java.util.Map.Entry<String, BrowserListener> entry : new java.util.ArrayList<>(domEvents.entrySet())) {
            if (entry.getValue().getEventType().equals(eventType) && entry.getValue().getDerivedNodeId().equals(derivedNodeId)) {
                domEvents.remove(entry.getKey());
            }
        }
        // The page is told to remove the listener even when no entry matched.
        loadScript("cueme.internal.removeListener(" + quote(eventType) + "," + quote(derivedNodeId) + ");");
        return true;
    }

    public void removeAllEventListeners() {
        domEvents.clear();
        loadScript("cueme.internal.removeListeners();");
    }

    // ---------------------------------------------------------------- the page's side

    private void pageLoaded(String url) {
        currentUrl = url;
        // The cueme script goes first, because the init call and the custom-script load that
        // follow need cueme.internal to exist.
        String script = component.getCuemeJs();
        if (script != null) {
            loadScript(script);
        }
        JSONObject init = component.getInitData();
        try {
            // The window's own token wins; without one, the init data keeps whatever token it
            // already had.
            init.putOpt("authToken", authToken != null ? authToken : init.opt("authToken"));
            init.put("viewId", viewId);
        } catch (JSONException e) {
            logger.error(e);
        }
        loadScript("cueme.internal.init(" + init + ");");
        // An empty custom script URL is treated the same as none.
        if (customScriptUrl != null && customScriptUrl.length() > 0) {
            loadScript("cueme.internal.loadScript(" + quote(customScriptUrl) + ");");
        }
        resetDomEvents();
    }

    private final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            logger.debug("CuemeWebView : page started : %s", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoaded(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            String resourceUrl = UrlUtils.removeParameters(url, logger);
            if (!UrlUtils.shouldInterceptRequest(resourceUrl, appContext, logger)) {
                // Returning null lets the WebView make the request itself.
                return null;
            }
            IURLHandler handler = UrlAgent.getUrlHandler(resourceUrl, appContext, logger);
            handler.setProcessOutput(false);
            handler.execute();
            // Only 2xx statuses with a body are served; for example, 200 gives 2 and is served,
            // while 404 gives 4 and falls back to the WebView.
            if (handler.getStatus() / 100 != 2 || handler.getResponseStream() == null) {
                return null;
            }
            return new WebResourceResponse(UrlUtils.getMimeTypeByUrl(resourceUrl), "utf-8", handler.getResponseStream());
        }
    }

    // ---------------------------------------------------------------- media player

    private static Activity activity() {
        // The delegate's activity is preferred, and the application's context is the fallback.
        Activity activity = Application.getDelegateContext();
        return activity != null ? activity : Application.getContext();
    }

    /** An answer of the media player to the page: a command's name, or the dispatch of an event. */
    public void sendCuemeMediaPlayerResponse(String name, String event, Object data, boolean success) {
        // Objects and arrays are inlined as JSON, null becomes null, and anything else is
        // stringified and quoted: the number 5 arrives as "5".
        String json = data == null ? "null" : data instanceof JSONObject || data instanceof JSONArray
                ? data.toString() : quote(String.valueOf(data));
        loadScript("cueme.internal.mediaPlayerResponse(" + quote(name) + "," + quote(event) + "," + json + "," + success + ");");
    }

    public CookieManager getDefaultCookieManager() {
        return cookieManager;
    }

    /** The player draws its video on the player view's surface; null takes the surface away. */
    public void setCuemePlayer(Player player) {
        // Looking up the surface inflates the player view if it does not exist yet.
        SurfaceView surface = (SurfaceView) playerView().findViewById(R.id.cueme_exo_player_video);
        // The previous player is detached first, so it stops drawing on the surface and stops
        // reporting sizes here.
        if (this.player != null) {
            this.player.getVideoComponent().removeVideoListener(videoSize);
            this.player.getVideoComponent().clearVideoSurfaceView(surface);
        }
        this.player = player;
        if (player != null) {
            player.getVideoComponent().setVideoSurfaceView(surface);
            // The size listener drives fitVideo whenever the new player reports a video size.
            player.getVideoComponent().addVideoListener(videoSize);
        }
    }

    /** How the video fits the activity's content: ExoPlayer's resize modes fit (0, and any other), fill (3), zoom (4). */
    public void setCuemeMediaPlayerResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        fitVideo();
    }

    /**
     * Sizes the video surface: fill stretches it over the content, zoom covers the content with the
     * whole video's shape, fit shows all of the video. The album cover shows while there is no video.
     */
    private void fitVideo() {
        View content = activity().findViewById(android.R.id.content);
        View surface = playerView().findViewById(R.id.cueme_exo_player_video);
        // Until a size is reported, there is no video: the scale stays 0, the surface shrinks to
        // 0×0 and the cover shows.
        boolean video = videoWidth > 0 && videoHeight > 0;
        float scale = 0;
        if (video) {
            float widthScale = content.getWidth() / (float) videoWidth;
            float heightScale = content.getHeight() / (float) videoHeight;
            // For content 1080×1920 and video 1920×1080, widthScale is 0.5625 and heightScale is
            // about 1.778. Fit takes the smaller, giving 1080×608; zoom (4) takes the larger,
            // giving 3413×1920.
            scale = resizeMode == 4 ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
        }
        // Fill ignores the scale and stretches the surface to the exact content size.
        boolean fill = video && resizeMode == 3;
        surface.getLayoutParams().width = fill ? content.getWidth() : Math.round(videoWidth * scale);
        surface.getLayoutParams().height = fill ? content.getHeight() : Math.round(videoHeight * scale);
        surface.requestLayout();
        playerView().findViewById(R.id.cueme_exo_player_album_cover).setVisibility(video ? View.GONE : View.VISIBLE);
    }

    /** The album cover, fetched from its URL with the page's cookies, in the player view. */
    public void setCuemeMediaPlayerAlbumCover(final String url) {
        // The fetch runs on its own thread, because network access is not allowed on the main
        // thread. Only the bitmap is handed back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The cookies come from the shared media helper, so the cover is requested
                    // with the same session as the media.
                    String cookies = CuemeMediaHelper.getInstance().getCookies();
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    // decodeStream returns null for data it cannot decode, which clears the cover
                    // image.
                    final Bitmap cover = BitmapFactory.decodeStream(connection.getInputStream());
                    connection.disconnect();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ((ImageView) playerView().findViewById(R.id.cueme_exo_player_album_cover)).setImageBitmap(cover);
                        }
                    });
                } catch (Exception e) {
                    logger.error("CuemeWebView : setCuemeMediaPlayerAlbumCover() : %s : %s", url, e);
                }
            }
        }, "AlbumCover").start();
    }

    /** The player view (layout cueme_media_player), made once. */
    private View playerView() {
        if (playerView == null) {
            // Inflated without a parent; showCuemePlayer supplies the layout params when it adds
            // the view.
            playerView = activity().getLayoutInflater().inflate(R.layout.cueme_media_player, null);
        }
        return playerView;
    }

    public boolean isCuemePlayerShown() {
        // The view counts as shown only while it is attached to a parent.
        return playerView != null && playerView.getParent() != null;
    }

    public boolean isCuemeMediaPlayerInFullscreen() {
        return playerFullscreen;
    }

    /** The player view (layout cueme_media_player) over the top of the activity, its buttons given to the manager. */
    public void showCuemePlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Showing is idempotent, so a second call does not add the view twice.
                if (isCuemePlayerShown()) {
                    return;
                }
                ((ViewGroup) activity().findViewById(android.R.id.content)).addView(playerView(),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The controllers are registered once the view is attached. mediaPlayer is set by
                // the page's first Bridge.mediaPlayer call, so this must come after one.
                mediaPlayer.registerMediaPlayerControllers();
                mediaPlayer.updatePlayerFullScreenIcons();
            }
        });
    }

    public void hideCuemePlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isCuemePlayerShown()) {
                    ((ViewGroup) playerView.getParent()).removeView(playerView);
                }
            }
        });
    }

    public void requestCuemePlayerFullscreen() {
        setPlayerFullscreen(true);
    }

    public void exitCuemePlayerFullscreen() {
        setPlayerFullscreen(false);
    }

    private void setPlayerFullscreen(final boolean fullscreen) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Nothing happens while the player is hidden or already in the requested mode, so
                // the manager is not notified twice.
                if (!isCuemePlayerShown() || playerFullscreen == fullscreen) {
                    return;
                }
                playerFullscreen = fullscreen;
                // Fullscreen fills the content's height; the normal mode wraps the player's own
                // height.
                playerView.getLayoutParams().height = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                playerView.requestLayout();
                mediaPlayer.updatePlayerFullScreenIcons();
                if (fullscreen) {
                    mediaPlayer.enteredFullScreen();
                } else {
                    mediaPlayer.exitedFullScreen();
                }
            }
        });
    }

    /** The mini player: only its bar of the player view shows. */
    public void minimizePlayer() {
        setPlayerMinimized(true);
    }

    public void maximizePlayer() {
        setPlayerMinimized(false);
    }

    private void setPlayerMinimized(final boolean minimized) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isCuemePlayerShown()) {
                    return;
                }
                // The full controls and the mini bar are shown in opposite states.
                playerView.findViewById(R.id.cueme_exo_player_controls).setVisibility(minimized ? View.GONE : View.VISIBLE);
                playerView.findViewById(R.id.minimizedPlayerBar).setVisibility(minimized ? View.VISIBLE : View.GONE);
                // Only entering the mini player is reported to the manager.
                if (minimized) {
                    mediaPlayer.enteredMiniPlayerView();
                }
            }
        });
    }

    /** The mini player's play or pause button, as the player plays or not. */
    public void showMiniPlayerController(final boolean playing) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isCuemePlayerShown()) {
                    // While playing, the pause button shows; otherwise the play button does.
                    playerView.findViewById(R.id.miniPlayBtn).setVisibility(playing ? View.GONE : View.VISIBLE);
                    playerView.findViewById(R.id.miniPauseBtn).setVisibility(playing ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public void closeMiniPlayer() {
        hideCuemePlayer();
        // The hide may only be posted when called off the main thread, so the manager can hear of
        // the close before the view is removed.
        mediaPlayer.closedMiniPlayer();
    }

    public void setButtonEnabled(boolean enabled, View button) {
        button.setEnabled(enabled);
        // A disabled button is dimmed to 40% opacity as well as made unclickable.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /** "landscape", "portrait" or "both" (the sensor decides). */
    public void requestLandscapeOrientation(String orientation) {
        // Any value other than "landscape" or "portrait" lets the sensor pick any orientation.
        activity().setRequestedOrientation("landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : "portrait".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void setKeepScreenOnForPlayer(final boolean keepScreenOn) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The WebView's keep-screen-on flag holds the screen on while the WebView is
                // attached.
                webView.setKeepScreenOn(keepScreenOn);
            }
        });
    }

    /** window.cuemeBridge: what the page calls. */
    public final class Bridge {
        private boolean open() {
            // Events pass only while the page is ready and interaction has not been disabled.
            return cuemeReady && !interactionDisabled;
        }

        /** The page raises an IM event of x-html. */
        @JavascriptInterface
        public void raiseEvent(String type, String target, String data) {
            if (open()) {
                component.raiseIMEvent(type, target, data);
            }
        }

        @JavascriptInterface
        public void raiseUIEvent(String target, String data) {
            if (open()) {
                component.raiseUIEvent(target, data);
            }
        }

        /** The answer to getField. */
        @JavascriptInterface
        public void fieldValue(String eventTarget, String value) {
            if (open()) {
                // The reply carries the event target that getField sent, so it can be matched to
                // its request.
                component.raiseIMEvent("getFieldResponse", eventTarget, value);
            }
        }

        /** A DOM event that a listener was added for: an IM event of its type, target the node. */
        @JavascriptInterface
        public void domEvent(String eventType, String nodeId, String value) {
            // Only the first matching listener of this window fires. The event is raised with the
            // listener's own node id, not the derived id the page reported.
            for (BrowserListener listener : domEvents.values()) {
                if (open() && mine(listener) && listener.getEventType().equals(eventType)
                        && listener.getDerivedNodeId().equals(nodeId)) {
                    component.raiseIMEvent(eventType, listener.getNodeId(), value);
                    return;
                }
            }
        }

        /** A media player command of the page, such as "init" or "start", with its data. */
        @JavascriptInterface
        public void mediaPlayer(String command, String data) {
            if (!open()) {
                return;
            }
            // Bridge calls arrive on the JavaScript thread, and the lock ensures that only one
            // manager is created.
            synchronized (this) {
                if (mediaPlayer == null) {
                    mediaPlayer = new CuemeMediaPlayerManager(appContext, logger, CuemeWebView.this);
                }
            }
            // Page commands get a prefix: "start" becomes "cuememediaplayer_internal_start".
            mediaPlayer.handleEvent("cuememediaplayer_internal_" + command, null, data);
        }

        /** The page runs an SCXML document of its own; a relative URL is completed against the app's base. */
        @JavascriptInterface
        public void processSCXML(String url, String state) {
            if (open()) {
                // The URL is resolved against the app's base, just as page loads are.
                component.processSCXML(BrowserViewUtil.getCompleteUrl(component.getBase(), url, logger), state);
            }
        }
    }
}
