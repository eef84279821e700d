package com.cydara.cueme.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.test.RecordingWebViewShadow;

import dmserver.DmServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The program started as Android starts it, with what tests need to drive it. */
public final class TestContainer {
    /**
     * Kept so tests can drive the activity's lifecycle beyond setup.
     */
    public final ActivityController<LauncherActivity> controller;
    public final LauncherActivity activity;

    private TestContainer(ActivityController<LauncherActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * One server serves every test in the JVM. Only its folder is emptied between starts.
     */
    private static DmServer server;
    private static File serverFolder;

    /** Starts the program, its DM server setting pointing at a stand-in over an emptied folder. */
    public static TestContainer start() {
        try {
            if (server == null) {
                serverFolder = Files.createTempDirectory("dmserver").toFile();
                server = new DmServer(serverFolder);
            }
            // The same folder, emptied and made again, so files served in an earlier test are
            // gone.
            FileUtils.deleteDirectory(serverFolder);
            serverFolder.mkdirs();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set before the activity is built, so startup reads this server's URL.
        PropertyReader.setProperty("dmserver.url", server.getUrl());
        // Cleared before the start, so any root looked up during startup comes from this test's
        // folders.
        clearFileProviderRoots();
        return new TestContainer(Robolectric.buildActivity(LauncherActivity.class).setup());
    }

    /** FileProvider keeps the roots it found in a static table: forget the last test's folders. */
    private static void clearFileProviderRoots() {
        try {
            // Reaches a private static field by name. If the field is not found, every start fails
            // with IllegalStateException.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder the DM server stand-in serves. */
    public static File serverFolder() {
        return serverFolder;
    }

    public ComponentDatabase database() {
        return activity.database;
    }

    public WebView workbenchWebView() {
        return (WebView) ((ViewGroup) activity.workbenchView.getView()).getChildAt(0);
    }

    /** The object the workbench page reaches as window.workbench. */
    public Object workbench() {
        return shadowOf(workbenchWebView()).getJavascriptInterface("workbench");
    }

    /**
     * Idles first, so scripts posted to the main thread have been loaded before reading.
     */
    public String lastScript() {
        idle();
        return shadowOf(workbenchWebView()).getLastLoadedUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds (10 s at most); whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit. The condition is checked after each pass of main-thread work. The 20
        // ms sleep gives other threads time to post more. On timeout it returns false rather than
        // throwing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until the workbench page has got a script (or page) that holds the text. */
    public boolean awaitScript(String text) throws InterruptedException {
        return await(() -> loaded(workbenchWebView(), text));
    }

    /** Whether the WebView has loaded a URL that holds the text; the URLs seen are forgotten up to it. */
    public static boolean loaded(WebView webView, String text) {
        // The WebView's shadow must be the recording one, or the cast fails.
        List<String> urls = ((RecordingWebViewShadow) Shadow.extract(webView)).loadedUrls;
        // Scanning and trimming happen under the list's lock as one step.
        synchronized (urls) {
            for (int i = 0; i < urls.size(); i++) {
                if (urls.get(i).contains(text)) {
                    // Drops everything up to and including the match, so a later wait needs a
                    // newer load. With [a, b, c] and a match at b, [c] remains.
                    urls.subList(0, i + 1).clear();
                    return true;
                }
            }
        }
        return false;
    }

    /** The user answers the permission prompt, as the framework hands the answer back. */
    public void answerPermissions(int requestCode, String[] permissions, int[] results) {
        // Cleared as the framework's own dispatch would, so a later permission request is not
        // taken as still pending.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /** Writes a file the DM server stand-in serves. */
    public static void serve(String name, String text) {
        // The name is relative to the served folder.
        FileUtils.writeToFile(new File(serverFolder, name).getPath(), text, CuemeLogger.getLogger("test"));
    }

    /**
     * Installs an application: its resource files (name to text) in resource://name, a resource
     * component for them, the given component classes, and the definition with its startUrl.
     */
    public void install(String name, String startUrl, Map<String, String> files, String... componentClasses)
            throws Exception {
        install(name, startUrl, files, null, componentClasses);
    }

    /** As above, each component given the additional information (addlInfo). */
    public void install(String name, String startUrl, Map<String, String> files, JSONObject addlInfo,
            String... componentClasses) throws Exception {
        // The resource component comes first in the application's list.
        JSONArray components = new JSONArray().put(name + "Resource");
        database().registerComponent(new JSONObject().put("name", name + "Resource").put("version", "1.0")
                .put("type", "CUEME_RESOURCE_MODULE").put("class_name", "resource://" + name), false);
        for (Map.Entry<String, String> file : files.entrySet()) {
            // Files go under the resource path, in a folder named after the application.
            FileUtils.writeToFile(PathUtils.getResourcePath() + File.separator + name + File.separator + file.getKey(),
                    file.getValue(), CuemeLogger.getLogger("test"));
        }
        for (String className : componentClasses) {
            // The component is named by the simple class name: "com.example.Extra" gives "Extra".
            // A name without a dot is used whole.
            String component = className.substring(className.lastIndexOf('.') + 1);
            // putOpt leaves addlInfo out when it is null.
            database().registerComponent(new JSONObject().put("name", component).put("version", "1.0")
                    .put("class_name", className).putOpt("addlInfo", addlInfo), false);
            components.put(component);
        }
        database().registerApplication(new JSONObject().put("name", name).put("version", "1.0")
                .put("startUrl", startUrl).put("components", components), "-1");
    }
}
