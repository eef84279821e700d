/*
 * Runs x-launchapp end to end: routes send each name in EVENTS to x-launchapp and each name in
 * ANSWERS back through x-html, where the test awaits a javascript call of that name. Most requests
 * are checked by the Intent they start, which the host ShadowActivity queues. started and chosen
 * pop that queue, so a test reads intents in the order the component starts them. Print jobs are
 * checked through the adapters RecordingPrintManagerShadow records, which write drives through
 * layout and write. Settings and browser requests are checked through activities started for a
 * result.
 */
package com.cydara.mmi.launchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.TestContainer;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.test.RecordingPrintManagerShadow;
import com.cydara.test.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** x-launchapp from an app page through the IM; the intents it starts are read from the host. */
@RunWith(RobolectricTestRunner.class)
public class MinoVelTest {
    /**
     * bogus gets a route like the rest, so the last test can raise an event that is unknown.
     */
    private static final String[] EVENTS = {"launch", "share", "addContact", "setAlarm", "showAlarm", "deleteAlarm", "email",
        "sms", "print", "openAppSettings", "openDeviceSettings", "openBrowser", "closeBrowser", "getLaunchSupport", "bogus"};
    private static final String[] ANSWERS = {"didLaunchSuccess", "didLaunchFail", "shareSuccess", "shareFail",
        "addContactSuccess", "addContactFail", "setAlarmSuccess", "setAlarmFail", "showAlarmSuccess", "deleteAlarmSuccess",
        "emailSuccess", "emailFail", "smsSuccess", "smsFail", "printSuccess", "printFail", "openAppSettingsSuccess",
        "openAppSettingsFail", "openDeviceSettingsSuccess",
        "openDeviceSettingsFail", "openBrowserSuccess", "openBrowserFail", "browserClosed", "closeBrowserSuccess",
        "getLaunchSupportResponse", "getLaunchSupportError"};
    private TestApp app;
    private ShadowActivity host;

    @Before
    public void launch() throws Exception {
        List<String> routes = new ArrayList<>();
        for (String event : EVENTS) {
            routes.addAll(Arrays.asList(event, "x-launchapp", event, "_eventdata.target", "_eventdata.data"));
        }
        for (String answer : ANSWERS) {
            routes.addAll(Arrays.asList(answer, "x-html", "execute", "'" + answer + "'", "_eventdata.data"));
        }
        app = TestApp.launch(TestApp.scxml(routes.toArray(new String[0])), MinoVel.class.getName());
        host = shadowOf(app.container.activity);
    }

    /**
     * peek leaves the intent queued while waiting; get then removes it, so the next call sees the
     * next intent.
     */
    private Intent started() throws Exception {
        assertTrue(TestContainer.await(() -> host.peekNextStartedActivity() != null));
        return host.getNextStartedActivity();
    }

    /**
     * Shares and email come wrapped in a chooser; the intent offered to the user is its
     * EXTRA_INTENT.
     */
    private Intent chosen() throws Exception {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void launchUriIntentUriAndPackage() throws Exception {
        // A plain URI becomes the data of the started intent.
        app.page.raiseEvent("launch", null, "geo:0,0?q=office");
        assertEquals(Uri.parse("geo:0,0?q=office"), started().getData());
        assertTrue(app.awaitScript("javascript:didLaunchSuccess('true')"));

        // An intent: URI that names both a package and a component is started with the package
        // kept and the component cleared.
        app.page.raiseEvent("launch", null,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Private;end");
        Intent scan = started();
        assertEquals("com.example.scanner", scan.getPackage());
        assertNull(scan.getComponent());

        // Registering a launcher activity for the package lets the lookup by package resolve, and
        // the started intent names that activity's package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        shadowOf(app.container.activity.getPackageManager()).addResolveInfoForIntent(main, info);
        app.page.raiseEvent("launch", null, "{\"package\":\"com.example.other\"}");
        assertEquals("com.example.other", started().getComponent().getPackageName());

        app.page.raiseEvent("launch", null, "{\"url\":\"https://example.com/a.pdf\",\"type\":\"application/pdf\"}");
        Intent pdf = started();
        assertEquals(Uri.parse("https://example.com/a.pdf"), pdf.getData());
        assertEquals("application/pdf", pdf.getType());
        // The same request, sent straight to handleEvent as an IMEvent with a JSONObject payload
        // and not a string, is handled the same way.
        TestApp.component(MinoVel.class).handleEvent(new IMEvent("x-html", "launch", null,
                new JSONObject("{\"url\":\"https://example.com/b.pdf\",\"type\":\"application/pdf\"}"), false));
        assertEquals(Uri.parse("https://example.com/b.pdf"), started().getData());

        // Blank data fails the launch.
        app.page.raiseEvent("launch", null, " ");
        assertTrue(app.awaitScript("javascript:didLaunchFail("));
    }

    @Test
    public void shareALinkAndFiles() throws Exception {
        app.page.raiseEvent("share", null, "{\"type\":\"link\",\"url\":\"https://example.com\",\"title\":\"Look\"}");
        Intent link = chosen();
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals("https://example.com", link.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(app.awaitScript("javascript:shareSuccess('true')"));

        // The file goes in as base64 text; a resolver for ACTION_SEND_MULTIPLE of text/plain in
        // com.example.notes makes that package a valid target.
        String note = Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.notes";
        mail.activityInfo.name = "com.example.notes.Share";
        shadowOf(app.container.activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), mail);
        app.page.raiseEvent("share", null, "{\"type\":\"files\",\"contentType\":\"text/plain\",\"target\":[\"com.example.notes\"],"
                + "\"files\":[{\"data\":\"" + note + "\",\"fileName\":\"note.txt\"}]}");
        Intent chooser = started();
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, files.getAction());
        assertEquals("text/plain", files.getType());
        // The named target appears as a package-bound initial intent of the chooser, beside the
        // general one in EXTRA_INTENT.
        Intent notes = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_SEND_MULTIPLE, notes.getAction());
        assertEquals("com.example.notes", notes.getPackage());
        // The decoded file is shared as a content URI whose path ends in its file name.
        Uri uri = (Uri) files.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("note.txt"));
    }

    @Test
    public void contactAndAlarms() throws Exception {
        app.page.raiseEvent("addContact", null, "{\"name\":\"Ann\",\"phone\":\"555\"}");
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, contact.getType());
        // The name field arrives as the extra "name".
        assertEquals("Ann", contact.getStringExtra("name"));
        assertTrue(app.awaitScript("javascript:addContactSuccess('success')"));

        File tone = new File(PathUtils.getUserBasePath(), "Demo/tone.mp3");
        FileUtils.writeToFile(tone.getPath(), "tone", CuemeLogger.getLogger("test"));
        app.page.raiseEvent("setAlarm", null, "{\"title\":\"Wake\",\"hour\":7,\"minute\":30,\"ringtone\":\"cuemedata://tone.mp3\"}");
        Intent alarm = started();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertTrue(alarm.getStringExtra(AlarmClock.EXTRA_RINGTONE).startsWith("content://"));
        // Vibrate is on when the request does not mention it; the next request turns it off, and
        // reading with a default of true proves the extra was set to false.
        assertTrue(alarm.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, false));
        assertTrue(app.awaitScript("javascript:setAlarmSuccess('success')"));
        app.page.raiseEvent("setAlarm", null, "{\"title\":\"Quiet\",\"hour\":8,\"minute\":0,\"vibrate\":false}");
        assertFalse(started().getBooleanExtra(AlarmClock.EXTRA_VIBRATE, true));

        // Showing and deleting by title start the show-alarms and dismiss-alarm actions.
        app.page.raiseEvent("showAlarm", null, "{\"title\":\"Wake\"}");
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started().getAction());
        app.page.raiseEvent("deleteAlarm", null, "{\"title\":\"Wake\"}");
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, started().getAction());
        assertTrue(app.awaitScript("javascript:deleteAlarmSuccess("));
    }

    @Test
    public void emailWithAttachmentsAndSms() throws Exception {
        // The three attachments arrive inline as base64, from a cuemedata file, and as a PNG with
        // emailAs; all three are streamed, and the third takes the emailAs name pic.pdf.
        File report = new File(PathUtils.getUserBasePath(), "Demo/report.txt");
        FileUtils.writeToFile(report.getPath(), "numbers", CuemeLogger.getLogger("test"));
        String inline = Base64.encodeToString("inline".getBytes(), Base64.NO_WRAP);
        String png = Base64.encodeToString(Files.readAllBytes(new File("src/main/resources/drawable/fingerprint.png").toPath()),
                Base64.NO_WRAP);
        app.page.raiseEvent("email", null, "{\"to\":[\"ann@example.com\"],\"subject\":\"Hi\",\"body\":\"See\",\"attachments\":["
                + "{\"data\":\"" + inline + "\",\"fileName\":\"a.txt\"},{\"src\":\"cuemedata://report.txt\",\"fileName\":\"report.txt\"},"
                + "{\"data\":\"" + png + "\",\"fileName\":\"pic.png\",\"contentType\":\"image/png\",\"emailAs\":\"pic.pdf\"}]}");
        Intent email = chosen();
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, attachments.size());
        assertTrue(attachments.get(2).getPath().endsWith("pic.pdf"));
        assertTrue(app.awaitScript("javascript:emailSuccess('Success')"));

        app.page.raiseEvent("sms", null, "{\"to\":\"555\",\"message\":\"on my way\"}");
        Intent sms = started();
        assertEquals("on my way", sms.getStringExtra(Intent.EXTRA_TEXT));
        // SMS uses the bare sms: URI with the message as EXTRA_TEXT; a blank recipient fails.
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertTrue(app.awaitScript("javascript:smsSuccess('Success')"));
        app.page.raiseEvent("sms", null, "{\"to\":\"  \",\"message\":\"hi\"}");
        assertTrue(app.awaitScript("javascript:smsFail("));
    }

    @Test
    public void printAPdfAndAnImage() throws Exception {
        // adapters is static, so it is cleared to make indexes 0 and 1 this test's two jobs.
        RecordingPrintManagerShadow.adapters.clear();
        String pdf = Base64.encodeToString("%PDF-1.4 test".getBytes(), Base64.NO_WRAP);
        app.page.raiseEvent("print", null, "{\"data\":\"" + pdf + "\",\"fileName\":\"doc.pdf\"}");
        assertTrue(TestContainer.await(() -> RecordingPrintManagerShadow.adapters.size() == 1));
        File out = new File(app.container.activity.getCacheDir(), "printed.pdf");
        write(RecordingPrintManagerShadow.adapters.get(0), out);
        // PDF data reaches the printer unchanged, and a second write from the same adapter gives
        // the same bytes.
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(out.toPath())));
        assertTrue(app.awaitScript("javascript:printSuccess('Success')"));
        File again = new File(app.container.activity.getCacheDir(), "again.pdf");
        write(RecordingPrintManagerShadow.adapters.get(0), again);
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(again.toPath())));

        String png = Base64.encodeToString(Files.readAllBytes(new File("src/main/resources/drawable/fingerprint.png").toPath()),
                Base64.NO_WRAP);
        // A PNG comes out as a PDF whose text starts with the header and a page 1 comment.
        app.page.raiseEvent("print", null, "{\"data\":\"" + png + "\",\"fileName\":\"pic.png\",\"scale\":1}");
        assertTrue(TestContainer.await(() -> RecordingPrintManagerShadow.adapters.size() == 2));
        File image = new File(app.container.activity.getCacheDir(), "image.pdf");
        write(RecordingPrintManagerShadow.adapters.get(1), image);
        assertTrue(new String(Files.readAllBytes(image.toPath())).startsWith("%PDF-1.4\n% page 1"));
    }

    /**
     * Drives an adapter as a print service would: it lays out for A4 at 300 dpi with no margins
     * and in colour, and only after layout finishes writes all pages into the file.
     */
    private static void write(PrintDocumentAdapter adapter, File file) throws Exception {
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        // Flags set by the anonymous callbacks, held in an array because captured locals must be
        // effectively final; index 0 marks layout done and index 1 marks write done.
        final boolean[] done = new boolean[2];
        // The old attributes are left empty and no extras bundle is passed.
        adapter.onLayout(new PrintAttributes.Builder().build(), attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                done[0] = true;
            }
        }, null);
        assertTrue(TestContainer.await(() -> done[0]));
        // The descriptor opens the file read-write, creating it if absent, and is closed only
        // after the write callback has fired.
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        done[1] = true;
                    }
                });
        assertTrue(TestContainer.await(() -> done[1]));
        destination.close();
    }

    @Test
    public void settingsScreensAndTheirResults() throws Exception {
        // Settings pages start for a result; a cancelled app settings page still answers success,
        // with an empty object.
        app.page.raiseEvent("openAppSettings", "s1", null);
        assertTrue(TestContainer.await(() -> host.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult appSettings = host.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.intent.getAction());
        host.receiveResult(appSettings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.awaitScript("javascript:openAppSettingsSuccess({})"));

        // The android action in the request is used as given, and the extras of an OK result come
        // back under "extras".
        app.page.raiseEvent("openDeviceSettings", "s2", "{\"android\":{\"action\":\"android.settings.WIFI_SETTINGS\"}}");
        assertTrue(TestContainer.await(() -> host.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult deviceSettings = host.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, deviceSettings.intent.getAction());
        host.receiveResult(deviceSettings.intent, Activity.RESULT_OK, new Intent().putExtra("state", "on"));
        assertTrue(app.awaitScript("javascript:openDeviceSettingsSuccess({\"extras\":{\"state\":\"on\"}})"));
    }

    @Test
    public void browserOpensAndCloses() throws Exception {
        // An ftp URL fails.
        app.page.raiseEvent("openBrowser", "news", "{\"url\":\"ftp://example.com\"}");
        assertTrue(app.awaitScript("javascript:openBrowserFail("));

        app.page.raiseEvent("openBrowser", "news", "{\"url\":\"https://example.com/news\"}");
        assertTrue(app.awaitScript("javascript:openBrowserSuccess('success')"));
        // An https URL opens CustomTabManagementActivity for a result, with the tab intent
        // carrying the URL under customTabIntent.
        ShadowActivity.IntentForResult open = host.getNextStartedActivityForResult();
        assertEquals("com.cydara.mmi.gui.CustomTabManagementActivity", open.intent.getComponent().getClassName());
        Intent tab = open.intent.getParcelableExtra("customTabIntent");
        assertEquals(Uri.parse("https://example.com/news"), tab.getData());

        // Closing starts another activity for a result flagged closeRequest; the result on the
        // open request's code names both targets, so the opener gets browserClosed and the closer
        // gets closeBrowserSuccess.
        app.page.raiseEvent("closeBrowser", "closer", null);
        assertTrue(TestContainer.await(() -> host.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult close = host.getNextStartedActivityForResult();
        assertTrue(close.intent.getBooleanExtra("closeRequest", false));
        host.callOnActivityResult(open.requestCode, Activity.RESULT_OK, new Intent().putExtra("result", true).putExtra("targetName", "news")
                .putExtra("closeRequest", true).putExtra("closeRequestTargetName", "closer"));
        assertTrue(app.awaitScript("javascript:browserClosed('Canceled.')"));
        assertTrue(app.awaitScript("javascript:closeBrowserSuccess('Success')"));
    }

    @Test
    public void launchSupportAndUnknownEvents() throws Exception {
        // The unknown event is raised first and nothing named bogus may reach the page; a mailto
        // URL, for which no activity is registered here, reports support false.
        app.page.raiseEvent("bogus", null, null);
        app.page.raiseEvent("getLaunchSupport", null, "[{\"url\":\"mailto:ann@example.com\"}]");
        assertTrue(app.awaitScript("javascript:getLaunchSupportResponse([{\"url\":\"mailto:ann@example.com\",\"support\":false"));
        assertFalse(TestContainer.loaded(app.webView, "bogus"));
    }
}
