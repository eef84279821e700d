/*
 * Each test launches the Demo app with a route table built from forward and answer pairs, raises
 * events through the page bridge, and waits for the JavaScript or page loads that x-html then
 * sends to a WebView. The tests check routing, fields, device details, help, the workbench, keys
 * and orientation, child windows, views, cookies and DOM listeners. Lifecycle is covered by a
 * background trip and an activity recreate. Some checks read process-wide state, such as
 * Application.getCurrentAppName and the component instance found by TestApp.component.
 */
package com.cydara.mmi.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.test.TestApp;

import java.net.CookieHandler;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * x-html in a launched app: the test plays the page through its bridge; an SCXML document routes
 * the page's events to x-html and x-html's answers back to page functions (execute).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserViewComponentTest {
    /** Route: an event from the page to an x-html event, target and data passed on. */
    private static String[] forward(String event, String xhtmlEvent) {
        // Five strings: the page event, the x-html component, the x-html event, and the target and
        // data passed on from the event data; for example forward("ping", "execute") turns a page
        // ping into x-html execute.
        return new String[] {event, "x-html", xhtmlEvent, "_eventdata.target", "_eventdata.data"};
    }

    /** Route: an answer of x-html to the page function named. */
    private static String[] answer(String event, String function) {
        // The function name is wrapped in single quotes so that SCXML evaluates it as a string;
        // answer("getFieldResponse", "onField") calls onField with the answer's data.
        return new String[] {event, "x-html", "execute", "'" + function + "'", "_eventdata.data"};
    }

    private static TestApp launch(String[]... routes) throws Exception {
        return TestApp.launch(scxml(routes));
    }

    /**
     * Flattens the routes, in order, into one array for TestApp.scxml.
     */
    private static String scxml(String[]... routes) {
        java.util.List<String> all = new java.util.ArrayList<>();
        for (String[] route : routes) {
            all.addAll(java.util.Arrays.asList(route));
        }
        return TestApp.scxml(all.toArray(new String[0]));
    }

    @Test
    public void pageEventIsRoutedByTheDocumentAndTheResultReachesThePage() throws Exception {
        TestApp app = launch(forward("ping", "execute"), forward("go", "start"));
        // Waits for the page's init call, so that events are raised only after the page has come
        // up.
        assertTrue(app.awaitScript("cueme.internal.init("));
        // The target onPong becomes the function name and hello its argument, giving
        // javascript:onPong('hello').
        app.page.raiseEvent("ping", "onPong", "hello");
        assertTrue(app.awaitScript("javascript:onPong('hello')"));

        app.page.raiseEvent("go", null, "second.html");
        assertTrue(app.awaitScript("resource://Demo/second.html"));

        // Writes a second document whose state, on entry, assigns target and data and sends
        // execute to x-html itself, so processing it runs onMemo('ran') without any page event;
        // the edit depends on the base document containing <state id='s'>.
        FileUtils.writeToFile(PathUtils.getResourcePath() + "/Demo/memo.scxml", TestApp.scxml().replace("<state id='s'>",
                "<state id='s'><onentry><assign name='target' expr=\"'onMemo'\"/><assign name='data' expr=\"'ran'\"/>"
                + "<send targettype=\"'im'\" target=\"'x-html'\" event=\"'execute'\" namelist='target data'/></onentry>"),
                CuemeLogger.getLogger("test"));
        app.page.processSCXML("memo.scxml", null);
        assertTrue(app.awaitScript("javascript:onMemo('ran')"));
    }

    @Test
    public void getFieldAndSetField() throws Exception {
        TestApp app = launch(forward("askField", "getField"), answer("getFieldResponse", "onField"),
                forward("putField", "setField"));
        app.page.raiseEvent("askField", "name", null);
        assertTrue(app.awaitScript("cueme.internal.getField(\"name\",\"name\")"));
        // The page answers the getField request through the bridge, and that answer is routed
        // through getFieldResponse to onField.
        app.page.fieldValue("name", "Bob");
        assertTrue(app.awaitScript("javascript:onField('Bob')"));

        app.page.raiseEvent("putField", "name", "Ann");
        assertTrue(app.awaitScript("cueme.internal.setField(\"name\",\"Ann\")"));
    }

    @Test
    public void deviceDetails() throws Exception {
        // The device id, the phone permission and the line number are all set before launch, so
        // the answers are dev-42 and 5551234.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("5551234");
        TestApp app = launch(forward("askId", "getDeviceID"), answer("getDeviceIDResponse", "onId"),
                forward("askParam", "getDeviceParam"), answer("getDeviceParamResponse", "onParam"),
                forward("askPhone", "getDevicePhoneNumber"), answer("getDevicePhoneNumberResponse", "onPhone"));
        app.page.raiseEvent("askId", "x", null);
        assertTrue(app.awaitScript("javascript:onId('dev-42')"));
        // The parameter key recorder.encoding is expected to answer THREEGPP.
        app.page.raiseEvent("askParam", "recorder.encoding", null);
        assertTrue(app.awaitScript("javascript:onParam('THREEGPP')"));
        app.page.raiseEvent("askPhone", "x", null);
        assertTrue(app.awaitScript("javascript:onPhone('5551234')"));
    }

    @Test
    public void helpTopicsAndMessage() throws Exception {
        TestApp app = launch(forward("addHelp", "addHelp"), forward("help", "help"), forward("removeHelp", "removeHelp"),
                forward("message", "message"));
        // The help text is served under the dmserver.url property; adding that URL as a topic
        // makes the help dialog show the text.
        TestContainer.serve("files/help.txt", "say hello");
        String helpUrl = PropertyReader.getProperty("dmserver.url") + "/files/help.txt";
        app.page.raiseEvent("addHelp", null, helpUrl);
        app.page.raiseEvent("help", null, null);
        assertTrue(TestContainer.await(() -> ShadowDialog.getLatestDialog() != null));
        TextView text = TestApp.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(text.getText().toString(), text.getText().toString().contains("say hello"));

        ShadowDialog.getLatestDialog().dismiss();
        // Once the topic is removed and a message is added, the help dialog is waited on until it
        // shows and must no longer contain the removed text.
        app.page.raiseEvent("removeHelp", null, helpUrl);
        app.page.raiseEvent("message", null, "saved");
        app.page.raiseEvent("help", null, null);
        assertTrue(TestContainer.await(() -> ShadowDialog.getLatestDialog().isShowing()));
        text = TestApp.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertFalse(text.getText().toString(), text.getText().toString().contains("say hello"));
    }

    @Test
    public void showWorkbenchAndLogoutReachTheWorkbench() throws Exception {
        TestApp app = launch(forward("home", "showWorkbench"), forward("bye", "logoutWorkbench"));
        // The launched app is Demo; showWorkbench leaves it, so the current app name becomes null.
        assertEquals("Demo", Application.getCurrentAppName());
        app.page.raiseEvent("home", null, null);
        assertTrue(TestContainer.await(() -> Application.getCurrentAppName() == null));

        app.page.raiseEvent("bye", null, null);
        // Logout is checked on the container, where the workbench is expected to run
        // internal_onPreLogout.
        assertTrue(app.container.awaitScript("internal_onPreLogout"));
    }

    @Test
    public void keysOrientationAndUIEvents() throws Exception {
        TestApp app = launch(forward("enable", "enableButton"), answer("keyPressed", "onKey"),
                forward("turn", "setOrientation"), answer("UIEvent", "onUi"));
        // Asking for landscape requests sensor landscape from the activity.
        app.page.raiseEvent("turn", null, "landscape");
        assertTrue(TestContainer.await(() -> app.container.activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        Configuration turned = new Configuration(app.container.activity.getResources().getConfiguration());
        // Landscape and then portrait are fed as configuration changes, and the page has to be
        // told portrait, the last one.
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            turned.orientation = orientation;
            app.container.controller.configurationChange(new Configuration(turned));
        }
        assertTrue(app.awaitScript("cueme.onOrientationChange(\"portrait\")"));
        app.page.raiseUIEvent("menuButton", "pressed");
        assertTrue(app.awaitScript("javascript:onUi('pressed')"));

        // While the WebView has history, back is consumed and calls goBack once; without history,
        // back goes to the page as keyPressed 'back' and the app stays open.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(app.webView).setCanGoBack(true);
        assertTrue(app.container.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        shadowOf(app.webView).setCanGoBack(false);
        assertTrue(app.container.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(app.awaitScript("javascript:onKey('back')"));
        assertEquals("Demo", Application.getCurrentAppName());

        // Once enableButton has been given back, back with history still calls goBack (the second
        // call), but back without history leaves the app; the pause lets the enable take effect
        // before the keys are sent.
        app.page.raiseEvent("enable", null, "back");
        Thread.sleep(200);
        shadowOf(app.webView).setCanGoBack(true);
        app.container.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, shadowOf(app.webView).getGoBackInvocations());
        assertEquals("Demo", Application.getCurrentAppName());
        shadowOf(app.webView).setCanGoBack(false);
        app.container.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(Application.getCurrentAppName());

        // launchApplication is found by reflection on the workbench's class and called with Demo
        // and an empty JSON object, which must load index.html again.
        java.lang.reflect.Method relaunch = app.container.workbench().getClass().getMethod("launchApplication", String.class,
                String.class);
        relaunch.setAccessible(true);
        relaunch.invoke(app.container.workbench(), "Demo", "{}");
        assertTrue(TestContainer.await(() -> TestApp.findPageLoading(app.container.activity, "resource://Demo/index.html") != null));
    }

    @Test
    public void childWindowsOpenShowAndClose() throws Exception {
        TestApp app = launch(forward("open", "openWindow"), answer("windowOpened", "onOpened"),
                answer("openWindowFailed", "onOpenFailed"), forward("show", "showWindow"),
                forward("close", "closeWindow"), answer("windowClosed", "onClosed"));
        // The target _help names the new window and the data help.html is its page; success
        // answers onOpened('Success') and a WebView loads that page.
        app.page.raiseEvent("open", "_help", "help.html");
        assertTrue(app.awaitScript("javascript:onOpened('Success')"));
        assertNotNull(TestApp.findPageLoading(app.container.activity, "resource://Demo/help.html"));

        // _main is brought forward, then _help again, before _help is closed, which answers
        // windowClosed.
        app.page.raiseEvent("show", "_main", null);
        app.page.raiseEvent("show", "_help", null);
        app.page.raiseEvent("close", "_help", null);
        assertTrue(app.awaitScript("javascript:onClosed("));

        // Opening with no page fails, and the answer starts with the exception text for an invalid
        // startup url.
        app.page.raiseEvent("open", "_bad", null);
        assertTrue(app.awaitScript("javascript:onOpenFailed('java.lang.Exception: Invalid startup url"));
    }

    @Test
    public void customViewsAndJsonTargets() throws Exception {
        TestApp app = launch(forward("use", "useView"), answer("usingView", "onUsing"), answer("failToUseView", "onFail"),
                forward("listViews", "getView"), answer("views", "onViews"), forward("json", "useJsonTargetMode"),
                forward("ping", "execute"));
        // With no custom views configured, the view list answers with no arguments and using a
        // view fails with the message shown.
        app.page.raiseEvent("listViews", null, null);
        assertTrue(app.awaitScript("javascript:onViews()"));
        app.page.raiseEvent("use", "fancy", null);
        assertTrue(app.awaitScript("javascript:onFail('Custom Views are not configured.')"));

        // In JSON target mode the target is parsed as JSON: viewId picks the window and target
        // names the function, here onJson in _main.
        app.page.raiseEvent("json", null, "true");
        app.page.raiseEvent("ping", "{\"viewId\":\"_main\",\"target\":\"onJson\"}", "x");
        assertTrue(app.awaitScript("javascript:onJson('x')"));
    }

    @Test
    public void cookiesAndCache() throws Exception {
        TestApp app = launch(forward("sync", "syncWebviewCookies"), answer("syncWebviewCookiesSuccess", "onSynced"),
                forward("add", "addHttpCookies"), answer("addHttpCookiesSuccess", "onAdded"),
                answer("addHttpCookiesFail", "onAddFailed"), forward("clear", "clearCache"),
                answer("clearCacheSuccess", "onCleared"));
        // A cookie set in the WebView cookie manager is copied by sync to the default java.net
        // CookieHandler, and it is read back there for the same URI.
        android.webkit.CookieManager.getInstance().setCookie("https://shop.example/", "session=abc");
        app.page.raiseEvent("sync", null, "https://shop.example/");
        assertTrue(app.awaitScript("javascript:onSynced('success')"));
        assertTrue(CookieHandler.getDefault().get(new URI("https://shop.example/"), new java.util.HashMap<>())
                .toString().contains("session=abc"));

        // Adding cookies expects a JSON object with a url and a cookies array; text that is not
        // JSON answers addHttpCookiesFail with 'Invalid JSON data'.
        app.page.raiseEvent("add", null, "{\"url\":\"https://shop.example/\",\"cookies\":[\"cart=7\"]}");
        assertTrue(app.awaitScript("javascript:onAdded('success')"));
        app.page.raiseEvent("add", null, "not json");
        assertTrue(app.awaitScript("javascript:onAddFailed('Invalid JSON data')"));

        app.page.raiseEvent("clear", null, null);
        assertTrue(app.awaitScript("javascript:onCleared('success')"));
    }

    @Test
    public void domListeners() throws Exception {
        TestApp app = launch(answer("click", "onClicked"), answer("change", "onChanged"));
        // The component is fetched directly because listeners are added by method call, not by a
        // page event.
        BrowserViewComponent component = TestApp.component(BrowserViewComponent.class);
        // click, focus, blur and change each return true and push an addListener call to the page;
        // hover returns false.
        for (String type : new String[] {"click", "focus", "blur", "change"}) {
            assertTrue(component.addEventListener("name", type));
            assertTrue(app.awaitScript("cueme.internal.addListener(\"" + type + "\",\"name\")"));
        }
        assertFalse(component.addEventListener("name", "hover"));
        app.page.domEvent("click", "name", "1");
        assertTrue(app.awaitScript("javascript:onClicked('1')"));

        // After click is removed, a change event is awaited first, so a stray click would already
        // have reached the page by the time its absence is asserted.
        assertTrue(component.removeEventListener("name", "click"));
        assertTrue(app.awaitScript("cueme.internal.removeListener(\"click\",\"name\")"));
        app.page.domEvent("click", "name", "2");
        app.page.domEvent("change", "name", "Ann");
        assertTrue(app.awaitScript("javascript:onChanged('Ann')"));
        assertFalse(TestContainer.loaded(app.webView, "onClicked('2')"));
    }

    @Test
    public void aTripToTheBackgroundLeavesTheAppAndARecreatedActivityRunsItsDocumentAgain() throws Exception {
        // Builds a two-state document: the first state routes open, and an event next moves to
        // state later, whose body is cut from a second document after its <state id='s'>; the
        // splice depends on the base ending in </state></scxml>.
        String later = scxml(forward("ping", "execute"), forward("show", "showWindow"));
        TestApp app = TestApp.launch(scxml(forward("open", "openWindow"), answer("windowOpened", "onOpened"))
                .replace("</state></scxml>", "<transition event='next' target='later'/></state><state id='later'>"
                        + later.substring(later.indexOf("<state id='s'>") + "<state id='s'>".length())));
        app.page.raiseEvent("open", "_side", "side.html");
        assertTrue(app.awaitScript("javascript:onOpened('Success')"));
        BrowserViewComponent component = TestApp.component(BrowserViewComponent.class);
        WebView side = TestApp.findPageLoading(app.container.activity, "resource://Demo/side.html");
        app.page.raiseEvent("next", null, null);
        // ping is routed only in state later, and the target _side.onPong sends execute to onPong
        // in the side window.
        app.page.raiseEvent("ping", "_side.onPong", "before");
        assertTrue(TestContainer.await(() -> TestContainer.loaded(side, "javascript:onPong('before')")));

        // A full background trip without recreation keeps the same component and leaves the side
        // WebView in the window.
        app.container.controller.pause().stop().saveInstanceState(new android.os.Bundle()).restart().start().resume();
        TestContainer.idle();
        assertSame(component, TestApp.component(BrowserViewComponent.class));
        assertNotNull(TestApp.find(app.container.activity.getWindow().getDecorView(), WebView.class, shown -> shown == side));

        // After recreation the side page loads again in the new activity; its bridge is taken from
        // the cuemeBridge interface, and ping still reaching it shows the document is still in
        // state later.
        app.container.controller.recreate();
        assertTrue(TestContainer.await(() -> TestApp.findPageLoading(app.container.controller.get(), "resource://Demo/side.html") != null));
        WebView restored = TestApp.findPageLoading(app.container.controller.get(), "resource://Demo/side.html");
        CuemeWebView.Bridge page = (CuemeWebView.Bridge) shadowOf(restored).getJavascriptInterface("cuemeBridge");
        page.raiseEvent("ping", "_side.onPong", "again");
        assertTrue(TestContainer.await(() -> TestContainer.loaded(restored, "javascript:onPong('again')")));
        // Showing _main brings the main WebView with index.html back into the new activity's
        // window.
        page.raiseEvent("show", "_main", null);
        assertTrue(TestContainer.await(() -> TestApp.find(app.container.controller.get().getWindow().getDecorView(),
                WebView.class, front -> TestContainer.loaded(front, "resource://Demo/index.html")) != null));
    }
}
