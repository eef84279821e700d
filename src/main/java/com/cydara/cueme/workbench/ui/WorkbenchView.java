/*
 * Drives the workbench WebView and the applications launched from it. Page JavaScript calls
 * WorkbenchJavaScriptInterface, bound as "workbench", which runs launches, update checks, sign-in
 * and credential hand-off through the services passed to setServices; results reach the page as
 * scripts loaded into the WebView, posted to the UI thread. doLaunchApplication builds an IM and
 * its components from the database definitions and records them in applicationIMs,
 * activeApplications and containerServicesMap under one lock, and exitApplication undoes all
 * three. saveApplications and restoreApplications carry component state across a restart.
 * setServices and setWBAppContext must be called before show or any launch, because clientService
 * and urlContext start out null.
 */
package com.cydara.cueme.workbench.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cydara.cueme.config.BuildConfig;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.IHttpResponse;
import com.cydara.cueme.workbench.InstallFailure;
import com.cydara.cueme.workbench.encryption.InstallationManager;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.platform.ClientService;
import com.cydara.cueme.workbench.platform.SessionManager;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.cueme.workbench.util.CryptoUtil;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityHost;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ApplicationUtil;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workbench: the WebView page of WorkbenchApplication (the login page, then the page that
 * lists and launches the user's applications), its splash, and the container's side of it. It
 * launches applications (their context, IM and components), keeps the running ones, and brings
 * them back or ends them. Container events reach the page as workbench events
 * (cuemeworkbench.internal_onEvent(name, data)).
 */
public class WorkbenchView {
    /**
     * Page ids for showPage; any value other than LOGIN_PAGE loads index.html.
     */
    static final int LOGIN_PAGE = 1;
    static final int APPLICATION_PAGE = 2;
    /**
     * Folder of the workbench's own pages: login, applications list and the switcher.
     */
    private static final String PAGE_FOLDER = "resource://WorkbenchApplication/";

    Logger logger = CuemeLogger.getLogger("com.cydara");
    final CuemeActivityHost hostActivity;
    final Activity parentActivity;
    final ComponentDatabase database;
    WebView webView;
    private final FrameLayout rootView;
    /**
     * Built once by startSplash and reused for later starts.
     */
    private View splashView;
    boolean splashEnabled;
    /**
     * Tracks whether the splash overlay is attached; the JavaScript start and stop methods test it
     * to skip a second start or stop.
     */
    boolean splashPlaying;
    ClientService clientService;
    SessionManager sessionManager;
    InstallationManager updateManager;
    final Map<String, ContainerServices> containerServicesMap = new HashMap<>();
    /**
     * Insertion order is kept, so saveApplications and exitAllApplications handle applications in
     * launch order.
     */
    final LinkedHashSet<String> activeApplications = new LinkedHashSet<>();
    /**
     * Together with activeApplications and containerServicesMap, written only in
     * doLaunchApplication and exitApplication, under the lock on this view.
     */
    private final Map<String, IM> applicationIMs = new HashMap<>();
    String deregisteredLoggedInUserId;
    /**
     * Return URL set by openAuthenticationPage.
     */
    String mAuthenticationUrl_;
    /**
     * Compared against the page URLs by isApplicationPage and isLoginPage.
     */
    String currentUrl;
    /**
     * Set by setWBAppContext; doLaunchApplication takes its FileStore, so a launch before it is
     * set fails.
     */
    ApplicationContext urlContext;
    Dialog appSwitcherDialog;
    final WorkbenchJavaScriptInterface workbenchJsInterface;
    private JSONObject errorMsg;
    private JSONObject authInfo;
    /**
     * Passed into each launched component's configuration; loggedOut clears both.
     */
    private JSONObject authTokenInfo;

    public WorkbenchView(CuemeActivityHost host, ComponentDatabase database) {
        this.hostActivity = host;
        this.parentActivity = host.getActivity();
        this.database = database;
        this.rootView = new FrameLayout(parentActivity);
        this.webView = new WebView(parentActivity);
        // JavaScript is switched on and the interface bound as "workbench" before any page loads,
        // so pages can call window.workbench.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WorkbenchWebViewClient(this));
        workbenchJsInterface = new WorkbenchJavaScriptInterface(this);
        webView.addJavascriptInterface(workbenchJsInterface, "workbench");
        rootView.addView(webView);
        // Plugins are loaded once the WebView exists, since their interfaces are bound to it.
        new ContainerPluginLoader(this).loadContainerPlugins();
        splashEnabled = PropertyReader.getBooleanProperty("container.splash.enable", false);
        // The splash shows at construction only when it is enabled and startOnContainerLaunch is
        // set.
        if (splashEnabled && PropertyReader.getBooleanProperty("container.splash.startOnContainerLaunch", false)) {
            startSplash(parentActivity);
        }
    }

    /** The view the host shows. */
    public View getView() {
        return rootView;
    }

    public void setServices(ClientService clientService, SessionManager sessionManager, InstallationManager updateManager) {
        this.clientService = clientService;
        this.sessionManager = sessionManager;
        this.updateManager = updateManager;
    }

    public void setWBAppContext(FileStore store) {
        this.urlContext = new ApplicationContext("WorkbenchApplication", store);
    }

    // ---------------------------------------------------------------- pages

    private static String pageUrl(int page) {
        return PAGE_FOLDER + (page == LOGIN_PAGE ? "login.html" : "index.html");
    }

    public void showPage(final int page) {
        // loadUrl must run on the UI thread, while showPage is also called from the JavaScript
        // bridge thread.
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(pageUrl(page));
            }
        });
    }

    /** Shows the workbench: the applications page for a signed-in user, else the login page. */
    public void show() {
        hostActivity.showHome(rootView);
        // Needs clientService, so setServices has to run first.
        showPage(clientService.isSignedIn() ? APPLICATION_PAGE : LOGIN_PAGE);
    }

    public void showLoginPage() {
        showPage(LOGIN_PAGE);
    }

    public void showApplicationPage() {
        showPage(APPLICATION_PAGE);
    }

    /** Shows the external authentication page; reaching the return URL ends the sign-in (reRegister). */
    public void openAuthenticationPage(final String url, String returnUrl) {
        // Stored before the page loads.
        mAuthenticationUrl_ = returnUrl;
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void setDeregisteredLoggedInUserId(String userId) {
        deregisteredLoggedInUserId = userId;
    }

    /** The user signed out: the applications end, the login page shows and runs its post-logout script. */
    public void loggedOut() {
        // Applications end first, then the sign-in and auth data are cleared so later launches get
        // empty auth objects, and the post-logout script task is posted after the login page load.
        exitAllApplications();
        clientService.setSignedIn(false);
        setAuthInfo(null, null);
        showPage(LOGIN_PAGE);
        hostActivity.runOnUiThread(new PostLogoutScriptTask(this));
    }

    boolean isApplicationPage() {
        // Exact string comparison, so a URL with a query or anchor does not match.
        return pageUrl(APPLICATION_PAGE).equals(currentUrl);
    }

    boolean isLoginPage() {
        return pageUrl(LOGIN_PAGE).equals(currentUrl);
    }

    void workbenchReady() {
        raiseWorkbenchEvent("workbenchReady", null);
    }

    /** Fires the event on the workbench page; data is JSON (blank: none). */
    public void raiseWorkbenchEvent(String name, String data) {
        // The name is quoted as a JavaScript string, but data goes in as it is and must be a JSON
        // value; blank data becomes null. The guard does nothing until the page has defined
        // cuemeworkbench. Example: ("error", {"code":1}) runs
        // cuemeworkbench.internal_onEvent("error",{"code":1}).
        final String script = "javascript:if(window.cuemeworkbench&&cuemeworkbench.internal_onEvent){"
                + "cuemeworkbench.internal_onEvent(" + JSONObject.quote(name) + ","
                + (StringUtil.isBlank(data) ? "null" : data) + ");}";
        logger.debug("WorkbenchView : raiseWorkbenchEvent() : %s", name);
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    void noUpdatesAvailable() {
        raiseWorkbenchEvent("noUpdatesAvailable", null);
    }

    void clearWebViewCache(final boolean includeDiskFiles) {
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.clearCache(includeDiskFiles);
            }
        });
    }

    void displayDialog(final String message) {
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(parentActivity).setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }

    void setErrorMsg(JSONObject error) {
        errorMsg = error;
    }

    void handleError() {
        // With no saved error the event carries null.
        raiseWorkbenchEvent("error", errorMsg == null ? null : errorMsg.toString());
    }

    // ---------------------------------------------------------------- splash

    void startSplash(Activity activity) {
        if (splashView == null) {
            // Background from container.splash.backgroundColor, or a fixed default colour when
            // unset, with a centred spinner.
            FrameLayout splash = new FrameLayout(activity);
            splash.setBackgroundColor(Color.parseColor(PropertyReader.getProperty("container.splash.backgroundColor") == null
                    ? "#201d27" : PropertyReader.getProperty("container.splash.backgroundColor")));
            splash.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
            splashView = splash;
        }
        // Adding a view that already has a parent throws, so it is added only when detached.
        if (splashView.getParent() == null) {
            rootView.addView(splashView);
        }
        splashPlaying = true;
    }

    void stopSplash() {
        if (splashView != null) {
            rootView.removeView(splashView);
        }
        splashPlaying = false;
    }

    // ---------------------------------------------------------------- page information

    /** What the container tells a page about itself. */
    JSONObject getCuemeInfo() {
        JSONObject info = new JSONObject();
        try {
            // deviceId is Android's ANDROID_ID for this device.
            info.put("deviceId", Settings.Secure.getString(parentActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
            info.put("containerId", BuildConfig.CONTAINER_ID);
            info.put("version", BuildConfig.VERSION_NAME);
            info.put("platform", "android");
            info.put("userId", clientService.getCuemeDmUser());
        } catch (JSONException e) {
            logger.error(e);
        }
        return info;
    }

    /** Set by the session once a user is signed in. */
    public void setAuthInfo(JSONObject authInfo, JSONObject authTokenInfo) {
        this.authInfo = authInfo;
        this.authTokenInfo = authTokenInfo;
    }

    void setCuemeInfo() {
        hostActivity.runOnUiThread(new CuemeInfoTask(this, null, getCuemeInfo().toString()));
    }

    void setAuthInfo() {
        // A missing auth object is sent as "{}", never as null.
        hostActivity.runOnUiThread(new AuthInfoTask(this, authInfo == null ? "{}" : authInfo.toString()));
    }

    void setAuthTokenInfo() {
        hostActivity.runOnUiThread(new AuthTokenInfoTask(this, authTokenInfo == null ? "{}" : authTokenInfo.toString()));
    }

    void setContainerLaunchData() {
        JSONObject data = new JSONObject();
        Intent intent = parentActivity.getIntent();
        try {
            // putOpt skips null values, so with no intent the page gets {}.
            data.putOpt("action", intent == null ? null : intent.getAction());
            data.putOpt("data", intent == null ? null : intent.getDataString());
        } catch (JSONException e) {
            logger.error(e);
        }
        hostActivity.runOnUiThread(new ContainerLaunchDataTask(this, data.toString()));
    }

    void updateAppArray() {
        // The array is written into the page as a JavaScript literal: installed applications only,
        // without the workbench.
        final String script = "javascript:cuemeworkbench.applications=" + getApplicationsForUser() + ";";
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    void invokePluginCallback(String function, String argument) {
        // The argument is quoted into a JavaScript string literal; with two arguments both are
        // quoted and joined with a comma.
        hostActivity.runOnUiThread(new JsFunctionCallTask(this, function, JSONObject.quote(argument)));
    }

    void invokePluginDataCallback(String function, String first, String second) {
        hostActivity.runOnUiThread(new JsFunctionCallTask(this, function,
                JSONObject.quote(first) + "," + JSONObject.quote(second)));
    }

    // ---------------------------------------------------------------- container events

    /** A container event: "cuemeBroadcast" reaches every running application, "stopSplash" the splash. */
    void processCuemeContainerEvent(Object source, JSONObject event) {
        String name = event.optString("eventName");
        logger.debug("WorkbenchView : processCuemeContainerEvent() : %s", name);
        if ("cuemeBroadcast".equals(name)) {
            // Each running IM gets the event; target and data are null when absent, and runningIMs
            // gives a copy to iterate.
            for (IM im : runningIMs()) {
                im.addEvent("container", "cuemeBroadcast", event.optString("target", null), event.optString("data", null));
            }
        } else if ("stopSplash".equals(name)) {
            hostActivity.runOnUiThread(new SplashStopTask(this));
        }
    }

    void onApplicationStateChange(String appName, JSONObject state) {
        // The task runs on the calling thread, not posted.
        new AppStateChangeTask(this, state).run();
    }

    /** Hands the credentials to another app through an Intent: its action, package, data and extras. */
    static void startCredentialsIntent(WorkbenchView view, JSONObject credentials) {
        // Action defaults to VIEW; package and data are set only when not blank, and each extra is
        // passed as text, so a number 5 arrives as "5".
        Intent intent = new Intent(credentials.optString("action", Intent.ACTION_VIEW));
        if (StringUtil.isNotBlank(credentials.optString("package"))) {
            intent.setPackage(credentials.optString("package"));
        }
        if (StringUtil.isNotBlank(credentials.optString("data"))) {
            intent.setData(Uri.parse(credentials.optString("data")));
        }
        JSONObject extras = credentials.optJSONObject("extras");
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext();) {
            String key = keys.next();
            intent.putExtra(key, extras.optString(key));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.parentActivity.startActivity(intent);
    }

    /** Posts the credentials (the "params" object) to the URL from the workbench WebView, as a form. */
    static void postCredentials(final WorkbenchView view, JSONObject credentials) throws Exception {
        // The URL, parameter names and values are HTML-escaped so quotes cannot break out of the
        // attributes.
        StringBuilder form = new StringBuilder("<form method='post' action='")
                .append(TextUtils.htmlEncode(credentials.optString("url"))).append("'>");
        JSONObject params = credentials.optJSONObject("params");
        for (Iterator<String> keys = params == null ? null : params.keys(); keys != null && keys.hasNext();) {
            String key = keys.next();
            form.append("<input type='hidden' name='").append(TextUtils.htmlEncode(key)).append("' value='")
                    .append(TextUtils.htmlEncode(params.optString(key))).append("'>");
        }
        // The form submits itself on load, replacing the workbench page with the response.
        final String page = "<html><body onload='document.forms[0].submit()'>" + form + "</form></body></html>";
        view.hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                view.webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
            }
        });
    }

    /** Clears the WebView's cache and cookies before the user's data goes. */
    static void clearWebViewData(WorkbenchView view) {
        // true also deletes the cache files on disk; the null callback means no result is awaited.
        view.webView.clearCache(true);
        CookieManager.getInstance().removeAllCookies(null);
    }

    // ---------------------------------------------------------------- applications

    /** The applications installed for the user, the workbench's own aside. */
    JSONArray getApplicationsForUser() {
        JSONArray apps = new JSONArray();
        // During an update getApplications also holds offered and marked entries, so only status
        // "I" is kept, and WorkbenchApplication is left out.
        JSONArray installed = database.getApplications();
        for (int i = 0; i < installed.length(); i++) {
            JSONObject app = installed.optJSONObject(i);
            if ("I".equals(app.optString("status")) && !"WorkbenchApplication".equals(app.optString("name"))) {
                apps.put(app);
            }
        }
        return apps;
    }

    boolean isApplicationRunning(String appName) {
        return activeApplications.contains(appName);
    }

    private synchronized List<IM> runningIMs() {
        // Copied under the lock so callers iterate a snapshot while launches or exits change the
        // map.
        return new ArrayList<>(applicationIMs.values());
    }

    /** Running applications that are not in front. */
    JSONArray getPausedAppNames() {
        JSONArray paused = new JSONArray();
        for (String app : activeApplications) {
            // Paused means running but not the application Application reports as current.
            if (!app.equals(Application.getCurrentAppName())) {
                paused.put(app);
            }
        }
        return paused;
    }

    /** True when the application is not a paused one, so it is launched rather than resumed. */
    static boolean isNotPaused(WorkbenchView view, String packageId, JSONArray paused) {
        // A null list counts as nothing paused, so the result is true.
        for (int i = 0; paused != null && i < paused.length(); i++) {
            if (packageId.equals(paused.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /** The application's components come back to the foreground. */
    void resumeApplication(String appName) {
        // An application with no IM is ignored; one component's exception is logged and the others
        // are still told.
        IM im = applicationIMs.get(appName);
        for (IIMComponent component : im == null ? new ArrayList<IIMComponent>() : im.getComponents()) {
            try {
                component.onApplicationForeground();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    void bringRunningApplicationForeground(final String appName) {
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The activity is shown on the UI thread, while the components are told on the
                // calling thread, possibly before it appears.
                Application.showAppActivity(appName, parentActivity, false);
            }
        });
        resumeApplication(appName);
    }

    /** Shows the application switcher: the running applications, one tap to open one. */
    public void showAppSwitcher() {
        // Dialog and WebView are built once and reused; switcher.html calls back through the
        // "swipe" interface.
        if (appSwitcherDialog == null) {
            WebView switcher = new WebView(parentActivity);
            switcher.getSettings().setJavaScriptEnabled(true);
            switcher.setWebViewClient(new ResourceWebViewClient(this));
            switcher.addJavascriptInterface(new SwipeJavaScriptInterface(this), "swipe");
            appSwitcherDialog = new Dialog(parentActivity);
            appSwitcherDialog.setContentView(switcher);
            switcher.loadUrl(PAGE_FOLDER + "switcher.html");
        }
        appSwitcherDialog.show();
    }

    /** The workbench comes to the front; the application in front goes to the background. */
    void showWorkbench(String appName) {
        IM im = applicationIMs.get(appName);
        // Components are told they went to the background before the home view is shown.
        for (IIMComponent component : im == null ? new ArrayList<IIMComponent>() : im.getComponents()) {
            try {
                component.onApplicationBackground();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                hostActivity.showHome(rootView);
            }
        });
    }

    /** The host went to the background or came back: every running component is told. */
    public void onContainerBackground(boolean background) {
        for (IM im : runningIMs()) {
            for (IIMComponent component : im.getComponents()) {
                // Each component has its own try, so one failure does not stop the rest.
                try {
                    if (background) {
                        component.onContainerBackground();
                    } else {
                        component.onContainerForeground();
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Launches an installed application: its context, container services and IM are made, then
     * each of its components (no-argument constructor, or one taking the ApplicationContext) is
     * created, initialised, joined to the IM and told it is ready, and x-html is sent the start URL.
     * With saved states ({component id: state}), a component that has one is restored from it
     * instead of being initialised, a restored x-html shows its own pages, and the IM runs its
     * saved document again.
     */
    boolean doLaunchApplication(final String appName, String launchJson, JSONObject savedStates)
            throws LaunchApplicationException {
        // Only status "I" applications launch; during an update one marked "U" or "D" gives
        // "Application not installed".
        JSONObject app = database.getApplication(appName, false);
        if (app == null) {
            throw new LaunchApplicationException(IHttpResponse.LAUNCH_FAILED, "Application not installed", appName);
        }
        ApplicationContext context = new ApplicationContext(appName, urlContext.getFileStore());
        // Any container event from the application's IM brings the workbench back;
        // "logoutWorkbench" also posts the pre-logout script.
        IM im = new IM(appName, context) {
            @Override
            protected void onContainerEvent(IMEvent event) {
                if ("logoutWorkbench".equals(event.getTypeStr())) {
                    showWorkbench(appName);
                    hostActivity.runOnUiThread(new PreLogoutScriptTask(WorkbenchView.this));
                } else {
                    showWorkbench(appName);
                }
            }
        };
        // Shared base configuration; each component gets its own copy so one component's addlInfo
        // does not reach the next.
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("appContext", context);
        config.put("cuemeInfo", getCuemeInfo());
        config.put("authInfo", authInfo == null ? new JSONObject() : authInfo);
        config.put("authToken", authTokenInfo == null ? new JSONObject() : authTokenInfo);
        // A null launchJson is passed as "".
        config.put("appLaunchParams", launchJson == null ? "" : launchJson);
        if (app.optJSONObject("configuration") != null) {
            config.put("configuration", app.optJSONObject("configuration"));
        }
        String base = "";
        List<IIMComponent> components = new ArrayList<>();
        JSONArray names = app.optJSONArray("components");
        try {
            for (int i = 0; names != null && i < names.length(); i++) {
                JSONObject definition = database.getComponent(names.optString(i));
                if (definition == null) {
                    // A missing component definition sets restartRequired, which launchApplication
                    // turns into the restart dialog.
                    throw new LaunchApplicationException(IHttpResponse.LAUNCH_FAILED, "Component not installed",
                            names.optString(i), true);
                }
                String className = definition.optString("class_name");
                if (className.startsWith("resource://")) {
                    base = className.endsWith("/") ? className : className + "/";
                    continue;
                }
                Class<?> cls = ApplicationUtil.getClassFromClassPath("component", className, logger);
                if (cls == null) {
                    throw new ClassNotFoundException(className);
                }
                IIMComponent component;
                try {
                    // A constructor taking the ApplicationContext is preferred; without one the
                    // no-argument constructor is used.
                    component = (IIMComponent) cls.getConstructor(ApplicationContext.class).newInstance(context);
                } catch (NoSuchMethodException e) {
                    component = (IIMComponent) cls.newInstance();
                }
                Hashtable<String, Object> componentConfig = new Hashtable<>(config);
                if (definition.optJSONObject("addlInfo") != null) {
                    componentConfig.put("addlInfo", definition.optJSONObject("addlInfo"));
                }
                // Saved states are keyed by component source id; a component with one is restored
                // instead of initialised.
                JSONObject saved = savedStates == null ? null : savedStates.optJSONObject(component.getSourceId());
                if (saved != null) {
                    component.onRestoreState(componentConfig, saved);
                } else {
                    component.init(componentConfig);
                }
                component.setIMHandler(im);
                im.addComponent(component);
                components.add(component);
            }
            // Runs only after every definition is read, because the base is not known earlier.
            for (IIMComponent component : components) {
                component.setBase(base);
                component.imReady();
            }
        } catch (LaunchApplicationException e) {
            // On any failure the IM is stopped and nothing is registered, so the application does
            // not count as running.
            im.stop();
            throw e;
        } catch (Exception e) {
            im.stop();
            // Other exceptions, a missing class included, are wrapped with their toString as
            // message.
            throw new LaunchApplicationException(IHttpResponse.LAUNCH_FAILED, e.toString(), appName);
        }
        // Registered together under the lock shared with exitApplication and runningIMs.
        synchronized (this) {
            applicationIMs.put(appName, im);
            activeApplications.add(appName);
            containerServicesMap.put(appName, new ContainerServices(this, appName));
        }
        // The IM's own saved state is applied after its components are registered.
        if (savedStates != null && savedStates.optJSONObject(IM.SOURCE_ID) != null) {
            im.onRestoreState(savedStates.optJSONObject(IM.SOURCE_ID));
        }
        for (IIMComponent component : components) {
            // x-html gets the start event with startUrl (default "index.html") unless a saved
            // x-html state was restored.
            if ("x-html".equals(component.getSourceId()) && (savedStates == null || !savedStates.has("x-html"))) {
                component.handleEvent(new IMEvent(IM.SOURCE_ID, "start", null, app.optString("startUrl", "index.html"), false));
            }
        }
        // Success always returns true; every failure throws instead.
        return true;
    }

    /** Ends the application: its components are released, its IM stopped and its screens closed. */
    public void exitApplication(String appName) {
        IM im;
        synchronized (this) {
            // Removal under the lock makes a second exit of the same application find no IM and
            // return early.
            im = applicationIMs.remove(appName);
            activeApplications.remove(appName);
            containerServicesMap.remove(appName);
        }
        if (im == null) {
            return;
        }
        for (IIMComponent component : im.getComponents()) {
            try {
                // Each component is released in its own try, so one failure does not stop the rest
                // or the IM stop.
                component.unInit();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        im.stop();
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Closing the application's screens and showing the workbench must happen on the
                // UI thread.
                hostActivity.finishApp(appName);
                hostActivity.showHome(rootView);
            }
        });
        JSONObject state = new JSONObject();
        JSONUtils.addValue(state, "state", "exited", logger);
        JSONUtils.addValue(state, "applicationName", appName, logger);
        // Reports the "exited" state the same way a launch reports "launched".
        onApplicationStateChange(appName, state);
    }

    /**
     * The running applications' states, {application: {component id: state}} with the IM's under
     * its id; saving releases the components, and the applications end.
     */
    public JSONObject saveApplications() {
        JSONObject states = new JSONObject();
        // Iterates a copy, because exitApplication removes each name from the set.
        for (String appName : new ArrayList<>(activeApplications)) {
            IM im = applicationIMs.get(appName);
            JSONObject saved = new JSONObject();
            for (IIMComponent component : im == null ? new ArrayList<IIMComponent>() : im.getComponents()) {
                try {
                    // Each component's state goes under its source id, the key doLaunchApplication
                    // looks it up by.
                    JSONUtils.addValue(saved, component.getSourceId(), component.onSaveState(), logger);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            if (im != null) {
                JSONUtils.addValue(saved, IM.SOURCE_ID, im.onSaveState(), logger);
            }
            JSONUtils.addValue(states, appName, saved, logger);
            // Each application ends right after its state is saved, so none is running when this
            // returns.
            exitApplication(appName);
        }
        return states;
    }

    /** Launches the applications of saveApplications again, their components restored. */
    public void restoreApplications(JSONObject states) {
        // Each saved application is launched without launch parameters; one that fails is logged
        // and skipped.
        for (Iterator<String> names = states.keys(); names.hasNext();) {
            String appName = names.next();
            try {
                doLaunchApplication(appName, null, states.optJSONObject(appName));
            } catch (LaunchApplicationException e) {
                logger.error(e);
            }
        }
    }

    void exitAllApplications() {
        // A copy, because exitApplication removes from the set during the loop.
        for (String appName : new ArrayList<>(activeApplications)) {
            exitApplication(appName);
        }
    }

    // ---------------------------------------------------------------- install results

    private void raiseFailure(String event, String name, String version, boolean isComponent, InstallFailure failure) {
        JSONObject data = new JSONObject();
        JSONUtils.addValue(data, "name", name, logger);
        JSONUtils.addValue(data, "version", version, logger);
        // "component" tells the page whether the failure was a component's or an application's.
        JSONUtils.addValue(data, "component", isComponent, logger);
        JSONUtils.addValue(data, "code", failure.getCode(), logger);
        JSONUtils.addValue(data, "message", failure.getMessage(), logger);
        raiseWorkbenchEvent(event, data.toString());
    }

    public void installFailed(String name, String version, boolean isComponent, InstallFailure failure) {
        raiseFailure("installFailed", name, version, isComponent, failure);
    }

    public void uninstallFailed(String name, String version, boolean isComponent, InstallFailure failure) {
        raiseFailure("uninstallFailed", name, version, isComponent, failure);
    }

    public void updateComplete(String status, boolean componentInstalled, boolean restartRequired) {
        JSONObject data = new JSONObject();
        JSONUtils.addValue(data, "status", status, logger);
        JSONUtils.addValue(data, "componentInstalled", componentInstalled, logger);
        // restartRequired tells the page whether the container must restart after the update.
        JSONUtils.addValue(data, "restartRequired", restartRequired, logger);
        raiseWorkbenchEvent("updateComplete", data.toString());
    }

    public void showErrorMsg(String message, int type) {
        JSONObject data = new JSONObject();
        JSONUtils.addValue(data, "message", message, logger);
        JSONUtils.addValue(data, "type", type, logger);
        raiseWorkbenchEvent("error", data.toString());
    }

    public void patchInstallationStarted() {
        raiseWorkbenchEvent("patchInstallationStarted", null);
    }

	static final class WorkbenchJavaScriptInterface
	{
		final WorkbenchView workbenchView;
		/**
		 * Name of the launch in progress; launchApplication ignores a second call for it until
		 * PostLaunchRunnable or a failure clears it.
		 */
		public String mLaunchAppName_;

		WorkbenchJavaScriptInterface(WorkbenchView workbenchview)
		{
			workbenchView = workbenchview;
		}
	
		@android.webkit.JavascriptInterface
		public final void stopSplash(){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : start");
			// The flags are read on the bridge thread; the view work itself is posted to the UI
			// thread.
			if (!workbenchView.splashEnabled)
			{
				workbenchView.logger.error("WorkbenchJavaScriptInterface : stopSplash() : container splash is not enabled.");
			}
			else
			{
				if (workbenchView.splashPlaying)
				{
					Runnable runnable = new StopSplashRunnable(this);
					Application.getContext().runOnUiThread(runnable);
				}
				else
				{
					workbenchView.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : splash is already stopped..");
				}
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : end");
			}
		}
	
		@android.webkit.JavascriptInterface
		public final void startSplash(){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : startSplash() : start");
			if (!workbenchView.splashEnabled)
			{
				workbenchView.logger.error("WorkbenchJavaScriptInterface : startSplash() : container splash is not enabled.");
			}
			else
			{
				// Starts the splash only when it is not already showing.
				if (!workbenchView.splashPlaying)
				{
					Runnable runnable = new StartSplashRunnable(this);
					Application.getContext().runOnUiThread(runnable);
				}
				else
				{
					workbenchView.logger.debug("WorkbenchJavaScriptInterface: startSplash() : splash is already playing.");
				}
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : startSplash() : end");
			}
		}
	
		@android.webkit.JavascriptInterface
		public final void propagateCredentials(String credentials)
		{
			try
			{
				// Malformed JSON throws here and is only logged.
				JSONObject object = new JSONObject(credentials);
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : start");
				if (!JSONUtils.isNotEmpty(object))
				{
					workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input is empty/blank");
				}
			
				else
				{
					workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input received");
					String type = object.optString("type");
					if (StringUtil.isBlankOrNull(type))
					{
						workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : has no type attribute");
					}
					else
					{
						// "intent" hands the credentials to another app, "url" posts them as a
						// form; any other type is ignored.
						if (type.equals("intent"))
						{
							WorkbenchView.startCredentialsIntent(workbenchView, object);
						}
						else
						{
							if (type.equals("url"))
							{
								WorkbenchView.postCredentials(workbenchView, object);
							}
						}
					}
				}
			}
		
			catch (Exception exception)
			{
				workbenchView.logger.error(exception);
			}
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : end");
		
		}
	
		@android.webkit.JavascriptInterface
		public final void checkForUpdates(){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : checkForUpdates");
			// Empty data arrives at the page as null; disabled updates answer at once with
			// noUpdatesAvailable.
			workbenchView.raiseWorkbenchEvent("checkingForUpdates", "");
			if (CryptoUtil.isUpdateDisabled())
			{
				workbenchView.logger.debug("Updates are disabled");
				workbenchView.raiseWorkbenchEvent("noUpdatesAvailable", "");
			} else
			if (workbenchView.clientService.hasPendingUpdates())
			{
				workbenchView.logger.debug("WorkbenchView : checkForUpdates() : Some updates are pending for client. requires downloading update.xml to check for updates.");
				workbenchView.clientService.downloadUpdateInfo();
			} else
			{
				workbenchView.logger.debug("WorkbenchView : checkForUpdates() : Nothing has changed since last update.[UpdateInfo] : Raising no updates available.");
				workbenchView.noUpdatesAvailable();
			}
		}

		@android.webkit.JavascriptInterface
		public final void setUserAuthParam(String passcode){
			workbenchView.clientService.setUserAuthParam(passcode);
		}
	
		@android.webkit.JavascriptInterface
		public final String collectOfflineAccessCode(){
			boolean flag;
			// The page receives "true" only when offline mode, the access code option and the
			// client's need all hold.
			if (CryptoUtil.isOfflineModeEnabled() && CryptoUtil.isOfflineAccessCodeEnabled() && workbenchView.clientService.needsOfflineAccessCode())
				flag = true;
			else
				flag = false;
			return Boolean.toString(flag);
		}

		@android.webkit.JavascriptInterface
		public final void setOfflineAccessCode(String passcode){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : setOfflineAccessCode");
			workbenchView.raiseWorkbenchEvent("startingUpdate", "");
			workbenchView.clientService.setOfflineAccessCode(passcode);
		}
	
		@android.webkit.JavascriptInterface
		public final String validateOfflineAccessCode(String passcode){
			String msg = "";
			try
			{
				// Any exception means the code is invalid; the page gets "true" or "false" as
				// text.
				workbenchView.clientService.validateOfflineAccessCode(passcode);
				msg = "true";
			}
			catch (Exception exception)
			{
				workbenchView.logger.error("WorkbenchView : validateOfflineAccessCode() : offline passcode validatiion failed %s", exception);
				msg = "false";
			}
			return msg;
		
		}
	
		@android.webkit.JavascriptInterface
		public final boolean verifyOfflineAuthParams(){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : begin");
			boolean flag = false;
			try
			{
				// An exception counts as failed verification.
				flag = workbenchView.clientService.verifyOfflineAuthParams();
			
			}
			catch (Exception exception)
			{
				workbenchView.logger.error("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : exception %s", exception);
				flag = false;
			}
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : end");
			return flag;
		}
	
		@android.webkit.JavascriptInterface
		public final void verifyOfflineAccessCode(String passcode){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAccessCode ");
			workbenchView.clientService.verifyOfflineAccessCode(passcode);
		}

		@android.webkit.JavascriptInterface
		public final void performUpdates(String updates){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : performUpdates : %s", updates);
			workbenchView.raiseWorkbenchEvent("startingUpdate", "");
			// clearWebViewCache(false) keeps the disk cache; it is cleared before the update
			// starts, for the signed-in user.
			if (CryptoUtil.getBooleanProperty("clearCache.onComponentUpdate", false))
			{
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...");
				workbenchView.clearWebViewCache(false);
				workbenchView.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...done");
			}
			workbenchView.updateManager.performUpdates(updates, workbenchView.clientService.getCuemeDmUser());

		}

		@android.webkit.JavascriptInterface
		public final void restartPlatform(){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : begin");
			// Finishing the host activity ends the container.
			workbenchView.hostActivity.getActivity().finish();
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : end");
		}
	
		@android.webkit.JavascriptInterface
		public final void sendCuemeBroadcast(String data, String target){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : begin");
			// Built in the shape processCuemeContainerEvent reads, so the broadcast reaches every
			// running application.
			JSONObject object = new JSONObject();
			JSONUtils.addValue(object, "eventName", "cuemeBroadcast", workbenchView.logger);
			JSONUtils.addValue(object, "data", data, workbenchView.logger);
			JSONUtils.addValue(object, "target", target, workbenchView.logger);
			workbenchView.processCuemeContainerEvent(null, object);
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : end");
		}
	
		@android.webkit.JavascriptInterface
		public final void exit(){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : exit() : begin");
			workbenchView.hostActivity.runOnUiThread(new ExitRunnable(this));
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : exit() : end");
		
		}
	
		@android.webkit.JavascriptInterface
		public final void showLoginPage(){
			workbenchView.showPage(WorkbenchView.LOGIN_PAGE);
		}
	
		@android.webkit.JavascriptInterface
		public final void reconnect()
		{
			// Runs on a new thread so the bridge thread is not held up.
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : Reconnect request from user");
			(new Thread(new SyncRunnable(this))).start();
		}
	
		@android.webkit.JavascriptInterface
		public final void logout()
		{
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : logout request from user");
			(new Thread(new LogoutRunnable(this))).start();
		}
	
		@android.webkit.JavascriptInterface
		public final String getCuemeDmUser()
		{
			String userId = workbenchView.clientService.getCuemeDmUser();
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : getCuemeDmUser :: %s", userId);
			return userId;
		}
	
		@android.webkit.JavascriptInterface
		public final void setAllowedOrientations(String jsonOrientationString)
		{
			workbenchView.hostActivity.setOrientations(jsonOrientationString);
		}
	
	
		@android.webkit.JavascriptInterface
		public final void authenticate(String url, String jsonEventsString)
		{
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : authenticate");
			// The two-argument form is the three-argument one without user parameters.
			authenticate(url, jsonEventsString, null);
		}
	
	
		@android.webkit.JavascriptInterface
		public final void authenticate(String url, String jsonEventsString, String authUserParams){
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : authenticate");
			(new Thread(new JsonEventRunnable(this, authUserParams, url, jsonEventsString))).start();
		}
	
		@android.webkit.JavascriptInterface
		public final void launchApplication(String appName, String launchJson)
		{
			boolean flag = false;
		
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : launchApplication() :  begin : appName=%s, launchParams=%s", appName, launchJson);
		
			// stop the splash before the application is launched, if so configured
			boolean stopOnAppLaunch = PropertyReader.getBooleanProperty("container.splash.stopOnAppLaunch", true);
			if (workbenchView.splashEnabled && stopOnAppLaunch && workbenchView.splashPlaying)
			{
				Runnable runnable = new LaunchStopSplashRunnable(this);
				Application.getContext().runOnUiThread(runnable);
			}
			{
	            boolean launchInBackground = false;
	            // launchInBackground is read only when launchJson is JSON; otherwise the launch is
	            // in front.
	            if(JSONUtils.isJSON(launchJson)){
	              JSONObject params = JSONUtils.getJsonObject(launchJson, workbenchView.logger);
	              if(params != null){
	                launchInBackground = params.optBoolean("launchInBackground", false);
	              }
	            }
			
				// A repeated call for the application being launched is ignored.
				if (StringUtil.equals(mLaunchAppName_, appName))
				{
					workbenchView.logger.debug("WorkbenchJavaScriptInterface : launchApplication() : application=%s is already being launched. Do nothing here.", appName);
				} else
				if (workbenchView.isApplicationRunning(appName))
				{
					// A running application comes to the front unless launchInBackground is set,
					// in which case nothing happens.
					if(!launchInBackground)
		              {

			              workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...", appName);
			              //already running. lets bring it to foreground
			              workbenchView.bringRunningApplicationForeground(appName);
			              workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...done", appName);
		              }
				} else
				{
					// Set before the launch so a repeat call during it hits the check above.
					mLaunchAppName_ = appName;
				
					try
	                {
	                    workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...", appName);
	                    // The launch runs on the JavaScript bridge thread.
	                    flag = workbenchView.doLaunchApplication(appName, launchJson, null);
	                    workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...done", appName);
	                    //raise event to container to say app has been launched.
	                    JSONObject stateJson_ = new JSONObject();
	                    stateJson_.putOpt("state", "launched");
	                    stateJson_.putOpt("applicationName", appName);
	                    workbenchView.onApplicationStateChange(appName, stateJson_);
	                    workbenchView.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s raisied workbench.onApplicationStateChange callback with launch status.", appName);
	                }
	                catch (LaunchApplicationException ex)
	                {
	                    workbenchView.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception %s", appName, ex);
	                    workbenchView.setErrorMsg(ex.toJson());
	                    workbenchView.handleError();
	                    // Raised when a component definition was missing from the database.
	                    if(ex.isApplicationRestartRequired()){
	                        workbenchView.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...failed. It is suggested to restart the application and re-try. errorDetails : %s", appName, ex);
	                        workbenchView.displayDialog("Application download was not complete. Please restart the application.");
	                    }

	                }
	                catch (Exception ex)
	                {
	                    workbenchView.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception#1 %s", appName, ex);
	                    // Any other exception, JSON errors from the state object included, is
	                    // reported as a launch failure.
	                    LaunchApplicationException errorDetails = new LaunchApplicationException(IHttpResponse.LAUNCH_FAILED.intValue(), ex.getMessage(), ex.toString());
	                    workbenchView.setErrorMsg(errorDetails.toJson());
	                    workbenchView.handleError();
                    
	                }
					finally
					{
					
						// Success clears the name on a new thread via PostLaunchRunnable; failure
						// clears it at once so a retry is allowed.
						if (flag)
						{
							Thread thread = new Thread(new PostLaunchRunnable(this));
							thread.start();
						} else
						{
							mLaunchAppName_ = null;
						}
					}
	
				}
			}
		
		}

	
		@android.webkit.JavascriptInterface
		public final String getDeregisteredLoggedInUserId(){
			return workbenchView.deregisteredLoggedInUserId;
		}
	
		@android.webkit.JavascriptInterface
		public final String isOnline()
		{
			workbenchView.logger.debug("WorkbenchJavaScriptInterface : isOnline :: %s", !workbenchView.clientService.isOffline());
			return String.valueOf(!workbenchView.clientService.isOffline());
		}
	
		@android.webkit.JavascriptInterface
		public final void deregister(String offlineAccess)
		{
			// Only the exact text "yes" keeps offline access.
			if (StringUtil.equals(offlineAccess, "yes"))
			{
				workbenchView.clientService.deregisterWithOfflineAccess();
				return;
			} else
			{
				workbenchView.clientService.deregister();
				return;
			}
		}
	
		@android.webkit.JavascriptInterface
		public final String getApplications()
		{
			JSONArray jsonarray = workbenchView.getApplicationsForUser();
		
			// An empty list returns null rather than "[]".
			if (JSONUtils.isNotEmpty(jsonarray)){
				return jsonarray.toString();
			}
			else
				return null;			
		
		
		}
	
		@android.webkit.JavascriptInterface
		public final String getActiveApplications(){
			String s = null;
			workbenchView.logger.debug("WorkbenchView :  getActiveApplications() :  begin");
		    try {
		        // Null when no application is running; otherwise a JSON array of names in launch
		        // order.
		        if(workbenchView.activeApplications != null){
		      JSONArray activeApps = new JSONArray(workbenchView.activeApplications.toArray());
		      if(JSONUtils.isNotEmpty(activeApps)){
		            s = activeApps.toString();
		          }
		      return s;
		        }
		    } catch (JSONException e) {
		        workbenchView.logger.debug("WorkbenchView :  getActiveApplications() :  exception %s ",e);
		    }
		    workbenchView.logger.debug("WorkbenchView :  getActiveApplications() :  end");
	    
		    return s;
		}
	
		@android.webkit.JavascriptInterface
		public final void exitApplication(String appName)
		{
		
			workbenchView.logger.debug("WorkbenchView :  exitApplication() :  begin :  appName=%s", appName);
			// Exits through the application's ContainerServices; an unknown name does nothing, and
			// an exception is only logged.
			if(workbenchView.containerServicesMap != null && workbenchView.containerServicesMap.size() > 0){
				Object obj = workbenchView.containerServicesMap.get(appName);
				ContainerServices containerServices = (ContainerServices)obj;
				if(containerServices != null){
					try{
						workbenchView.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...", appName);
						containerServices.exitApplication();
						workbenchView.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...done", appName);
					}
					catch (Exception ex1)
					{
						workbenchView.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...exception %s", appName, ex1);
					}
				}
			}
		}
	
		@android.webkit.JavascriptInterface
		public final void exitAllApplications(){
			workbenchView.logger.debug("WorkbenchView :  exitAllApplications() :  begin ");
			workbenchView.exitAllApplications();
			workbenchView.logger.debug("WorkbenchView :  exitApplication() :  end ");
		}
	
		@android.webkit.JavascriptInterface
		public final String getWBNotifications(String jsonTimeStampString, boolean createJsonObj){
			JSONArray array = null;
			JSONArray containerNotifications = null;
			String jsonString = "[]";
		
			try{
			// Workbench notifications are merged with the container's; with none or on failure the
			// page gets "[]".
			array    = workbenchView.clientService.getNotifications("WorkbenchApplication", jsonTimeStampString, createJsonObj);
			containerNotifications = workbenchView.clientService.getContainerNotifications();
		
			if(array != null){
				containerNotifications = JSONUtils.addAll(array, containerNotifications, workbenchView.logger);
			}
		
			if(containerNotifications != null){
				jsonString = containerNotifications.toString();
			}
		
			}catch(Exception ex){
				workbenchView.logger.error(ex);
			}
		
		
			return jsonString;
		}
	
		@android.webkit.JavascriptInterface
		public final void updateNotificationStatus(String notificationData){
		
			try{
				workbenchView.logger.debug("WorkbenchView: updateNotificationStatus : %s",notificationData);
				workbenchView.clientService.updateNotificationStatus("WorkbenchApplication",notificationData);
			
			}catch(Exception ex){
				workbenchView.logger.error(ex);
			}
		
		}
	
		@android.webkit.JavascriptInterface
		public final void clearData(){
			workbenchView.logger.debug("clear data begin");
			// Cache and cookies are cleared on the calling thread before the background thread
			// removes the files.
			WorkbenchView.clearWebViewData(workbenchView);
			(new Thread(new ClearDataRunnable(this))).start();
		}

	}

	public static class SwipeJavaScriptInterface
	{
		private WorkbenchView workbenchView;
	
		SwipeJavaScriptInterface(WorkbenchView workbenchview)
		{
			workbenchView = workbenchview;
		}
	
		@android.webkit.JavascriptInterface
		public void openApplication(String packageId)
		{
			workbenchView.logger.debug("openApplication called %s", packageId);
			JSONArray array = workbenchView.getPausedAppNames();
			// An application not paused goes through launchApplication with empty parameters,
			// which also brings the front application forward; a paused one is shown and its
			// components resumed.
			boolean notPaused = WorkbenchView.isNotPaused(workbenchView, packageId, array);
			if (notPaused)
			{
				workbenchView.workbenchJsInterface.launchApplication(packageId, "");
			} else
			{
				Application.showAppActivity(packageId, workbenchView.parentActivity, false);
				workbenchView.resumeApplication(packageId);
			}
			// The switcher closes in both cases.
			workbenchView.appSwitcherDialog.dismiss();
		}
	}
}
