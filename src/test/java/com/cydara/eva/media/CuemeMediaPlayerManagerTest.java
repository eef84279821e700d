package com.cydara.eva.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import androidx.media.MediaBrowserServiceCompat;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.eva.media.service.MusicService;
import com.cydara.test.MediaSessionLink;
import com.cydara.test.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The media player of an app page: its commands through the page's CuemeWebView, played by MusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionLink.Session.class, MediaSessionLink.Controller.class, MediaSessionLink.Controls.class})
public class CuemeMediaPlayerManagerTest {
    private HttpServer media;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private TestApp app;

    @Before
    public void launch() throws Exception {
        MediaSessionLink.reset();
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = "media bytes".repeat(100).getBytes(StandardCharsets.UTF_8);
            boolean known = exchange.getRequestURI().getPath().startsWith("/song");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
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
        for (String song : new String[] {"/song1.mp3", "/song2.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    android.net.Uri.parse(url(song))), new ShadowMediaPlayer.MediaInfo(2000, 10));
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), new ServiceBinder());
        app.page.mediaPlayer("init", config);
        assertTrue(app.awaitScript("mediaPlayerResponse(\"cuememediaplayer_internal_init\""));
    }

    /** The framework's part: MusicService is created when it is first bound, and its binder handed over. */
    private static final class ServiceBinder extends Binder {
        private IBinder service;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (service == null) {
                service = Robolectric.setupService(MusicService.class)
                        .onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
            }
            return service.queryLocalInterface(descriptor);
        }
    }

    private boolean event(String name) throws InterruptedException {
        return app.awaitScript("mediaPlayerResponse(\"cuememediaplayer_internal_dispatchEvent\",\"" + name + "\"");
    }

    private static JSONObject playlist(String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < paths.length; i++) {
            items.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", "Song " + (i + 1)).put("src", paths[i]));
        }
        return new JSONObject().put("media", items);
    }

    @Test
    public void aPlaylistPlaysPausesResumesAndStops() throws Exception {
        init("{}");
        app.page.mediaPlayer("start", playlist(url("/song1.mp3"), url("/song2.mp3")).toString());
        assertTrue(event("playStarted"));
        assertTrue(event("playing"));
        app.page.mediaPlayer("pause", "{}");
        assertTrue(event("pauseSuccess"));
        app.page.mediaPlayer("resume", "{}");
        assertTrue(event("resumeSuccess"));
        app.page.mediaPlayer("stop", "{}");
        assertTrue(event("stopSuccess"));
    }
}
