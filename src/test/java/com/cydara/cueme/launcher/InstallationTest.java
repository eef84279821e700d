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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.osgi.framework.Bundle;

/** Installing the workbench at first start, and apps, components and resources through InstallationManager. */
@RunWith(RobolectricTestRunner.class)
public class InstallationTest {
    private LauncherActivity activity;

    @Before
    public void start() {
        activity = TestContainer.start().activity;
    }

    @After
    public void restoreSettings() {
        PropertyReader.setProperty("disable.component.updates", "true");
    }

    private byte[] read(String resourceUrl) throws Exception {
        return FileUtils.readBytes(new FileStore(activity.database, null, CuemeLogger.getLogger("test"))
                .readFile(resourceUrl, null, CuemeLogger.getLogger("test")), CuemeLogger.getLogger("test"));
    }

    private static File zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private String lastPageScript() {
        return shadowOf((WebView) ((ViewGroup) activity.workbenchView.getView()).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void firstStartInstallsTheWorkbenchOnce() throws Exception {
        assertNotNull(activity.database.getApplication("WorkbenchApplication", false));
        assertNotNull(activity.database.getComponent("WorkbenchResource"));
        File page = new File(PathUtils.getWBResourcePath(), "index.html");
        assertTrue(page.exists());
        File script = new File(PathUtils.getWBResourcePath(), "workbench.js");
        byte[] original = Files.readAllBytes(new File("src/main/prepackage/WorkbenchResource/workbench.js").toPath());
        assertTrue(FileCrypter.isEncrypted(Files.readAllBytes(script.toPath())));
        assertArrayEquals(original, read("resource://WorkbenchApplication/workbench.js"));
        assertFalse(FileCrypter.isEncrypted(Files.readAllBytes(page.toPath())));

        long modified = script.lastModified();
        byte[] stored = Files.readAllBytes(script.toPath());
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertArrayEquals(stored, Files.readAllBytes(script.toPath()));
        assertEquals(modified, script.lastModified());
        assertArrayEquals(original, read("resource://WorkbenchApplication/workbench.js"));
    }

    private void offer(String components, String patches) throws Exception {
        activity.database.setUpdateInfo(new JSONObject("{\"applications\":[{\"name\":\"Demo\",\"version\":\"1.0\","
                + "\"url\":\"files/Demo.xml\",\"components\":[\"MinoVel\",\"DemoResource\"]}],"
                + "\"components\":[" + components + "],\"patches\":[" + patches + "]}"));
        activity.installationManager.performUpdates2("Demo", "-1");
    }

    private static final String MINOVEL = "{\"name\":\"MinoVel\",\"version\":\"1.0\",\"impl_version\":\"1.0.0\","
            + "\"type\":\"CUEME_COMPONENT\",\"class_name\":\"com.cydara.mmi.launchapp.MinoVel\",\"url\":\"files/MinoVel.jar\"}";
    private static final String RESOURCE = "{\"name\":\"DemoResource\",\"version\":\"1.0\",\"type\":\"CUEME_RESOURCE_MODULE\","
            + "\"class_name\":\"resource://Demo\",\"url\":\"files/DemoResource.zip\"}";

    @Test
    public void componentJarIsValidatedInstalledAndStarted() throws Exception {
        PropertyReader.setProperty("disable.component.updates", "false");
        offer(MINOVEL, "");
        File jar = TestBundles.bundle(new File(activity.getCacheDir(), "MinoVel.jar"), minovel.Activator.class,
                "MinoVel", "1.0.0");
        activity.installationManager.handleResourceDownloaded("MinoVel", "files/MinoVel.jar", jar.getPath(), null);

        assertTrue(Launcher.getInstalledBundles().contains("MinoVel1.0.0"));
        assertNotNull(activity.database.getComponent("MinoVel"));
        assertEquals(Bundle.ACTIVE, bundle("MinoVel1.0.0").getState());
    }

    @Test
    public void componentJarWithAnotherManifestIsRefused() throws Exception {
        PropertyReader.setProperty("disable.component.updates", "false");
        offer(MINOVEL, "");
        File jar = TestBundles.bundle(new File(activity.getCacheDir(), "Other.jar"), minovel.Activator.class,
                "Other", "1.0.0");
        activity.installationManager.handleResourceDownloaded("MinoVel", "files/MinoVel.jar", jar.getPath(), null);

        assertNull(activity.database.getComponent("MinoVel"));
        assertFalse(Launcher.getInstalledBundles().contains("MinoVel1.0.0"));
        String script = lastPageScript();
        assertTrue(script, script.contains("\"installFailed\"") && script.contains("\"code\":119"));
    }

    private static Bundle bundle(String location) {
        for (Bundle bundle : Launcher.context.getBundles()) {
            if (location.equals(bundle.getLocation())) {
                return bundle;
            }
        }
        return null;
    }

    @Test
    public void resourceZipIsEncryptedAsListedAndPatchKeepsBackups() throws Exception {
        offer(MINOVEL + "," + RESOURCE, "{\"name\":\"DemoResource\",\"version\":\"1.0\",\"patchVersion\":\"1\",\"url\":\"files/patch1.zip\"}");
        File resource = zip(new File(activity.getCacheDir(), "res.zip"), "page.html", "<p>one</p>", "secret.js",
                "var s = 1;", "cueme_encrypt.txt", "secret.js");
        activity.installationManager.handleResourceDownloaded("DemoResource", "files/DemoResource.zip",
                resource.getPath(), null);

        File folder = new File(PathUtils.getResourcePath(), "Demo");
        assertEquals("<p>one</p>", new String(Files.readAllBytes(new File(folder, "page.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(FileCrypter.isEncrypted(Files.readAllBytes(new File(folder, "secret.js").toPath())));
        assertEquals("var s = 1;", new String(read("resource://Demo/secret.js"), StandardCharsets.UTF_8));
        assertEquals("{\"Bundle-Version\":\"1.0\"}", FileUtils.readFileStringData(
                new File(folder, "cuemeBundleVersion.txt").getPath(), CuemeLogger.getLogger("test")));

        // the application's own download ends the update; the offered patch is then fetched
        File xml = new File(activity.getCacheDir(), "Demo.xml");
        FileUtils.writeToFile(xml.getPath(), "<application name=\"Demo\" version=\"1.0\"><start>page.html</start></application>",
                CuemeLogger.getLogger("test"));
        activity.installationManager.handleResourceDownloaded("Demo", "files/Demo.xml", xml.getPath(), null);
        File patch = zip(new File(activity.getCacheDir(), "patch1.zip"), "page.html", "<p>two</p>");
        activity.installationManager.handleResourceDownloaded("DemoResource", "files/patch1.zip", patch.getPath(), null);

        assertEquals("<p>two</p>", new String(Files.readAllBytes(new File(folder, "page.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("<p>one</p>", new String(Files.readAllBytes(new File(folder, "page.html.PATCH0").toPath()),
                StandardCharsets.UTF_8));
        assertNotNull(activity.database.getApplication("Demo", false));
    }

    @Test
    public void staleBundleIsRemoved() throws Exception {
        File jar = TestBundles.bundle(new File(activity.getCacheDir(), "Stray.jar"), platformutils.Activator.class,
                "Stray", "1.0.0");
        assertTrue(Launcher.installBundle("Stray1.0.0", new FileInputStream(jar)));
        activity.installationManager.removeStaleBundles();
        assertFalse(Launcher.getInstalledBundles().contains("Stray1.0.0"));
    }
}
