/*
 * Tests the workbench's JavaScript interface, the object the page reaches as window.workbench,
 * against a DmServer serving files from TestContainer.serverFolder(). Each test starts a fresh
 * container, takes the interface and its WorkbenchView, and serves users.json with two users, one
 * of them marked for external authentication. Calls are made on the interface as the page would
 * make them, and outcomes are awaited either as scripts loaded into the workbench WebView
 * (awaitScript) or as entries in the server's requests.log. Update tests serve updateinfo.json
 * along with Demo's definition, a MinoVel bundle and a resource zip, then check the database, the
 * running bundles and the files on disk.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.cueme.workbench.FileStore;
import com.cydara.cueme.workbench.cipher.FileCrypter;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.platform.CryptoKeys;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.test.TestBundles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.osgi.framework.Bundle;

/** The workbench's client and session against the DM server stand-in, played through window.workbench. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchClientTest {
    /**
     * Names the page events for login success, failure and error; the tests wait for these names
     * in the scripts sent to the page.
     */
    private static final String EVENTS = "{\"success\":\"loginSucceeded\",\"failure\":\"loginFailed\",\"error\":\"loginError\"}";
    private TestContainer container;
    private WorkbenchView.WorkbenchJavaScriptInterface workbench;
    private WorkbenchView view;

    @Before
    public void start() {
        // A fresh container per test, with an emptied server folder, so each test serves its own
        // files.
        container = TestContainer.start();
        workbench = (WorkbenchView.WorkbenchJavaScriptInterface) container.workbench();
        view = workbench.workbenchView;
        TestContainer.serve("users.json", "{\"alice\":{\"password\":\"secret\"},"
                + "\"sso\":{\"password\":\"x\",\"externalAuthentication\":true}}");
    }

    @After
    public void restoreSettings() {
        // Puts back both update properties that some tests change, since PropertyReader settings
        // outlast a single test.
        PropertyReader.setProperty("disable.all.updates", "false");
        PropertyReader.setProperty("disable.component.updates", "true");
    }

    /**
     * Signs in as alice and waits until the page receives loginSucceeded.
     */
    private void signIn() throws Exception {
        workbench.authenticate("authenticate", EVENTS, "{\"user\":\"alice\",\"password\":\"secret\"}");
        assertTrue(container.awaitScript("loginSucceeded"));
    }

    /**
     * The server's request log as text; when the file is missing it returns "", so a contains
     * check simply fails instead of throwing.
     */
    private static String log() throws Exception {
        File file = new File(TestContainer.serverFolder(), "requests.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * The arguments after the name must come in pairs of entry name and text; for example,
     * ("a.zip", "page.html", "<p>one</p>") writes one entry, page.html.
     */
    private static void serveZip(String name, String... namesAndTexts) throws Exception {
        File file = new File(TestContainer.serverFolder(), "files/" + name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Demo's entry in updateinfo.json, needing the MinoVel jar and the DemoResource zip.
     */
    private static final String DEMO = "{\"name\":\"Demo\",\"version\":\"1.0\",\"url\":\"files/Demo.xml\","
            + "\"components\":[\"MinoVel\",\"DemoResource\"]}";
    /**
     * Both component entries, joined so they can be placed inside one JSON array.
     */
    private static final String COMPONENTS = "{\"name\":\"MinoVel\",\"version\":\"1.0\",\"impl_version\":\"1.0.0\","
            + "\"type\":\"CUEME_COMPONENT\",\"class_name\":\"com.cydara.mmi.launchapp.MinoVel\",\"url\":\"files/MinoVel.jar\"},"
            + "{\"name\":\"DemoResource\",\"version\":\"1.0\",\"type\":\"CUEME_RESOURCE_MODULE\","
            + "\"class_name\":\"resource://Demo\",\"url\":\"files/DemoResource.zip\"}";

    /**
     * The version string and the raw patches text go straight into updateinfo.json. The resource
     * zip includes cueme_encrypt.txt naming secret.js, and after installation secret.js is found
     * encrypted while page.html stays plain.
     */
    private void serveDemo(String version, String patches) throws Exception {
        TestContainer.serve("updateinfo.json", "{\"version\":\"" + version + "\",\"applications\":[" + DEMO + "],"
                + "\"components\":[" + COMPONENTS + "],\"patches\":[" + patches + "]}");
        TestContainer.serve("files/Demo.xml", "<application name=\"Demo\" version=\"1.0\"><startUrl>page.html</startUrl></application>");
        TestBundles.bundle(new File(TestContainer.serverFolder(), "files/MinoVel.jar"), minovel.Activator.class,
                "MinoVel", "1.0.0");
        serveZip("DemoResource.zip", "page.html", "<p>one</p>", "secret.js", "var s = 1;", "cueme_encrypt.txt", "secret.js");
    }

    /**
     * Checks for updates, then installs Demo, waiting for the page event after each step.
     */
    private void update() throws Exception {
        workbench.checkForUpdates();
        assertTrue(container.awaitScript("updatesAvailable"));
        workbench.performUpdates("Demo");
        assertTrue(container.awaitScript("updateComplete"));
    }

    @Test
    public void checkForUpdatesWithNothingNew() throws Exception {
        signIn();
        // Nothing has been served yet, so the check reports no updates.
        workbench.checkForUpdates();
        assertTrue(container.awaitScript("noUpdatesAvailable"));

        serveDemo("7", "");
        // With all updates disabled, the check reports none even though version 7 is now served.
        PropertyReader.setProperty("disable.all.updates", "true");
        workbench.checkForUpdates();
        assertTrue(container.awaitScript("noUpdatesAvailable"));
    }

    @Test
    public void updateDownloadsAndInstallsANewApplication() throws Exception {
        // Component updates must be on, or the MinoVel jar would not be downloaded and installed.
        PropertyReader.setProperty("disable.component.updates", "false");
        signIn();
        serveDemo("7", "");
        update();

        assertTrue(container.lastScript().contains("\"status\":\"SUCCESS\""));
        assertNotNull(container.database().getApplication("Demo", false));
        assertEquals("page.html", container.database().getApplication("Demo", false).getString("startUrl"));
        assertNotNull(container.database().getComponent("MinoVel"));
        // The installed bundle's location is the component name plus its impl_version, "MinoVel" +
        // "1.0.0", and the bundle must be running.
        assertTrue(Arrays.stream(Launcher.context.getBundles()).anyMatch(
                bundle -> "MinoVel1.0.0".equals(bundle.getLocation()) && bundle.getState() == Bundle.ACTIVE));
        File folder = new File(PathUtils.getResourcePath(), "Demo");
        assertEquals("<p>one</p>", new String(Files.readAllBytes(new File(folder, "page.html").toPath()), StandardCharsets.UTF_8));
        // secret.js is stored encrypted but reads back through FileStore as the plain text from
        // the zip.
        assertTrue(FileCrypter.isEncrypted(Files.readAllBytes(new File(folder, "secret.js").toPath())));
        assertEquals("var s = 1;", new String(FileUtils.readBytes(new FileStore(container.database(), null, CuemeLogger.getLogger("test"))
                .readFile("resource://Demo/secret.js", null, CuemeLogger.getLogger("test")), CuemeLogger.getLogger("test")),
                StandardCharsets.UTF_8));
        // Installing the resource writes cuemeBundleVersion.txt holding the component's version,
        // 1.0.
        assertEquals("{\"Bundle-Version\":\"1.0\"}", FileUtils.readFileStringData(
                new File(folder, "cuemeBundleVersion.txt").getPath(), CuemeLogger.getLogger("test")));
        // The served update-info version is stored only once the update has succeeded; see
        // failedInstallOrDownloadFailsTheUpdate.
        assertEquals("7", container.database().getSetting("UPDATE_INFO_VERSION"));
        // The result report reaches the server after updateComplete, so the log is polled rather
        // than read once.
        assertTrue(TestContainer.await(() -> {
            try {
                return log().contains("\"name\":\"Demo\"") && log().contains("\"status\":\"SUCCESS\"");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void failedInstallOrDownloadFailsTheUpdate() throws Exception {
        PropertyReader.setProperty("disable.component.updates", "false");
        signIn();
        serveDemo("7", "");
        // Replaces the served jar with one whose bundle name is "Other", so MinoVel's install
        // fails and the whole update reports FAILED.
        TestBundles.bundle(new File(TestContainer.serverFolder(), "files/MinoVel.jar"), minovel.Activator.class,
                "Other", "1.0.0");
        update();
        assertTrue(container.lastScript().contains("\"status\":\"FAILED\""));
        // A failed update leaves no Demo and stores no update-info version.
        assertNull(container.database().getApplication("Demo", false));
        assertNull(container.database().getSetting("UPDATE_INFO_VERSION"));

        // Second round, with version 8: the resource zip is deleted, so its download fails, with
        // the same result.
        serveDemo("8", "");
        new File(TestContainer.serverFolder(), "files/DemoResource.zip").delete();
        update();
        assertTrue(container.lastScript().contains("\"status\":\"FAILED\""));
        assertNull(container.database().getApplication("Demo", false));
        assertNull(container.database().getSetting("UPDATE_INFO_VERSION"));
    }

    @Test
    public void patchIsInstalledThenRemovedAndADeselectedAppIsUninstalled() throws Exception {
        PropertyReader.setProperty("disable.component.updates", "false");
        signIn();
        // A patch for DemoResource, patchVersion 1, whose zip replaces page.html.
        serveDemo("7", "{\"name\":\"DemoResource\",\"version\":\"1.0\",\"patchVersion\":\"1\",\"url\":\"files/patch1.zip\"}");
        serveZip("patch1.zip", "page.html", "<p>two</p>");
        update();
        File page = new File(PathUtils.getResourcePath(), "Demo/page.html");
        // The pre-patch page is kept as page.html.PATCH0; the test waits for it because it may
        // appear after updateComplete.
        assertTrue(TestContainer.await(() -> new File(page.getPath() + ".PATCH0").exists()));
        assertEquals("<p>two</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertEquals("<p>one</p>", new String(Files.readAllBytes(new File(page.getPath() + ".PATCH0").toPath()),
                StandardCharsets.UTF_8));

        // Version 8 lists no patch, so the check records a pending patch removal, and
        // performUpdates restores page.html from PATCH0 and deletes the backup.
        serveDemo("8", "");
        workbench.checkForUpdates();
        // The outcome of this wait is not asserted; the assertions after performUpdates check the
        // result.
        TestContainer.await(() -> container.database().getPendingPatch() != null);
        workbench.performUpdates("Demo");
        assertTrue(TestContainer.await(() -> !new File(page.getPath() + ".PATCH0").exists()));
        assertEquals("<p>one</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));

        // Demo is already current at version 9, but performUpdates with no application selected
        // uninstalls Demo and stops its MinoVel bundle.
        serveDemo("9", "");
        workbench.checkForUpdates();
        assertTrue(container.awaitScript("noUpdatesAvailable"));
        workbench.performUpdates("");
        assertTrue(TestContainer.await(() -> container.database().getApplication("Demo", false) == null));
        assertFalse(Launcher.getInstalledBundles().contains("MinoVel1.0.0"));
    }

    @Test
    public void signInAcceptedAndRefused() throws Exception {
        // A wrong password raises loginFailed and leaves no signed-in user.
        workbench.authenticate("authenticate", EVENTS, "{\"user\":\"alice\",\"password\":\"wrong\"}");
        assertTrue(container.awaitScript("loginFailed"));
        assertNull(workbench.getCuemeDmUser());

        signIn();
        assertEquals("alice", workbench.getCuemeDmUser());
        // After signing in, the page is sent to the workbench's index.html.
        assertTrue(container.awaitScript("resource://WorkbenchApplication/index.html"));
        assertEquals("true", workbench.isOnline());

        workbench.showLoginPage();
        assertTrue(container.awaitScript("login.html"));
    }

    @Test
    public void refusedSignInsUpToTheLimitWipeTheUser() throws Exception {
        signIn();
        // Stored as USER_AUTH_PARAM; each refused sign-in reports its attempt number, 1 to 3, and
        // after the third both the user and the parameter are cleared.
        workbench.setUserAuthParam("1234");
        for (int i = 0; i < 3; i++) {
            workbench.authenticate("authenticate", EVENTS, "{\"user\":\"alice\",\"password\":\"wrong\"}");
            final int attempt = i + 1;
            assertTrue(container.awaitScript("\"attempts\":" + attempt));
        }
        assertNull(workbench.getCuemeDmUser());
        assertNull(container.database().getSetting("USER_AUTH_PARAM"));
    }

    @Test
    public void externalSignInEndsWithReRegister() throws Exception {
        // The sso user is marked for external authentication, so the page is sent to a URL
        // containing /sso instead of a result event.
        workbench.authenticate("authenticate", EVENTS, "{\"user\":\"sso\",\"password\":\"x\"}");
        assertTrue(container.awaitScript("/sso"));
        String returnUrl = view.mAuthenticationUrl_;
        // Fires onPageStarted for the return URL the view expects, as if the external sign-in had
        // finished; that completes the login and sends a /register request.
        shadowOf(container.workbenchWebView()).getWebViewClient().onPageStarted(container.workbenchWebView(), returnUrl, null);
        assertTrue(container.awaitScript("loginSucceeded"));
        assertEquals("sso", workbench.getCuemeDmUser());
        assertTrue(log().contains("/register"));
    }

    @Test
    public void logoutRunsThePreAndPostLogoutScripts() throws Exception {
        signIn();
        // Installs Demo with a RecordingComponent and launches it, so that component can raise
        // events for the workbench.
        container.install("Demo", "index.html", java.util.Collections.singletonMap("index.html", "x"),
                com.cydara.test.RecordingComponent.class.getName());
        workbench.launchApplication("Demo", "");
        // A logoutWorkbench event from the running component makes the workbench run the page's
        // pre-logout script.
        com.cydara.test.RecordingComponent.created.get(com.cydara.test.RecordingComponent.created.size() - 1)
                .im.addEvent("x-html", "logoutWorkbench", null, null);
        assertTrue(container.awaitScript("internal_onPreLogout"));

        // Logging out runs the post-logout script, calls /logout on the server, and leaves no
        // active applications and no signed-in client.
        workbench.logout();
        assertTrue(container.awaitScript("internal_onPostLogout"));
        assertTrue(log().contains("/logout"));
        assertNull(workbench.getActiveApplications());
        assertFalse(view.clientService.isSignedIn());
    }

    @Test
    public void reconnectTellsThePageWhetherTheServerAnswers() throws Exception {
        workbench.reconnect();
        assertTrue(container.awaitScript("\"online\""));
        // Points the server setting at a URL the test expects no answer from, so reconnect reports
        // offline.
        PropertyReader.setProperty("dmserver.url", "http://127.0.0.1:9");
        workbench.reconnect();
        assertTrue(container.awaitScript("\"offline\""));
        assertEquals("false", workbench.isOnline());
    }

    @Test
    public void offlineAccessCode() throws Exception {
        signIn();
        // Without the additional-passcode setting no code is asked for; with it, "true" is
        // returned until a code has been set.
        assertEquals("false", workbench.collectOfflineAccessCode());
        PropertyReader.setProperty("offline.authentication.useAdditionalPasscode", "true");
        try {
            assertEquals("true", workbench.collectOfflineAccessCode());
            workbench.setOfflineAccessCode("2468");
            assertEquals("false", workbench.collectOfflineAccessCode());
        } finally {
            // Reset in finally so a failed assertion does not leave the setting on for later
            // tests.
            PropertyReader.setProperty("offline.authentication.useAdditionalPasscode", "false");
        }
        assertTrue(workbench.verifyOfflineAuthParams());
        assertEquals("true", workbench.validateOfflineAccessCode("2468"));
        workbench.verifyOfflineAccessCode("1111");
        assertTrue(container.awaitScript("offlineAccessCodeFailed"));
        workbench.verifyOfflineAccessCode("2468");
        assertTrue(container.awaitScript("offlineAccessCodeVerified"));

        // A wrong code fails; the first two failures keep the user, and the third clears the user
        // and the offline sign-in data.
        assertEquals("false", workbench.validateOfflineAccessCode("0000"));
        assertEquals("false", workbench.validateOfflineAccessCode("0000"));
        assertNotNull(workbench.getCuemeDmUser());
        assertEquals("false", workbench.validateOfflineAccessCode("0000"));
        assertNull(workbench.getCuemeDmUser());
        assertFalse(workbench.verifyOfflineAuthParams());
    }

    @Test
    public void offlineSignInWhenTheServerIsDown() throws Exception {
        // Sets an offline code, logs out, then makes the server unreachable, so sign-ins are
        // judged offline.
        signIn();
        workbench.setOfflineAccessCode("2468");
        workbench.logout();
        assertTrue(container.awaitScript("internal_onPostLogout"));
        PropertyReader.setProperty("dmserver.url", "http://127.0.0.1:9");
        workbench.authenticate("authenticate", EVENTS, "{\"user\":\"alice\",\"password\":\"not-her-password\"}");
        // A wrong password offline fails with attempt 1, while the right one succeeds with
        // "offline":true.
        assertTrue(container.awaitScript("loginFailed\",{\"attempts\":1}"));
        workbench.authenticate("authenticate", EVENTS, "{\"user\":\"alice\",\"password\":\"secret\"}");
        assertTrue(container.awaitScript("\"offline\":true"));
    }

    @Test
    public void notifications() throws Exception {
        signIn();
        // WorkbenchApplication has ids 1 (timestamp 5, data holding a JSON string) and 2
        // (timestamp 9); container has id 3 (timestamp 1).
        TestContainer.serve("notifications.json", "{\"WorkbenchApplication\":[{\"id\":1,\"timestamp\":5,\"data\":\"{\\\"a\\\":1}\"},"
                + "{\"id\":2,\"timestamp\":9,\"data\":\"x\"}],\"container\":[{\"id\":3,\"timestamp\":1}]}");
        // With timestamp 6 as the filter, id 1 (5) is dropped and id 2 (9) kept, and id 3 from
        // container comes back despite timestamp 1.
        JSONArray all = new JSONArray(workbench.getWBNotifications("{\"timestamp\":6}", true));
        assertEquals(2, all.length());
        assertEquals(2, all.getJSONObject(0).getInt("id"));
        assertEquals(3, all.getJSONObject(1).getInt("id"));
        // With no filter, the first entry is id 1, and its data string is returned parsed as an
        // object with a = 1.
        assertEquals(1, new JSONArray(workbench.getWBNotifications(null, true)).getJSONObject(0).getJSONObject("data").getInt("a"));

        workbench.updateNotificationStatus("{\"id\":2,\"status\":\"read\"}");
        assertTrue(TestContainer.await(() -> {
            try {
                // The log entry is the request path with its app query followed by the JSON body
                // that was sent.
                return log().contains("/notifications/status?app=WorkbenchApplication {\"id\":2,\"status\":\"read\"}");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void deregisterWithAndWithoutOfflineAccess() throws Exception {
        signIn();
        workbench.setOfflineAccessCode("2468");
        // Deregistering with "yes" returns to login.html but keeps the offline data and the
        // deregistered user's id.
        workbench.deregister("yes");
        assertTrue(container.awaitScript("login.html"));
        assertEquals("alice", workbench.getDeregisteredLoggedInUserId());
        assertTrue(workbench.verifyOfflineAuthParams());

        signIn();
        // Deregistering with "no" clears the user and the offline data, and the server records
        // /deregister.
        workbench.deregister("no");
        assertTrue(TestContainer.await(() -> workbench.getCuemeDmUser() == null));
        assertFalse(workbench.verifyOfflineAuthParams());
        assertTrue(log().contains("/deregister"));
    }

    @Test
    public void migrationMovesOnlineResourcesToTheDefaultKey() throws Exception {
        // Saves a resource encrypted with the online key and records its entry with value "1",
        // then leaves the migrateRes marker in the workspace.
        FileStore store = new FileStore(container.database(), null, CuemeLogger.getLogger("test"));
        File file = new File(PathUtils.getResourcePath(), "Online/data.js");
        store.saveFile(new ByteArrayInputStream("var d;".getBytes(StandardCharsets.UTF_8)), file.getPath(),
                CryptoKeys.getOnlineKey(), true, false, CuemeLogger.getLogger("test"));
        container.database().registerComponent(new org.json.JSONObject().put("name", "Online").put("version", "1"), false);
        String id = container.database().getComponentId("Online");
        container.database().addResourceEntry(id, "resource://Online/data.js", "1");
        FileUtils.writeToFile(PathUtils.getWorkspacePath() + "/migrateRes", "", CuemeLogger.getLogger("test"));

        // A new start finds the marker and migrates: it deletes the marker, sets the entry to "0"
        // and encrypts the file again with the default key.
        TestContainer.start();
        assertFalse(new File(PathUtils.getWorkspacePath(), "migrateRes").exists());
        assertEquals("0", container.database().getResourceEntry("resource://Online/data.js"));
        byte[] stored = Files.readAllBytes(file.toPath());
        assertTrue(FileCrypter.isEncrypted(stored));
        assertEquals("var d;", new String(FileCrypter.decrypt(CryptoKeys.getDefaultKey(), stored), StandardCharsets.UTF_8));
    }
}
