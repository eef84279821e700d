/*
 * Drives the workbench through the JavaScript interface object it registers for its page, on a
 * fresh TestContainer for each test with one app, Demo, installed (start page index.html,
 * component class RecordingComponent). Each test calls interface methods as the page would and
 * then checks effects seen from outside: the workbench view's children, the last script sent to
 * the page, the calls and IM events recorded by the RecordingComponent instances, the activity's
 * orientation and finishing state, started intents and user files. RecordingComponent.created is
 * static and shared, so it is emptied first, and the newest entry is read as the component of the
 * latest launch.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.TestContainer;
import com.cydara.mmi.util.PathUtils;
import com.cydara.test.RecordingComponent;
import com.cydara.test.TestApp;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The workbench page's calls, played through the interface objects the workbench registers. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchViewTest {
    private TestContainer container;
    private WorkbenchView.WorkbenchJavaScriptInterface workbench;

    @Before
    public void start() throws Exception {
        // The list is static and outlives each test, so it is cleared before starting; otherwise
        // launchDemo could return a component left over from an earlier test.
        RecordingComponent.created.clear();
        container = TestContainer.start();
        workbench = (WorkbenchView.WorkbenchJavaScriptInterface) container.workbench();
        // Demo gets a single file, index.html, which is also its start page; tests that need a
        // second app install Other the same way.
        container.install("Demo", "index.html", Collections.singletonMap("index.html", "<p>demo</p>"),
                RecordingComponent.class.getName());
    }

    /**
     * Launches Demo with an empty JSON options object and returns the last RecordingComponent
     * created, which is this launch's component as long as nothing else creates one in between.
     */
    private RecordingComponent launchDemo() {
        workbench.launchApplication("Demo", "{}");
        return RecordingComponent.created.get(RecordingComponent.created.size() - 1);
    }

    @Test
    public void startShowsTheLoginPageUnderTheSplash() {
        ViewGroup root = (ViewGroup) container.activity.findViewById(android.R.id.content);
        // The workbench view is the content root's first child; its two children at start are the
        // page and the splash, and stopSplash leaves one.
        ViewGroup workbenchView = (ViewGroup) root.getChildAt(0);
        assertEquals(2, workbenchView.getChildCount());
        // Right after start the last script given to the page is the login page's resource
        // address.
        assertEquals("resource://WorkbenchApplication/login.html", container.lastScript());

        workbench.stopSplash();
        // The child count is read only after TestContainer.idle, so the splash change has been
        // processed before it is checked.
        TestContainer.idle();
        assertEquals(1, workbenchView.getChildCount());
        workbench.startSplash();
        TestContainer.idle();
        assertEquals(2, workbenchView.getChildCount());
    }

    @Test
    public void launchCreatesTheComponentsAndStartsXhtml() throws Exception {
        RecordingComponent component = launchDemo();
        assertEquals("[init, setIMHandler, setBase resource://Demo/, imReady]", component.calls.toString());
        assertNotNull(component.config.get("appContext"));
        assertEquals("Demo", component.im.getAppContext());
        // The first event the component receives is start, carrying the app's start page as its
        // data.
        IMEvent start = component.events.get(0);
        assertEquals("start", start.getTypeStr());
        assertEquals("index.html", start.getData());
        assertTrue(container.lastScript().contains("\"state\":\"launched\""));
        assertEquals("[\"Demo\"]", workbench.getActiveApplications());
        assertEquals("Demo", new JSONArray(workbench.getApplications()).getJSONObject(0).getString("name"));

        // An app that is not installed gives an error script with code 127 rather than an
        // exception; an empty options string is accepted as well as "{}".
        workbench.launchApplication("Nope", "");
        String script = container.lastScript();
        assertTrue(script, script.contains("\"error\"") && script.contains("\"code\":127"));
    }

    @Test
    public void exitApplicationAndExitAll() throws Exception {
        RecordingComponent component = launchDemo();
        workbench.exitApplication("Demo");
        TestContainer.idle();
        assertTrue(component.calls.contains("unInit"));
        // With no app running, getActiveApplications returns null, not an empty array.
        assertNull(workbench.getActiveApplications());
        assertTrue(container.lastScript().contains("\"state\":\"exited\""));

        container.install("Other", "index.html", Collections.singletonMap("index.html", "<p>other</p>"),
                RecordingComponent.class.getName());
        // Demo is launched again after its exit, so launchDemo returns a new RecordingComponent;
        // with Other, two apps are then active.
        launchDemo();
        workbench.launchApplication("Other", "");
        assertEquals(2, new JSONArray(workbench.getActiveApplications()).length());
        workbench.exitAllApplications();
        assertNull(workbench.getActiveApplications());
    }

    @Test
    public void appSwitcherResumesAPausedAppAndLaunchesANewOne() throws Exception {
        RecordingComponent demo = launchDemo();
        // Raising showWorkbench from Demo's IM puts Demo in the background; the callback arrives
        // on another thread, so the loop polls every 20 ms for up to 5 seconds.
        demo.im.addEvent("x-html", "showWorkbench", null, null);
        long end = System.currentTimeMillis() + 5000;
        while (!demo.calls.contains("onApplicationBackground") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(demo.calls.contains("onApplicationBackground"));

        // The menu key opens the app switcher dialog; its WebView is taken from the latest dialog
        // and the swipe interface object read from it.
        container.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        WebView switcher = TestApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, page -> true);
        WorkbenchView.SwipeJavaScriptInterface swipe =
                (WorkbenchView.SwipeJavaScriptInterface) shadowOf(switcher).getJavascriptInterface("swipe");
        // Opening an app that is paused brings it back to the foreground; opening Other, installed
        // but not running, launches it, so both appear in launch order.
        swipe.openApplication("Demo");
        assertTrue(demo.calls.contains("onApplicationForeground"));

        container.install("Other", "index.html", Collections.singletonMap("index.html", "<p>other</p>"),
                RecordingComponent.class.getName());
        swipe.openApplication("Other");
        assertEquals("[\"Demo\",\"Other\"]", workbench.getActiveApplications());
    }

    @Test
    public void allowedOrientations() {
        // A single landscape entry maps to sensor landscape, while allowing both portrait and
        // landscape maps to the full sensor.
        workbench.setAllowedOrientations("[\"landscape\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, container.activity.getRequestedOrientation());
        workbench.setAllowedOrientations("[\"portrait\",\"landscape\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, container.activity.getRequestedOrientation());
    }

    @Test
    public void exitAndRestartFinishTheHost() {
        // exit needs an idle before the activity is finishing, while restartPlatform, run on a
        // second container, finishes its activity at once.
        workbench.exit();
        TestContainer.idle();
        assertTrue(container.activity.isFinishing());

        TestContainer second = TestContainer.start();
        ((WorkbenchView.WorkbenchJavaScriptInterface) second.workbench()).restartPlatform();
        assertTrue(second.activity.isFinishing());
    }

    @Test
    public void broadcastReachesTheRunningApplications() throws Exception {
        RecordingComponent demo = launchDemo();
        // The SCXML gives Demo's IM a transition on cuemeBroadcast that copies the event's target
        // and data and sends them to x-html as broadcastReceived, so the broadcast becomes visible
        // as an event at the component.
        demo.im.processState("<scxml xmlns='http://www.w3.org/2005/07/scxml' version='1.0' initialstate='s'>"
                + "<datamodel><data id='target'/><data id='data'/></datamodel><state id='s'>"
                + "<transition event='cuemeBroadcast'><assign name='target' expr='_eventdata.target'/>"
                + "<assign name='data' expr='_eventdata.data'/><send targettype=\"'im'\" target=\"'x-html'\""
                + " event=\"'broadcastReceived'\" namelist='target data'/></transition></state></scxml>");
        workbench.sendCuemeBroadcast("hello", "inbox");
        // Index 1 is awaited because event 0 is the start event from the launch.
        IMEvent event = demo.awaitEvent(1);
        assertEquals("broadcastReceived", event.getTypeStr());
        assertEquals("inbox", event.getTarget());
        assertEquals("hello", event.getData());
    }

    @Test
    public void credentialsGoToAnotherAppOrAUrl() {
        // With type intent, the JSON's action, package and extras are put on an Intent and started
        // as an activity.
        workbench.propagateCredentials("{\"type\":\"intent\",\"action\":\"com.example.SIGN_IN\","
                + "\"package\":\"com.example.other\",\"extras\":{\"user\":\"alice\"}}");
        Intent intent = shadowOf(container.activity).getNextStartedActivity();
        assertEquals("com.example.SIGN_IN", intent.getAction());
        assertEquals("com.example.other", intent.getPackage());
        assertEquals("alice", intent.getStringExtra("user"));

        // With type url, the workbench page is loaded with a form posting to the URL, each param a
        // value attribute; the single quote in a value is written as &#39; so it cannot end the
        // quoted attribute.
        workbench.propagateCredentials("{\"type\":\"url\",\"url\":\"https://sso.example/in\","
                + "\"params\":{\"user\":\"alice\",\"otp\":\"9'1\"}}");
        TestContainer.idle();
        String page = shadowOf(container.workbenchWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("action='https://sso.example/in'") && page.contains("value='alice'")
                && page.contains("value='9&#39;1'"));
    }

    @Test
    public void clearDataRemovesTheUsersFiles() throws Exception {
        // The file sits in a Demo folder under the user base path, so clearing data must reach
        // into app folders.
        File userFile = new File(PathUtils.getUserBasePath(), "Demo/note.txt");
        userFile.getParentFile().mkdirs();
        assertTrue(userFile.createNewFile());
        workbench.clearData();
        // Deletion happens off the calling thread, so the test polls for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (userFile.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(userFile.exists());
        // The dataCleared script may come after the file is gone, so a short pause precedes that
        // check.
        Thread.sleep(100);
        assertTrue(container.lastScript().contains("\"dataCleared\""));
    }
}
