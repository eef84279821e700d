/*
 * Exercises the media player an app page drives: commands go in through app.page.mediaPlayer and
 * answers come back as mediaPlayerResponse scripts. A local HttpServer serves every path, delays
 * /slow paths by 2 seconds, and records each request's path and Cookie header so tests can check
 * what was fetched. init, which each test runs first, registers the song URLs with
 * ShadowMediaPlayer as 2000 ms long and answers the bind to MusicService with a binder that
 * creates the service on first use. Download tests hand started-service intents to
 * CuemeDownloadService themselves.
 */
package com.cydara.eva.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.media.MediaBrowserServiceCompat;

import com.cydara.cueme.deeplink.DeepLinkActivity;
import com.cydara.cueme.launcher.LauncherActivity;
import com.cydara.cueme.launcher.TestContainer;
import com.cydara.eva.media.content.MusicLibrary;
import com.cydara.eva.media.service.MusicService;
import com.cydara.mmi.browser.R;
import com.cydara.test.MediaSessionLink;
import com.cydara.test.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The media player of an app page: its commands through the page's CuemeWebView, played by MusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionLink.Session.class, MediaSessionLink.Controller.class, MediaSessionLink.Controls.class})
public class CuemeMediaPlayerManagerTest {
    private HttpServer media;
    // Server threads add to this list while the test thread reads it, hence a copy-on-write list.
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private TestApp app;

    @Before
    public void launch() throws Exception {
        MediaSessionLink.reset();
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without a cookie is recorded as "path null", which requested with a null
            // cookie still matches, since it checks only the "path " prefix.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // A /slow path keeps the player waiting on its data long enough to be paused while
            // buffering.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // /cover.png returns an image file from the project's resources; every other path
            // returns "media bytes" repeated 100 times, 1100 bytes.
            byte[] body = path.equals("/cover.png") ? Files.readAllBytes(new File("src/main/resources/drawable/fingerprint.png").toPath())
                    : "media bytes".repeat(100).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached thread pool keeps a delayed /slow request from holding up other requests.
        media.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        media.start();
        app = TestApp.launch(TestApp.scxml());
    }

    @After
    public void stop() {
        media.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + media.getAddress().getPort() + path;
    }

    /** The device's player knows the song (2 s long); the framework binds MusicService as it is asked. */
    private void init(String config) throws Exception {
        // Only these three URLs are registered, each 2000 ms long; the test that expects playError
        // for /unknown.mp3 relies on it being absent.
        for (String song : new String[] {"/song1.mp3", "/song2.mp3", "/song2-audio.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    android.net.Uri.parse(url(song))), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Binding to MusicService is answered with ServiceBinder rather than a real service
        // connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), new ServiceBinder());
        app.page.mediaPlayer("init", config);
        // Commands are sent only after the init response, so the player is set up first.
        assertTrue(app.awaitScript("mediaPlayerResponse(\"cuememediaplayer_internal_init\""));
    }

    /** The framework's part: MusicService is created when it is first bound, and its binder handed over. */
    private static final class ServiceBinder extends Binder {
        private IBinder service;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // The service is created on the first query and kept, so later queries reach the same
            // MusicService.
            if (service == null) {
                service = Robolectric.setupService(MusicService.class)
                        .onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
            }
            return service.queryLocalInterface(descriptor);
        }
    }

    private boolean event(String name) throws InterruptedException {
        // The event name is matched as the second argument of a dispatchEvent response.
        return app.awaitScript("mediaPlayerResponse(\"cuememediaplayer_internal_dispatchEvent\",\"" + name + "\"");
    }

    // Item ids and titles count from 1 as strings, each item 180 seconds long; called with no
    // paths it gives an empty media array.
    private static JSONObject playlist(String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < paths.length; i++) {
            items.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", "Song " + (i + 1)).put("src", paths[i])
                    .put("albumTitle", "Album " + (i + 1)).put("duration", 180));
        }
        return new JSONObject().put("media", items);
    }

    @Test
    public void aPlaylistPlaysPausesResumesAndStops() throws Exception {
        init("{}");
        app.page.mediaPlayer("start", playlist(url("/song1.mp3"), url("/song2.mp3")).toString());
        // playStarted carries the item's metadata, with an empty artist and the duration given in
        // seconds.
        assertTrue(app.awaitScript("\"playStarted\",{\"id\":\"1\",\"title\":\"Song 1\",\"album\":\"Album 1\",\"artist\":\"\","
                + "\"duration\":180,\"durationUnit\":\"seconds\""));
        assertTrue(event("playing"));
        app.page.mediaPlayer("getPlayerState", "{}");
        assertTrue(app.awaitScript("\"getPlayerStateSuccess\",{\"id\":\"1\",\"title\":\"Song 1\""));
        app.page.mediaPlayer("pause", "{}");
        assertTrue(event("pauseSuccess"));
        app.page.mediaPlayer("resume", "{}");
        assertTrue(event("resumeSuccess"));
        app.page.mediaPlayer("stop", "{}");
        assertTrue(event("stopSuccess"));
    }

    /** Whether the media server got a request for the path (with the cookie, when one is given). */
    private boolean requested(String path, String cookie) throws InterruptedException {
        // A null cookie matches a request for the path with any cookie or none; otherwise the
        // cookie must match exactly.
        return TestContainer.await(() -> requests.stream().anyMatch(
                request -> cookie == null ? request.startsWith(path + " ") : request.equals(path + " " + cookie)));
    }

    @Test
    public void pausingWhileBufferingPauses() throws Exception {
        init("{}");
        // /slow.mp3 keeps the player buffering, so pause is sent before playback begins and must
        // still answer playPaused.
        app.page.mediaPlayer("start", playlist(url("/slow.mp3")).toString());
        assertTrue(event("playStarted"));
        app.page.mediaPlayer("pause", "{}");
        assertTrue(event("playPaused"));
    }

    @Test
    public void skipsMoveThroughThePlaylist() throws Exception {
        init("{}");
        app.page.mediaPlayer("start", playlist(url("/song1.mp3"), url("/song2.mp3")).toString());
        assertTrue(event("playing"));
        app.page.mediaPlayer("skipNextTrack", "{}");
        assertTrue(event("skipToNextSuccess"));
        assertTrue(requested("/song2.mp3", null));
        // Requests are cleared before skipping back, so the /song1.mp3 request seen next is a new
        // one and not the first play.
        requests.clear();
        app.page.mediaPlayer("skipPreviousTrack", "{}");
        assertTrue(event("skipToPreviousSuccess"));
        assertTrue(requested("/song1.mp3", null));
    }

    @Test
    public void thePlaylistIsEditedAndAnItemChosen() throws Exception {
        init("{}");
        app.page.mediaPlayer("start", playlist(url("/song1.mp3")).toString());
        assertTrue(event("playing"));
        JSONObject second = new JSONObject().put("id", "2").put("title", "Song 2").put("src", url("/song2.mp3"));
        app.page.mediaPlayer("addToPlaylist", new JSONObject().put("media", new JSONArray().put(second)).toString());
        assertTrue(event("addToPlaylistSuccess"));
        app.page.mediaPlayer("playParticularMedia", "{\"id\":\"2\"}");
        assertTrue(requested("/song2.mp3", null));
        // The id " 1 " with spaces still matches item 1, so only item 2 is left in the playlist
        // order.
        app.page.mediaPlayer("removeFromPlaylist", "{\"media\":[{\"id\":\" 1 \"}]}");
        assertTrue(event("removeFromPlaylistSuccess"));
        assertEquals(Arrays.asList("2"), MusicLibrary.getInstance().getPlaylistOrder());
        app.page.mediaPlayer("clearPlaylist", "{}");
        assertTrue(event("clearPlaylistSuccess"));
        app.page.mediaPlayer("skipNextTrack", "{}");
        // Skipping on a cleared playlist is still answered with success.
        assertTrue(event("skipToNextSuccess"));
    }

    @Test
    public void aStartWithoutMediaFailsAndAnItemWithoutIdPlays() throws Exception {
        init("{}");
        // An empty media array gives playError, an item without an id still plays, and an
        // unregistered URL gives playError.
        app.page.mediaPlayer("start", playlist().toString());
        assertTrue(event("playError"));
        app.page.mediaPlayer("start", new JSONObject().put("media", new JSONArray().put(
                new JSONObject().put("title", "Song 1").put("src", url("/song1.mp3")))).toString());
        assertTrue(event("playing"));
        app.page.mediaPlayer("start", playlist(url("/unknown.mp3")).toString());
        assertTrue(event("playError"));
    }

    @Test
    public void cookiesGoWithTheMediaRequests() throws Exception {
        init("{\"cookies\":\"session=first\"}");
        app.page.mediaPlayer("start", playlist(url("/song1.mp3")).toString());
        assertTrue(requested("/song1.mp3", "session=first"));
        // With replayCurrentMedia the current item is fetched again, now carrying the new cookie.
        app.page.mediaPlayer("setCookies", "{\"cookies\":\"session=second\",\"replayCurrentMedia\":true}");
        assertTrue(requested("/song1.mp3", "session=second"));
    }

    @Test
    public void videoModeReplaysTheItemInThatMode() throws Exception {
        init("{}");
        JSONObject item = new JSONObject().put("id", "1").put("title", "Song 2").put("src", url("/song2.mp3"))
                .put("modes", new JSONObject().put("audio", new JSONObject().put("src",
                        new JSONObject().put("url", url("/song2-audio.mp3")))));
        app.page.mediaPlayer("start", new JSONObject().put("media", new JSONArray().put(item)).toString());
        assertTrue(event("playing"));
        // Switching to audio makes the player fetch the URL under the item's modes.audio.src, not
        // its own src.
        app.page.mediaPlayer("videoMode", "{\"mode\":\"audio\"}");
        assertTrue(requested("/song2-audio.mp3", null));
    }

    @Test
    public void thePlayerViewShowsTheCoverAndGivesItsSurfaceToThePlayer() throws Exception {
        // The cover image is fetched with the cookies given to init, then shown in the album cover
        // view.
        init("{\"logoThumbnail\":\"" + url("/cover.png") + "\",\"cookies\":\"session=first\"}");
        assertTrue(requested("/cover.png", "session=first"));
        Activity activity = app.container.activity;
        assertTrue(TestContainer.await(() -> ((ImageView) activity.findViewById(R.id.cueme_exo_player_album_cover)).getDrawable() != null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cueme_exo_player_album_cover).getVisibility());
        app.page.mediaPlayer("start", playlist(url("/song1.mp3")).toString());
        assertTrue(event("playing"));
        SurfaceView surface = activity.findViewById(R.id.cueme_exo_player_video);
        Object exoPlayer = MusicLibrary.getInstance().getExoPlayerInstance();
        // The exo player's device player is read by reflection once set, and its surface holder
        // must be the player view's SurfaceView holder.
        assertTrue(TestContainer.await(() -> ReflectionHelpers.getField(exoPlayer, "player") != null));
        MediaPlayer device = ReflectionHelpers.getField(exoPlayer, "player");
        assertSame(surface.getHolder(), ReflectionHelpers.getField(device, "mSurfaceHolder"));
    }

    @Test
    public void thePlayerViewGoesFullscreenAndMini() throws Exception {
        init("{}");
        Activity activity = app.container.activity;
        // The fullscreen control is waited for before requesting fullscreen, as the player view
        // may not be built yet.
        assertTrue(TestContainer.await(() -> activity.findViewById(R.id.cueme_exo_player_controller_fullscreen) != null));
        app.page.mediaPlayer("requestFullscreen", "{}");
        assertTrue(event("enteredFullscreen"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cueme_exo_player_controller_fullscreen_exit).getVisibility());
        app.page.mediaPlayer("exitFullscreen", "{}");
        assertTrue(event("exitedFullscreen"));
        app.page.mediaPlayer("requestMiniPlayerView", "{}");
        assertTrue(event("enteredMiniPlayerView"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.minimizedPlayerBar).getVisibility());
        app.page.mediaPlayer("exitMiniPlayerView", "{}");
        assertTrue(event("exitedMiniPlayerView"));
        app.page.mediaPlayer("hide", "{}");
        // hide removes the player view, so the mini bar is no longer found at all.
        assertTrue(TestContainer.await(() -> activity.findViewById(R.id.minimizedPlayerBar) == null));
    }

    @Test
    public void pauseTrackPausesAfterThatManyTracks() throws Exception {
        init("{}");
        // With pauseTrack 2 the second skip, after two tracks have played, is answered with
        // isAutoPaused true.
        JSONObject three = playlist(url("/song1.mp3"), url("/song2.mp3"), url("/song1.mp3")).put("pauseTrack", 2);
        app.page.mediaPlayer("start", three.toString());
        assertTrue(event("playing"));
        app.page.mediaPlayer("skipNextTrack", "{}");
        assertTrue(event("skipToNextSuccess"));
        app.page.mediaPlayer("skipNextTrack", "{}");
        assertTrue(app.awaitScript("\"isAutoPaused\":true"));
    }

    @Test
    public void theSleepTimerPausesAndFinishStops() throws Exception {
        init("{}");
        app.page.mediaPlayer("start", playlist(url("/song1.mp3")).toString());
        assertTrue(event("playing"));
        // Setting the sleep timer is expected to answer playPaused, and finish then answers
        // stopSuccess.
        app.page.mediaPlayer("setSleepTimer", "{\"sleepAfter\":300}");
        assertTrue(event("playPaused"));
        app.page.mediaPlayer("finish", "{}");
        assertTrue(event("stopSuccess"));
    }

    // The download service is built from the first intent and kept; startId counts the commands
    // given to it from 1.
    private ServiceController<CuemeDownloadService> downloadService;
    private int startId;

    /** The framework's part: what the program starts the download service with reaches the one service. */
    private boolean deliverToDownloadService() {
        boolean delivered = false;
        // Takes every started-service intent queued so far, creating the service on the first, and
        // reports whether any were delivered.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (downloadService == null) {
                downloadService = Robolectric.buildService(CuemeDownloadService.class, intent).create();
            }
            downloadService.withIntent(intent).startCommand(0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    /** Waits for the page to get the text, the download service taking what it is sent meanwhile. */
    private boolean downloadAnswer(String text) throws InterruptedException {
        // Each poll first delivers pending intents, since the download service runs only when this
        // test hands it work.
        return TestContainer.await(() -> {
            deliverToDownloadService();
            return TestContainer.loaded(app.webView, text);
        });
    }

    private boolean downloadEvent(String name, String path) throws InterruptedException {
        // Slashes in the URL are written as \/ because the JSON in the page script escapes them
        // that way.
        return downloadAnswer("\"" + name + "\",{\"url\":\"" + url(path).replace("/", "\\/") + "\"");
    }

    @Test
    public void mediaIsDownloadedForOfflineUse() throws Exception {
        init("{}");
        app.page.mediaPlayer("downloadStart", new JSONObject().put("url", url("/song1.mp3")).put("title", "Song 1").toString());
        assertTrue(downloadEvent("downloadProgress", "/song1.mp3"));
        assertTrue(downloadEvent("downloadComplete", "/song1.mp3"));
        app.page.mediaPlayer("getDownloadStatus", new JSONObject().put("url", url("/song1.mp3")).toString());
        assertTrue(downloadEvent("downloadStatus", "/song1.mp3"));
        // The downloaded file must hold exactly the 1100 bytes the server sent.
        File file = CuemeMediaHelper.getInstance().getDownloadManager().getDownloadFile(url("/song1.mp3"));
        assertEquals("media bytes".repeat(100), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Notification id 2 is the finished download; its text is the title given to
        // downloadStart.
        Notification done = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Song 1", shadowOf(done).getContentText());
        // The notification's intent opens DeepLinkActivity, which must go on to start
        // LauncherActivity.
        Intent link = shadowOf(done.contentIntent).getSavedIntent();
        DeepLinkActivity opened = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        app.page.mediaPlayer("downloadDelete", new JSONObject().put("url", url("/song1.mp3")).toString());
        // downloadDelete is answered with downloadRemoved and the file is deleted.
        assertTrue(downloadEvent("downloadRemoved", "/song1.mp3"));
        assertFalse(file.exists());
    }
}
