/*
 * Routes media calls between Robolectric's session and controller shadows through three static
 * maps keyed by session token. A session's callback and flags are recorded when it sets them, and
 * each controller adds itself under its token when it is constructed. Controller commands and
 * transport controls look up the callback for the controller's token and post the call to the main
 * looper. A session's metadata and playback-state updates are pushed straight into every
 * controller registered under its token. The maps are static and outlive a test, so reset() clears
 * them between tests.
 */
package com.cydara.test;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's media session service, which Robolectric leaves out: a controller's transport
 * controls and commands reach the callback of the session its token names, and the session's
 * metadata and playback state reach the controllers' callbacks.
 */
public final class MediaSessionLink {
    /**
     * Holds the callback each session last set. Clearing the callback removes the entry, so
     * commands sent afterwards are dropped.
     */
    static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Holds every controller constructed for a token, in construction order. Entries leave only
     * through reset, so controllers stay listed after they are no longer used.
     */
    static final Map<MediaSession.Token, List<Controller>> CONTROLLERS = new ConcurrentHashMap<>();
    /**
     * Flags are stored widened to long because getFlags returns long. A token with no entry reads
     * as 0.
     */
    static final Map<MediaSession.Token, Long> FLAGS = new ConcurrentHashMap<>();
    /**
     * Commands reach the session callback as messages posted here, so they run on the main thread
     * rather than on the caller's stack.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MediaSessionLink() {
    }

    /**
     * Clears all three maps. Without this call, a test still sees the tokens, callbacks and
     * controllers from earlier tests.
     */
    public static void reset() {
        CALLBACKS.clear();
        CONTROLLERS.clear();
        FLAGS.clear();
    }

    /**
     * Looks up the callback when the call is made, not when the message runs. A callback replaced
     * in between still receives the call, and a token with no callback drops the call silently.
     */
    private static void toSession(MediaController controller, java.util.function.Consumer<MediaSession.Callback> call) {
        MediaSession.Callback callback = CALLBACKS.get(controller.getSessionToken());
        if (callback != null) {
            MAIN.post(() -> call.accept(callback));
        }
    }

    /**
     * Whichever side touches a token first creates its list. A session that updates before any
     * controller exists iterates an empty list. The copy-on-write list lets a controller be added
     * while a session is iterating.
     */
    private static List<Controller> controllers(MediaSession.Token token) {
        return CONTROLLERS.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>());
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setFlags(int flags);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The real callback is set first; the map entry is then added, or removed when the
            // callback is null.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            if (callback != null) {
                CALLBACKS.put(session.getSessionToken(), callback);
            } else {
                CALLBACKS.remove(session.getSessionToken());
            }
        }

        @Implementation
        protected void setFlags(int flags) {
            reflector(SessionReflector.class, session).setFlags(flags);
            FLAGS.put(session.getSessionToken(), (long) flags);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            // Each controller stores the metadata before its callbacks run, so a callback that
            // reads the controller's metadata sees the new value.
            for (Controller controller : controllers(session.getSessionToken())) {
                controller.setMetadata(metadata);
                controller.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, session).setPlaybackState(state);
            // The order matches setMetadata: store the state first, then notify.
            for (Controller controller : controllers(session.getSessionToken())) {
                controller.setPlaybackState(state);
                controller.executeOnPlaybackStateChanged(state);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        /**
         * The controller registers only after the superclass constructor has set it up, and under
         * the token it was given.
         */
        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers(token).add(this);
        }

        @Implementation
        protected long getFlags() {
            // Returns 0 for a session that never called setFlags.
            return FLAGS.getOrDefault(controller.getSessionToken(), 0L);
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // The ResultReceiver is passed through unchanged; any reply depends on the session
            // callback using it.
            toSession(controller, callback -> callback.onCommand(command, args, cb));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls controls;

        /**
         * TransportControls is an inner class, and Java keeps the enclosing MediaController in the
         * synthetic field this$0.
         */
        private MediaController controller() {
            return ReflectionHelpers.getField(controls, "this$0");
        }

        @Implementation
        protected void prepare() {
            toSession(controller(), MediaSession.Callback::onPrepare);
        }

        @Implementation
        protected void play() {
            toSession(controller(), MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // The lambda captures mediaId and extras, and the callback gets them when the posted
            // message runs.
            toSession(controller(), callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            toSession(controller(), MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            toSession(controller(), MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            toSession(controller(), MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            toSession(controller(), MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void seekTo(long position) {
            // The position is passed on unchanged; no check against duration is made.
            toSession(controller(), callback -> callback.onSeekTo(position));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // Unknown actions are still delivered; onCustomAction decides what to do with them.
            toSession(controller(), callback -> callback.onCustomAction(action, args));
        }
    }
}
