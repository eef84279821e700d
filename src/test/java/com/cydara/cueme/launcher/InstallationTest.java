/*
 * Robolectric tests of what gets installed on the first start, and of how InstallationManager
 * deals with component bundles handed to it. Each test begins with a freshly started
 * LauncherActivity from TestContainer.start(), which also empties the folder the DmServer serves.
 * Installation results are checked in three places: the activity's database, the bundles that
 * Launcher reports, and the last script loaded into the workbench WebView. One test turns
 * component updates on through PropertyReader, so the After method sets that property back to
 * "true" for the tests that follow.
 */
package com.cydara.cueme.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.cipher.FileCrypter;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.test.TestBundles;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Installing the workbench at first start, and apps, components and resources through InstallationManager. */
@RunWith(RobolectricTestRunner.class)
public class InstallationTest {
    /**
     * Activity under test; firstStartInstallsTheWorkbenchOnce replaces it with a second start, and
     * read() then goes through the new activity's database.
     */
    private LauncherActivity activity;

    @Before
    public void start() {
        // TestContainer.start points dmserver.url at the DmServer over an emptied folder, then
        // builds and sets up LauncherActivity.
        activity = TestContainer.start().activity;
    }

    @After
    public void restoreSettings() {
        // PropertyReader.setProperty is called statically, so a value changed in one test would
        // otherwise carry into the next.
        PropertyReader.setProperty("disable.component.updates", "true");
    }

    /**
     * Reads a resource URL through a FileStore on the activity's database and returns its bytes;
     * the tests compare the result with the plain packaged file while the copy on disk is
     * encrypted.
     */
    private byte[] read(String resourceUrl) throws Exception {
        return FileUtils.readBytes(new FileStore(activity.database, null, CuemeLogger.getLogger("test"))
                .readFile(resourceUrl, null, CuemeLogger.getLogger("test")), CuemeLogger.getLogger("test"));
    }

    /**
     * Returns the last URL loaded into the workbench WebView, the first child of the workbench
     * view; the tests look in it for the event that was reported to the page.
     */
    private String lastPageScript() {
        return shadowOf((WebView) ((ViewGroup) activity.workbenchView.getView()).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void firstStartInstallsTheWorkbenchOnce() throws Exception {
        // The workbench application and its resource component are registered by the first start
        // alone; the test installs nothing itself.
        assertNotNull(activity.database.getApplication("WorkbenchApplication", false));
        assertNotNull(activity.database.getComponent("WorkbenchResource"));
        File page = new File(PathUtils.getWBResourcePath(), "index.html");
        assertTrue(page.exists());
        File script = new File(PathUtils.getWBResourcePath(), "workbench.js");
        // The packaged copy under src/main/prepackage is the plain reference that the installed
        // script must read back as.
        byte[] original = Files.readAllBytes(new File("src/main/prepackage/WorkbenchResource/workbench.js").toPath());
        // On disk workbench.js is stored encrypted, while index.html below stays plain, yet
        // reading workbench.js through FileStore gives back the original bytes.
        assertTrue(FileCrypter.isEncrypted(Files.readAllBytes(script.toPath())));
        assertArrayEquals(original, read("resource://WorkbenchApplication/workbench.js"));
        assertFalse(FileCrypter.isEncrypted(Files.readAllBytes(page.toPath())));

        // Snapshot taken before a second activity start; identical bytes and an unchanged
        // lastModified afterwards show that the second start did not write the installed file
        // again.
        long modified = script.lastModified();
        byte[] stored = Files.readAllBytes(script.toPath());
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertArrayEquals(stored, Files.readAllBytes(script.toPath()));
        assertEquals(modified, script.lastModified());
        assertArrayEquals(original, read("resource://WorkbenchApplication/workbench.js"));
    }

    @Test
    public void componentsThatCannotInstallAreRefused() throws Exception {
        // Component updates are off by default in these tests; this test needs them on, and the
        // After method resets the property.
        PropertyReader.setProperty("disable.component.updates", "false");
        // Update info for Demo, which needs MinoVel, Extra and DemoResource; both jars are
        // CUEME_COMPONENTs with impl_version 1.0.0, so their bundle locations would be
        // "MinoVel1.0.0" and "Extra1.0.0".
        activity.database.setUpdateInfo(new JSONObject("{\"applications\":[{\"name\":\"Demo\",\"version\":\"1.0\","
                + "\"url\":\"files/Demo.xml\",\"components\":[\"MinoVel\",\"Extra\",\"DemoResource\"]}],"
                + "\"components\":[{\"name\":\"MinoVel\",\"version\":\"1.0\",\"impl_version\":\"1.0.0\","
                + "\"type\":\"CUEME_COMPONENT\",\"class_name\":\"com.cydara.mmi.launchapp.MinoVel\","
                + "\"url\":\"files/MinoVel.jar\"},{\"name\":\"Extra\",\"version\":\"1.0\",\"impl_version\":\"1.0.0\","
                + "\"type\":\"CUEME_COMPONENT\",\"class_name\":\"com.example.Extra\",\"url\":\"files/Extra.jar\"}],"
                + "\"patches\":[]}"));
        // Starts the Demo update, so the downloads handed in below are treated as part of it.
        activity.installationManager.performUpdates("Demo", "-1");
        // The jar's bundle name is "Other" rather than MinoVel, so the file delivered for MinoVel
        // does not match the component it is meant to be.
        File jar = TestBundles.bundle(new File(activity.getCacheDir(), "Other.jar"), minovel.Activator.class,
                "Other", "1.0.0");
        // Hands the file over as if the download of files/MinoVel.jar had just finished.
        activity.installationManager.handleResourceDownloaded("MinoVel", "files/MinoVel.jar", jar.getPath(), null);

        // The mismatched bundle is refused: there is no database entry and no installed
        // "MinoVel1.0.0", and the page is sent installFailed with code 119.
        assertNull(activity.database.getComponent("MinoVel"));
        assertFalse(Launcher.getInstalledBundles().contains("MinoVel1.0.0"));
        String script = lastPageScript();
        assertTrue(script, script.contains("\"installFailed\"") && script.contains("\"code\":119"));

        // Its activator is no BundleActivator, so the bundle does not start.
        File extra = TestBundles.bundle(new File(activity.getCacheDir(), "Extra.jar"), TestBundles.class, "Extra", "1.0.0");
        // Extra's jar carries TestBundles as its activator; the install fails and the page's
        // installFailed event names Extra.
        activity.installationManager.handleResourceDownloaded("Extra", "files/Extra.jar", extra.getPath(), null);
        assertNull(activity.database.getComponent("Extra"));
        script = lastPageScript();
        assertTrue(script, script.contains("\"installFailed\"") && script.contains("\"Extra\""));
    }

    @Test
    public void staleBundleIsRemoved() throws Exception {
        // Installed straight into Launcher, with no component registered for it;
        // removeStaleBundles must uninstall it by its location "Stray1.0.0".
        File jar = TestBundles.bundle(new File(activity.getCacheDir(), "Stray.jar"), platformutils.Activator.class,
                "Stray", "1.0.0");
        assertTrue(Launcher.installBundle("Stray1.0.0", new FileInputStream(jar)));
        activity.installationManager.removeStaleBundles();
        assertFalse(Launcher.getInstalledBundles().contains("Stray1.0.0"));
    }
}
