package com.cydara.test;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.mmi.browser.view.CuemeWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * An app installed and launched in the started program from a page and an SCXML document the
 * test gives; the test plays the page through its CuemeWebView's bridge.
 */
public final class TestApp {
    public final TestContainer container;
    public final WebView webView;
    public final CuemeWebView.Bridge page;

    private TestApp(TestContainer container, WebView webView) {
        this.container = container;
        this.webView = webView;
        // The page's bridge is the object registered under "cuemeBridge".
        this.page = (CuemeWebView.Bridge) shadowOf(webView).getJavascriptInterface("cuemeBridge");
    }

    /**
     * An SCXML document of one state whose transitions each send an event to a component: routes
     * are (event, component, event to send, target expression, data expression).
     */
    public static String scxml(String... routes) {
        StringBuilder doc = new StringBuilder("<scxml xmlns='http://www.w3.org/2005/07/scxml' version='1.0'"
                + " initialstate='s'><datamodel><data id='target'/><data id='data'/></datamodel><state id='s'>");
        // Routes come in groups of five. A count not divisible by five throws on the last group.
        // Values are inserted unescaped, so an expression must not contain a double quote. For
        // example, ("go", "x", "show", "'a'", "'b'") sends "show" to x on "go", with target 'a'
        // and data 'b'.
        for (int i = 0; i < routes.length; i += 5) {
            doc.append("<transition event='").append(routes[i]).append("'><assign name='target' expr=\"")
                    .append(routes[i + 3]).append("\"/><assign name='data' expr=\"").append(routes[i + 4])
                    .append("\"/><send targettype=\"'im'\" target=\"'").append(routes[i + 1]).append("'\" event=\"'")
                    .append(routes[i + 2]).append("'\" namelist='target data'/></transition>");
        }
        return doc.append("</state></scxml>").toString();
    }

    /**
     * Installs the app (index.html and the document as app.scxml, which loads index.html when it
     * starts) with x-html and the given components, and launches it.
     */
    public static TestApp launch(String document, String... componentClasses) throws Exception {
        return launch(document, null, componentClasses);
    }

    /** As above, the components given the additional information (addlInfo). */
    public static TestApp launch(String document, org.json.JSONObject addlInfo, String... componentClasses) throws Exception {
        TestContainer container = TestContainer.start();
        Map<String, String> files = new HashMap<>();
        files.put("index.html", "<html><body><input id='name'></body></html>");
        // The entry action is spliced in by replacing the exact opening tag that scxml() writes. A
        // document without "<state id='s'>" never starts the page.
        files.put("app.scxml", document.replace("<state id='s'>", "<state id='s'><onentry><assign name='data'"
                + " expr=\"'index.html'\"/><send targettype=\"'im'\" target=\"'x-html'\" event=\"'start'\""
                + " namelist='data'/></onentry>"));
        String[] classes = new String[componentClasses.length + 1];
        // BrowserViewComponent always comes first, followed by the caller's components in their
        // given order.
        classes[0] = "com.cydara.mmi.browser.view.BrowserViewComponent";
        System.arraycopy(componentClasses, 0, classes, 1, componentClasses.length);
        container.install("Demo", "app.scxml", files, addlInfo, classes);
        Object workbench = container.workbench();
        java.lang.reflect.Method launch = workbench.getClass().getMethod("launchApplication", String.class, String.class);
        launch.setAccessible(true);
        // "{}" passes an empty JSON object as the launch argument.
        launch.invoke(workbench, "Demo", "{}");
        // Picks the WebView that carries the bridge, since the window may hold other WebViews.
        TestApp app = new TestApp(container, find(container.activity.getWindow().getDecorView(), WebView.class,
                page -> shadowOf(page).getJavascriptInterface("cuemeBridge") != null));
        // Fails the test if the page has not loaded by the end of TestContainer.await's wait.
        if (!TestContainer.await(() -> "resource://Demo/index.html".equals(shadowOf(app.webView).getLastLoadedUrl()))) {
            throw new AssertionError("the app's page did not load");
        }
        // Robolectric's WebView does not call its client, so the page's finish is signalled here.
        shadowOf(app.webView).getWebViewClient().onPageFinished(app.webView, "resource://Demo/index.html");
        return app;
    }

    /** The running app's IM (the workbench keeps it). */
    public static com.cydara.cueme.im.IM im() throws Exception {
        java.lang.reflect.Field field = com.cydara.cueme.launcher.LauncherActivity.class.getDeclaredField("workbenchView");
        field.setAccessible(true);
        Object workbench = field.get(com.cydara.mmi.gui.Application.getContext());
        java.lang.reflect.Field ims = workbench.getClass().getDeclaredField("applicationIMs");
        ims.setAccessible(true);
        // Null if no IM is kept under "Demo".
        return (com.cydara.cueme.im.IM) ((Map<?, ?>) ims.get(workbench)).get("Demo");
    }

    /** The running app's component of that class. */
    public static <T> T component(Class<T> type) throws Exception {
        for (Object component : im().getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        // Null when no component matches.
        return null;
    }

    /** The first text view in the view tree. */
    public static android.widget.TextView findText(View view) {
        return find(view, android.widget.TextView.class, text -> true);
    }

    /** A WebView shown on the host that last loaded the URL, or null. */
    public static WebView findPageLoading(android.app.Activity host, String url) {
        return find(host.getWindow().getDecorView(), WebView.class, page -> url.equals(shadowOf(page).getLastLoadedUrl()));
    }

    /** The first view of the type in the tree that the test accepts, or null. */
    public static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<? super T> which) {
        // Depth-first, each parent before its children; the first match in that order wins.
        if (type.isInstance(view) && which.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the page got a script that holds the text. */
    public boolean awaitScript(String text) throws InterruptedException {
        return TestContainer.await(() -> TestContainer.loaded(webView, text));
    }
}
