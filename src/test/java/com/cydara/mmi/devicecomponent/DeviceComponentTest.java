/*
 * Runs the device component end to end: routes send the five page requests to x-device, except
 * showWorkbench, which goes to x-html, and carry each answer back to the page as a javascript call
 * that the test awaits. Battery and power broadcasts come from send, whose scale of 100 turns a
 * level into a fraction, so 50 arrives as '0.5'. Pausing and resuming the activity and using the
 * workbench drive the foreground and background events. The last test rebuilds a component from
 * saved state.
 */
package com.cydara.mmi.devicecomponent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.util.Base64;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.test.TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** x-device from an app page through the IM; the device's broadcasts are sent by the test. */
@RunWith(RobolectricTestRunner.class)
public class DeviceComponentTest {
    private TestApp app;

    @Before
    public void launch() throws Exception {
        List<String> routes = new ArrayList<>();
        for (String[] event : new String[][] {{"battery", "enableBatteryStatusReporting"}, {"capture", "startScreenCapture"},
                {"memory", "getMemoryDetails"}, {"storage", "getStorageDetails"}, {"home", "showWorkbench"}}) {
            // Each pair holds the short page event and the request it becomes; only showWorkbench
            // is sent to x-html.
            routes.addAll(Arrays.asList(event[0], event[1].equals("showWorkbench") ? "x-html" : "x-device", event[1],
                    "_eventdata.target", "_eventdata.data"));
        }
        for (String answer : new String[] {"batteryStatus", "batteryLow", "batteryOk", "powerConnected", "powerDisconnected",
                "onScreenCaptureComplete", "screenshot", "getMemoryDetailsSuccess", "getStorageDetailsSuccess",
                "containerForeground", "containerBackground", "applicationForeground", "applicationBackground"}) {
            routes.addAll(Arrays.asList(answer, "x-html", "execute", "'" + answer + "'", "_eventdata.data"));
        }
        app = TestApp.launch(TestApp.scxml(routes.toArray(new String[0])), DeviceComponent.class.getName());
    }

    /**
     * Level over the fixed scale of 100 gives the fraction the page sees: 10 gives '0.1' and 80
     * gives '0.8'.
     */
    private static void send(String action, int level) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void batteryReportingOnAndOff() throws Exception {
        app.page.raiseEvent("battery", null, "true");
        // The pause and idle give the enable request time to take effect before the first
        // broadcast.
        Thread.sleep(300);
        TestContainer.idle();
        send(Intent.ACTION_BATTERY_CHANGED, 50);
        assertTrue(app.awaitScript("javascript:batteryStatus('0.5')"));
        send(Intent.ACTION_BATTERY_LOW, 10);
        assertTrue(app.awaitScript("javascript:batteryLow('0.1')"));
        send(Intent.ACTION_BATTERY_OKAY, 80);
        assertTrue(app.awaitScript("javascript:batteryOk('0.8')"));
        send(Intent.ACTION_POWER_CONNECTED, 0);
        assertTrue(app.awaitScript("javascript:powerConnected()"));
        send(Intent.ACTION_POWER_DISCONNECTED, 0);
        assertTrue(app.awaitScript("javascript:powerDisconnected()"));

        // After reporting is switched off, a broadcast at level 40 must leave no batteryStatus(
        // script to be found.
        app.page.raiseEvent("battery", null, "false");
        Thread.sleep(300);
        TestContainer.idle();
        send(Intent.ACTION_BATTERY_CHANGED, 40);
        Thread.sleep(300);
        TestContainer.idle();
        assertFalse(TestContainer.loaded(app.webView, "batteryStatus("));
    }

    @Test
    public void screenCaptureSendsTheJpegOfTheAppsView() throws Exception {
        app.page.raiseEvent("capture", null, null);
        assertTrue(app.awaitScript("javascript:onScreenCaptureComplete()"));
        assertTrue(app.awaitScript("javascript:screenshot('"));
    }

    @Test
    public void memoryAndStorageDetails() throws Exception {
        app.page.raiseEvent("memory", null, null);
        // Only the opening of each JSON answer is checked.
        assertTrue(app.awaitScript("javascript:getMemoryDetailsSuccess({\"totalMemory\":"));
        app.page.raiseEvent("storage", null, null);
        assertTrue(app.awaitScript("javascript:getStorageDetailsSuccess({\"internalStorage\":{\"isMounted\":true"));
    }

    @Test
    public void containerAndApplicationForegroundAndBackground() throws Exception {
        // Pausing and resuming the host activity yields containerBackground, then
        // containerForeground.
        app.container.controller.pause();
        assertTrue(app.awaitScript("javascript:containerBackground()"));
        app.container.controller.resume();
        assertTrue(app.awaitScript("javascript:containerForeground()"));

        // Showing the workbench sends the app to the background; launching "Demo" again through
        // the workbench by reflection brings applicationForeground, and setAccessible lets the
        // call through even when the declaring class is not public.
        app.page.raiseEvent("home", null, null);
        assertTrue(app.awaitScript("javascript:applicationBackground()"));
        Object workbench = app.container.workbench();
        java.lang.reflect.Method launch = workbench.getClass().getMethod("launchApplication", String.class, String.class);
        launch.setAccessible(true);
        launch.invoke(workbench, "Demo", "");
        assertTrue(app.awaitScript("javascript:applicationForeground()"));
    }

    @Test
    public void saveAndRestoreKeepTheReportingFlag() throws Exception {
        app.page.raiseEvent("battery", null, "true");
        Thread.sleep(300);
        // The saved state must carry ReportBatteryStatus as true once reporting is on.
        DeviceComponent component = TestApp.component(DeviceComponent.class);
        JSONObject state = component.onSaveState();
        assertTrue(state.getBoolean("ReportBatteryStatus"));

        // A fresh component for the same app is wired to the IM handler, initialised, restored
        // from the saved state and brought to the foreground; a broadcast at 30 must then reach
        // the page as '0.3'.
        DeviceComponent restored = new DeviceComponent(new com.cydara.cueme.launcher.ApplicationContext("Demo", null));
        restored.setIMHandler(TestApp.im());
        restored.init(new Hashtable<String, Object>());
        restored.onRestoreState(new Hashtable<String, Object>(), state);
        restored.onContainerForeground();
        send(Intent.ACTION_BATTERY_CHANGED, 30);
        assertTrue(app.awaitScript("javascript:batteryStatus('0.3')"));
    }
}
